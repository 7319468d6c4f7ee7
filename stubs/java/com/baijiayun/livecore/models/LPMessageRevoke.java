// Stand-in for the SDK's LPMessageRevoke: a revoked chat message.
package com.baijiayun.livecore.models;

public class LPMessageRevoke {
    public String messageId;
}
