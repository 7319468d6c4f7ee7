/*
 * Wraps one user together with a hand-raised flag and a responder flag; both flags start false.
 */
package com.baijiayun.groupclassui.user;

import com.baijiayun.livebase.models.imodels.IUserModel;

public class ReplaceUserWithStatus {
    public IUserModel iUserModel;
    public Boolean isHandsUp = false;
    public Boolean isResponder = false;

    public ReplaceUserWithStatus(IUserModel iUserModel) {
        this.iUserModel = iUserModel;
    }
}
