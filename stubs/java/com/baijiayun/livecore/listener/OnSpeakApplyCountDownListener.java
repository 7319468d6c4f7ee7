// Stand-in for the SDK's OnSpeakApplyCountDownListener: ticks while a raised hand waits for an answer.
package com.baijiayun.livecore.listener;

public interface OnSpeakApplyCountDownListener {
    void onTimeOut();

    void onTimeCountDown(int count, int totalCount);
}
