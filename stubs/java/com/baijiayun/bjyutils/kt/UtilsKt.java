// Stand-in for the SDK's Kotlin helpers, as a Java class (callers import the class by name):
// dp conversion through the system display metrics and small view/list helpers.
package com.baijiayun.bjyutils.kt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class UtilsKt {

    public static int getDp(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static float getDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Masks the middle four digits of an 11-digit mobile number used as a name: 138****5678. */
    public static String getEncodePhoneNumber(String name) {
        if (name == null || !name.matches("1\\d{10}")) return name;
        return name.substring(0, 3) + "****" + name.substring(7);
    }

    public static void removeViewFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isAppForeground(Context context) {
        if (context == null) return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
