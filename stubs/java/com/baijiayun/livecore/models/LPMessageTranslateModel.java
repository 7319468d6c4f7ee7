// Stand-in for the SDK's LPMessageTranslateModel: the answer to a translate request.
package com.baijiayun.livecore.models;

public class LPMessageTranslateModel {
    public String messageId;
    public String content;
    /** 0 = translated, 1 = failed. */
    public int code;
    public String result;
}
