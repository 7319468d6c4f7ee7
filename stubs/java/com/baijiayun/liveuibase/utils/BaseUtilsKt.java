// Stand-in for the SDK's BaseUtils.kt facade: role checks and a permission rule shared by the UI.
package com.baijiayun.liveuibase.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;

public final class BaseUtilsKt {
    private BaseUtilsKt() {
    }

    /** Teacher or assistant of the room or of the current group. */
    public static boolean isAdmin(LiveRoom liveRoom) {
        return liveRoom != null && (liveRoom.isTeacherOrAssistant() || liveRoom.isGroupTeacherOrAssistant());
    }

    public static boolean isTeacher(IUserModel user) {
        return user != null && user.getType() == LPConstants.LPUserType.Teacher;
    }

    /**
     * From Android 12 on, audio routed to a Bluetooth headset needs BLUETOOTH_CONNECT at run time;
     * every RTC type used here routes audio that way, so only the grant is checked.
     */
    public static boolean shouldRequestBluetoothConnectPermission(Context context, int webRTCType) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        return context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED;
    }
}
