// Stand-in for the SDK's OnCountDownListener: ticks of a waiting countdown.
package com.baijiayun.livecore.listener;

public interface OnCountDownListener {
    void onTimeCountDown(int count, int total);

    void onTimeOut();
}
