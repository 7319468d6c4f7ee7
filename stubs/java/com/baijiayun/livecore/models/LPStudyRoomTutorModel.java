// Stand-in for the SDK's LPStudyRoomTutorModel: a tutoring session or request.
package com.baijiayun.livecore.models;

public class LPStudyRoomTutorModel {
    public String tutorId;
    /** userIds. */
    public String from;
    public String to;
    /** 0 = denied. */
    public int tutorState;
}
