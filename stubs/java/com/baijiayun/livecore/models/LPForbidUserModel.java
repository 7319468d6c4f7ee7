// Stand-in for the SDK's LPForbidUserModel: one chat-banned user.
package com.baijiayun.livecore.models;

public class LPForbidUserModel {
    public String userId;
    /** Seconds left. */
    public long duration;

    public LPForbidUserModel() {
    }

    public LPForbidUserModel(String userId, long duration) {
        this.userId = userId;
        this.duration = duration;
    }
}
