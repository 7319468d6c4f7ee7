// Stand-in for the SDK's StringUtils: string checks.
package com.baijiahulian.common.utils;

public class StringUtils {
    /** True when the text is non-empty and made of decimal digits only. */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return false;
        }
        return true;
    }
}
