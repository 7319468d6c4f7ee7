// Stand-in helper for the SDK's view-models: a once-a-second count-down on the main looper, shared by the
// speak-apply and tutor-apply waits.
package com.baijiayun.livecore.viewmodels;

import android.os.Handler;
import android.os.Looper;

final class SecondsCountDown {
    interface Ticks {
        void onTick(int left, int total);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable running;

    /** Ticks total, total-1 ... 1, then times out; a running count-down is stopped first. */
    void start(int total, Ticks ticks, Runnable timeOut) {
        stop();
        final int[] left = {total};
        running = new Runnable() {
            @Override
            public void run() {
                if (left[0] <= 0) {
                    running = null;
                    timeOut.run();
                    return;
                }
                ticks.onTick(left[0], total);
                left[0]--;
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(running);
    }

    void stop() {
        if (running != null) handler.removeCallbacks(running);
        running = null;
    }
}
