// Stand-in for the SDK's LPStudyUserStatus: one user's study-room status.
package com.baijiayun.livecore.models;

public class LPStudyUserStatus {
    public String userName;
    public String userNumber;
    /** Flags: 1 = yes. */
    public int isLeave;
    public int isHangUp;
    public int isActive;
    public int isTutor;
    /** Seconds studied. */
    public long duration;
    public int rank;
}
