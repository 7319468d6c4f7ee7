// Stand-in for the SDK's LPLogger: writes to logcat.
package com.baijiayun.bjyutils.log;

import android.util.Log;

public class LPLogger {
    private static final String TAG = "LPLogger";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
