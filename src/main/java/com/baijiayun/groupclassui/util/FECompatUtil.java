/*
 * Converts between user ids and media ids as different clients write them, and matches video
 * windows to an id. A media id is the user id, optionally followed by "_" and a session mark.
 * Conversion of the final character uses LPMediaIdUtils, whose mapping is applied as-is. Windows
 * are matched by user id for screen share and by media id otherwise, and destroyed windows are
 * excluded by checkVideoWindowMediaId.
 */
package com.baijiayun.groupclassui.util;

import android.text.TextUtils;

import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livecore.utils.LPMediaIdUtils;

/**
 * 兼容前端问题的工具类
 */
public class FECompatUtil {

    /**
     * 从前端的userId生成mediaId
     * <p>
     * mediaId由前端userId加会话计数拼接而成
     */
    public static String getMediaIdFromFEUserId(String userId) {
        // Null and empty input both give an empty string rather than an exception.
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        // An id that already contains "_" is taken to be a media id and is returned unchanged.
        if (userId.contains("_")) {
            return userId;
        }

        // Only the last character of the id is treated as the session mark; the rest of the id is
        // kept.
        String suffix = userId.substring(userId.length() - 1);
        suffix = LPMediaIdUtils.transferMediaId(suffix);

        //suffix为"0"时，mediaId即为前端的userId，不做拼接
        if (suffix.equals("0")) {
            return userId;
        }

        // The last character is replaced with "0_" plus the mapped mark, so "1234567x" whose mark
        // maps to "s" becomes "12345670_s".
        return userId.substring(0, userId.length() - 1).concat("0_").concat(suffix);
    }

    public static String getIOSMediaIdFromMediaId(String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return "";
        }
        if(!mediaId.contains("_")){
            return mediaId;
        }
        // Only the single last character after the "_" is mapped back, so a session written with
        // two digits contributes only its final digit.
        String suffix = mediaId.substring(mediaId.length() - 1);
        suffix = LPMediaIdUtils.transferBackMediaId(suffix);
        // Drops the character just before "_" along with everything after it, then appends the
        // mapped mark; "12345670_s" becomes "1234567" plus the mapped-back mark.
        return mediaId.substring(0, mediaId.indexOf("_") - 1).concat(suffix);

    }

    /**
     * 是目标window且不处于destroyed状态
     */
    public static boolean checkVideoWindowMediaId(VideoWindow videoWindow, String mediaId) {
        return isTargetWindow(videoWindow, mediaId) && !videoWindow.isDestroyed();
    }

    /**
     * 屏幕共享window比较userId，其余window比较mediaId
     */
    public static boolean isTargetWindow(VideoWindow videoWindow, String mediaId) {
        // A null window or a null id never matches.
        if (videoWindow == null || mediaId == null) {
            return false;
        }
        boolean isScreenShare = videoWindow.isScreenShare();
        if (isScreenShare) {
            return mediaId.equals(videoWindow.getUserId());
        }
        return mediaId.equals(videoWindow.getMediaId());
    }

    /**
     * 由userId和会话计数生成mediaId：
     * <p>
     * 以"1"结尾的userId先替换为以"0"结尾
     * <p>
     * session为0时mediaId即userId，否则为userId_session
     * <p>
     * "12345670"
     * "12345670_1"
     * "12345670_2"
     */
    public static String getMediaId(String userId, int session) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        if (userId.contains("_")) {
            return userId;
        }

        // Ids ending in "1" are folded onto the same "0" base as ids ending in "0", so "12345671"
        // with session 2 gives "12345670_2".
        if (userId.endsWith("1")) {
            userId = userId.substring(0, userId.length() - 1).concat("0");
        }

        return session == 0 ? userId : userId.concat("_").concat(String.valueOf(session));
    }

}
