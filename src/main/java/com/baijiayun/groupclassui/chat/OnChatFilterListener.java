package com.baijiayun.groupclassui.chat;

/**
 * Checks an outgoing text message. Returning true drops the message without sending it.
 */
public interface OnChatFilterListener {
    boolean onChatFilterListener(String message);
}
