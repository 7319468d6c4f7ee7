/*
 * Pairs a user with a status of NORMAL, COMMIT or READ, which defaults to NORMAL. Equality
 * compares only the users' numbers, so two models for the same user are equal whatever their
 * status.
 */
package com.baijiayun.groupclassui.model;

import com.baijiayun.livebase.models.imodels.IUserModel;

public class SbbStatusModel {

    public IUserModel user;
    public SbbStatus sbbStatus = SbbStatus.NORMAL;

    public SbbStatusModel(IUserModel user) {
        this.user = user;
    }

    public SbbStatusModel(IUserModel user, SbbStatus sbbStatus) {
        this.user = user;
        this.sbbStatus = sbbStatus;
    }

    public enum SbbStatus {
        NORMAL,
        COMMIT,
        READ
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbbStatusModel that = (SbbStatusModel) o;
        // Requires both users and this user's number to be non-null, or a NullPointerException is
        // thrown.
        return user.getNumber().equals(that.user.getNumber());
    }
}
