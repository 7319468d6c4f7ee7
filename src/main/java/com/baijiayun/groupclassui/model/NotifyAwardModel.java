/*
 * Carries one award notification: the user, an award type and count, an end-point location array
 * and a mode key. Each constructor fills a different subset. Those taking awardModeKey fix
 * awardType at 1. Any field left unset keeps Java's default of null, 0 or false.
 */
package com.baijiayun.groupclassui.model;

import com.baijiayun.livebase.models.imodels.IUserModel;

public class NotifyAwardModel {
    public IUserModel userModel;
    public int awardType;
    public int awardCount;
    public int[] endPointLocation;
    public boolean isAwardAllActive = false;
    public String awardModeKey;

    /**
     * Sets only the flag; the user and location stay null and the type stays 0.
     */
    public NotifyAwardModel(boolean isAwardAllActive) {
        this.isAwardAllActive = isAwardAllActive;
    }

    public NotifyAwardModel(IUserModel userModel, boolean isAwardAllActive, int[] endPointLocation, String awardModeKey) {
        this.userModel = userModel;
        this.isAwardAllActive = isAwardAllActive;
        this.endPointLocation = endPointLocation;
        // The type is fixed at 1, while awardCount stays 0.
        this.awardType = 1;
        this.awardModeKey = awardModeKey;
    }

    /**
     * awardCount stays 0 and isAwardAllActive stays false.
     */
    public NotifyAwardModel(int awardType, IUserModel userModel,  int[] endPointLocation) {
        this.userModel = userModel;
        this.endPointLocation = endPointLocation;
        this.awardType = awardType;
    }

    public NotifyAwardModel(IUserModel userModel, int awardCount, int[] endPointLocation, String awardModeKey) {
        this.userModel = userModel;
        this.awardType = 1;
        this.awardCount = awardCount;
        this.endPointLocation = endPointLocation;
        this.awardModeKey = awardModeKey;
    }

    public NotifyAwardModel(int awardType, IUserModel userModel, int awardCount, int[] endPointLocation) {
        this.userModel = userModel;
        this.awardType = awardType;
        this.awardCount = awardCount;
        this.endPointLocation = endPointLocation;
    }
}
