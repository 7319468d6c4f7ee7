// Stand-in for the SDK's LPRTMPPlayerListener: what the player reports about a courseware (RTMP) stream.
package com.baijiayun.livecore.wrapper.listener;

public interface LPRTMPPlayerListener extends LPPlayerListener {
    void onBufferingUpdate(String mediaId, int percent);

    void onPlayComplete(String mediaId);

    void onSeekComplete(String mediaId);

    @Override
    default void onPlayVideoSuccess(String mediaId) {
    }

    @Override
    default void onPlayAudioSuccess(String mediaId) {
    }

    @Override
    default void onPlayClose(String mediaId) {
    }

    @Override
    default void onStreamConnectionChange(String mediaId, boolean isConnected) {
    }
}
