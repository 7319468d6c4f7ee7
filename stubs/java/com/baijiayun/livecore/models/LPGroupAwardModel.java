// Stand-in for the SDK's LPGroupAwardModel: an award to a group.
package com.baijiayun.livecore.models;

public class LPGroupAwardModel {
    /** 0 = the whole class. */
    public int group;
    public String groupName;
}
