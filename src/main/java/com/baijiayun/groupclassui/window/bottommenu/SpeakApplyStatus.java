package com.baijiayun.groupclassui.window.bottommenu;

/**
 * The current user's speak request: none, waiting for an answer, or speaking.
 */
public enum SpeakApplyStatus {
    None, Applying, Speaking
}
