// Stand-in for the SDK's CommonUtils: URL-encoding helper.
package com.baijiayun.livecore.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class CommonUtils {
    public static String encodeUTF8(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
