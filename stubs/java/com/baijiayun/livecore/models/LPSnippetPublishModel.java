// Stand-in for the SDK's LPSnippetPublishModel: publishing, reviewing or closing a small blackboard.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;

import java.util.List;

public class LPSnippetPublishModel {
    public String id;
    /** Seconds. */
    public int duration;
    /** 0 take back all, 1 publish/review, 2 republish, 3 close. */
    public int operate;
    public boolean toAll;
    public LPUserModel from;
    public List<User> toUserList;

    public LPSnippetPublishModel() {
    }

    public static class User {
        public String userId;
        public String number;

        public User(String userId, String number) {
            this.userId = userId;
            this.number = number;
        }
    }
}
