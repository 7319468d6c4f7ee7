// Stand-in for the SDK's FileUtils: file-type checks by extension.
package com.baijiayun.livebase.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtils {
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /** True for a picture's extension, with or without the leading dot (".png", "PNG"). */
    public static boolean isImageFile(String ext) {
        if (ext == null) return false;
        String name = ext.startsWith(".") ? ext.substring(1) : ext;
        return IMAGE_EXTENSIONS.contains(name.toLowerCase(Locale.ROOT));
    }
}
