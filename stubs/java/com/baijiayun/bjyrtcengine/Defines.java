// Stand-in for the SDK's RTC engine constants: only the dual-stream choice the callers pass on.
package com.baijiayun.bjyrtcengine;

public class Defines {
    public static class BJYRtcCommon {
        public enum DualStreamType {
            VIDEO_STREAM_HIGH, VIDEO_STREAM_LOW
        }
    }
}
