/*
 * Static helpers for the group-class UI: countdown and duration text, saving a PNG snapshot of a
 * view, checking whiteboard drawing permission, and a display name for each client end type. None
 * of them keeps state; each method works only on its arguments and the passed LiveRoom.
 */
package com.baijiayun.groupclassui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

public class InteractiveUtils {
    /**
     * 格式化时间
     *
     * @param countdown 秒数
     * @return 格式化后的时间
     */
    public static String formatTime(int countdown) {
        // Values under 10 are shown without padding, for example 7 gives "7"; negative values also
        // land here and print with their minus sign.
        if (countdown < 10) {
            return String.valueOf(countdown);
        } else if (countdown < 60) {
            // From 10 to 59 the seconds already have two digits, so 42 gives "00:42".
            return "00:" + countdown;
        } else if (countdown < 60 * 60) {   //大于等于1分钟，小于1小时
            // Minutes and seconds are zero-padded here. For example, 65 gives "01:05" and 3661
            // gives "1:01:01".
            return countdown / 60 < 10 ? "0" + countdown / 60 + ":" + fillZeroToSize_2(countdown % 60) :
                    countdown / 60 + ":" + fillZeroToSize_2(countdown % 60);
        } else {    //大于等于1小时
            // Hours are not padded: 7384 gives "2:03:04".
            return countdown / 3600 + ":" + fillZeroToSize_2((countdown % 3600) / 60) + ":" + fillZeroToSize_2((countdown % 3600) % 60);
        }
    }

    /**
     * 格式化为 时:分:秒
     */
    public static String formatTimeByLong(long timeSec) {
        // The sign is dropped, so -75 and 75 both give "00:01:15".
        timeSec = Math.abs(timeSec);
        long sec = timeSec % 60;
        long min = (timeSec % 3600) / 60;
        long hou = timeSec / 3600;
        // Hours are padded to at least two digits but are not capped, so 360000 gives "100:00:00".
        return fillZeroToSize_2(hou) + ":" + fillZeroToSize_2(min) + ":" + fillZeroToSize_2(sec);
    }

    /**
     * Pads only to width two; values of 100 or more are returned at full length.
     */
    private static String fillZeroToSize_2(long value) {
        return value < 10 ? ("0" + value) : String.valueOf(value);
    }

    public static void saveViewCapture(View view, String folderPath) {
        // Draws the view at its current laid-out size, so it must already be measured; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // The file name carries the current time in milliseconds, so two captures in the same
        // millisecond target the same file.
        File file = new File(folderPath, "bjy_capture_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * 判断用户是否有画笔权限
     *
     * @return true 有权限   false 无权限
     */
    public static boolean hasDrawingAuth(LiveRoom liveRoom, IUserModel iUserModel) {
        if (null == iUserModel) {
            return false;
        }

        boolean hasAuth;
        // Teachers and assistants always may draw; other users need their number in the room's
        // student drawing-auth set.
        if (iUserModel.getType() == LPConstants.LPUserType.Teacher
                || iUserModel.getType() == LPConstants.LPUserType.Assistant) {
            hasAuth = true;
        } else {
            Set<String> list = liveRoom.getSpeakQueueVM().getStudentsDrawingAuthSet();
            // A null set is treated as no student having permission.
            hasAuth = null != list && list.contains(iUserModel.getNumber());
        }

        return hasAuth;
    }

    /**
     * 返回时长的字符串
     */
    public static String formatDuration(int duration) {
        // Works on the absolute value and puts the sign back at the end: -3725 gives "- 01:02:05",
        // and 75 gives "01:15".
        int _duration = Math.abs(duration);
        int hour = _duration / 3600;
        int temp = _duration % 3600;
        int minutes = temp / 60;
        temp %= 60;
        int seconds = temp % 60;

        String res;
        if (hour > 0) {
            res = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minutes, seconds);
        } else {
            res = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        }

        // The hour field appears only when there is at least one full hour.
        return duration >= 0 ? res : "- " + res;
    }

    public static String getEndTypeName(LPConstants.LPEndType endType) {
        // Any end type not listed, including new enum values, falls through to the generic
        // computer label.
        switch (endType) {
            case Android:
                return "Android手机";
            case iOS:
                return "苹果手机";
            case PC_H5:
                return "网页";
            case PC_HTML:
                return "电脑网页";
            case PC_Client:
                return "电脑客户端";
            case PC_MAC_Client:
                return "Mac客户端";
            default:
                return "电脑";
        }
    }
}
