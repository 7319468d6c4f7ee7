// Stand-in for the SDK's LPRoomForbidChatResult: the whole-room chat ban state.
package com.baijiayun.livecore.models;

public class LPRoomForbidChatResult {
    public boolean isForbid;

    public LPRoomForbidChatResult() {
    }

    public LPRoomForbidChatResult(boolean isForbid) {
        this.isForbid = isForbid;
    }
}
