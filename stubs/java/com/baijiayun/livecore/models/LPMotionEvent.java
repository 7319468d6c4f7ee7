// Stand-in for the SDK's LPMotionEvent: a hand-writing board pen event in page coordinates.
package com.baijiayun.livecore.models;

import android_serialport_api.XYDataPacket;

public class LPMotionEvent {
    private XYDataPacket xyDataPacket;

    public LPMotionEvent() {
    }

    public XYDataPacket getXyDataPacket() {
        return xyDataPacket;
    }

    public void setXyDataPacket(XYDataPacket xyDataPacket) {
        this.xyDataPacket = xyDataPacket;
    }
}
