package com.baijiayun.groupclassui.chat.preview;

import java.util.List;

/**
 * Implemented by the hosting activity. Opens the image viewer over the chat images, starting at
 * index.
 */
public interface IChatMessageCallback {
    void displayImage(List<String> urls, int index);
}
