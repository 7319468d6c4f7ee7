// Stand-in for the SDK's RoomInfo: the room's fixed facts.
package com.baijiayun.livecore.models;

public class RoomInfo {
    public long roomId;
    public String title;
    /** Scheduled start, ms. */
    public long startTimets;
    public int webRTCType;
}
