// Stand-in for the SDK's LPChatMessageParser: the text form of chat content.
package com.baijiayun.livebase.utils;

public class LPChatMessageParser {
    /** The chat content that stands for a picture at the url: [img:url]. */
    public static String toImageMessage(String url) {
        return "[img:" + url + "]";
    }
}
