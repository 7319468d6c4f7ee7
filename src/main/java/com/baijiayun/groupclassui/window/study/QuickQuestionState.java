package com.baijiayun.groupclassui.window.study;

/**
 * State of the current user's quick question: being written, being sent, sent, or answered.
 */
public enum QuickQuestionState {
    Edit, Publishing, Published, Replyed
}
