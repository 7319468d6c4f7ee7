// Stand-in for the SDK's LPStudyReEnterInfo: the code to re-enter a study room.
package com.baijiayun.livecore.models;

public class LPStudyReEnterInfo {
    public String code;
}
