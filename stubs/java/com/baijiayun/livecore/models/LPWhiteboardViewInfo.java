// Stand-in for the SDK's LPWhiteboardViewInfo: the geometry of the whiteboard a shape was drawn on.
package com.baijiayun.livecore.models;

public class LPWhiteboardViewInfo {
    public float viewWidth;
    public float viewHeight;
    public float offsetWidth;
    public float offsetHeight;
    public int dashType;
    public boolean hasAppend;
    public boolean isEnd;
}
