package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

/**
 * State of a small blackboard window, from the teacher's set-up through collecting and
 * publishing work, and the student's writing state.
 */
public enum SmallBlackboardStatus {
    TEACHER_INIT, TEACHER_SELECT, TEACHER_TO_PUBLISH, TEACHER_REVIEW, ALL_COMMITTED, PUBLISH_TO_ALL,
    STUDENT_WRITING, EMPTY
}
