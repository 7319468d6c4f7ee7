package com.baijiayun.groupclassui.window.study;

/**
 * Payload of EventKey.DisplayStudyQuestion: opens or closes the quick question window and the
 * question record window.
 */
public enum DisplayStudyQuestion {
    Quick_Question_Open, Quick_Question_Close, Question_Record_Open, Question_Record_Close
}
