// Stand-in for the SDK's notice that a user's chat was banned (duration > 0) or freed.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.imodels.IUserModel;

public class ForbidChatModel {
    public IUserModel forbidUser;
    /** Seconds; <= 0 lifts the ban. */
    public long duration;

    public ForbidChatModel() {
    }

    public ForbidChatModel(IUserModel forbidUser, long duration) {
        this.forbidUser = forbidUser;
        this.duration = duration;
    }

    public IUserModel getForbidUser() {
        return forbidUser;
    }

    public long getDuration() {
        return duration;
    }
}
