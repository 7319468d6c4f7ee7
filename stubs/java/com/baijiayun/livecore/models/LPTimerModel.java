// Stand-in for the SDK's LPTimerModel: a class timer.
package com.baijiayun.livecore.models;

public class LPTimerModel {
    public ValueBean value;
    public String userId;

    public LPTimerModel() {
    }

    public static class ValueBean {
        /** Seconds. */
        public long duration;

        public ValueBean() {
        }
    }
}
