// Stand-in for the SDK's LPPlayerListener: what the player reports about remote streams.
package com.baijiayun.livecore.wrapper.listener;

public interface LPPlayerListener {
    void onReadyToPlay(String mediaId);

    void onPlayVideoSuccess(String mediaId);

    void onPlayAudioSuccess(String mediaId);

    void onPlayClose(String mediaId);

    void onStreamConnectionChange(String mediaId, boolean isConnected);
}
