// Stand-in for the SDK's quoted message of a chat reply.
package com.baijiayun.livecore.models;

public class MessageReference {
    public String content;
}
