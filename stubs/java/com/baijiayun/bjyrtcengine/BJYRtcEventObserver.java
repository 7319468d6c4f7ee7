// Stand-in for the SDK's RTC event observer: the stream statistics it reports.
package com.baijiayun.bjyrtcengine;

public interface BJYRtcEventObserver {

    /** Statistics of one stream received from a remote user. */
    class RemoteStreamStats {
        public String uid;
        public double receivedVideoLostRate;
        public double receivedAudioLossRate;
        public double receivedVideoBitrate;
        public double receivedAudioBitrate;
    }

    /** Statistics of the local user's published stream. */
    class LocalStreamStats {
        public double videoPacketsLostRateSent;
        public double audioPacketsLostRateSent;
        public double videoBitrateSent;
        public double audioBitrateSent;
    }
}
