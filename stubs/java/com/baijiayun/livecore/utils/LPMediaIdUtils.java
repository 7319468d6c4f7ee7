// Stand-in for the SDK's LPMediaIdUtils: maps the front end's session digit to the media id's and back (the same digits here).
package com.baijiayun.livecore.utils;

public class LPMediaIdUtils {
    public static String transferMediaId(String session) {
        return session;
    }

    public static String transferBackMediaId(String session) {
        return session;
    }
}
