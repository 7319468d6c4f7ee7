// Stand-in for the SDK's AliCloudImageUtil: adds the cloud image service's processing parameter
// to a remote picture url (local paths are returned as they are).
package com.baijiayun.livebase.utils;

public class AliCloudImageUtil {
    private static final String PROCESS = "x-oss-process=image/";

    /** A size x size square crop of the picture with round corners. */
    public static String getRoundedAvatarUrl(String url, int size) {
        return withProcess(url, "resize,m_fill,w_" + size + ",h_" + size + "/rounded-corners,r_" + size / 2);
    }

    /** The picture resized in the given mode (e.g. "m_mfit") to w x h. */
    public static String getScaledUrl(String url, String mode, int w, int h) {
        return withProcess(url, "resize," + mode + ",w_" + w + ",h_" + h);
    }

    private static String withProcess(String url, String process) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || url.contains(PROCESS)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + PROCESS + process;
    }
}
