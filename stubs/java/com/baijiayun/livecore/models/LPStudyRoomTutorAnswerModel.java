// Stand-in for the SDK's LPStudyRoomTutorAnswerModel: a tutor's answer to a question.
package com.baijiayun.livecore.models;

public class LPStudyRoomTutorAnswerModel {
    /** 1 = answered, 2 = enter 1v1. */
    public int answerType;
    public String studentCode;
}
