package com.baijiayun.groupclassui.util;

public class ChatImageUtil {

    /**
     * Scales size ({width, height}) in place to fit within maxWidth by maxHeight, keeping the
     * aspect ratio. Smaller images keep their size. For example, 400x100 within 100x50 gives
     * 100x25. An unknown size (0 or less, as after a failed decode) becomes the whole box.
     */
    public static void calculateImageSize(int[] size, int maxWidth, int maxHeight) {
        if (size[0] <= 0 || size[1] <= 0) {
            size[0] = maxWidth;
            size[1] = maxHeight;
            return;
        }
        float ratio = Math.min((float) maxWidth / size[0], (float) maxHeight / size[1]);
        if (ratio >= 1) return;
        size[0] = Math.max(1, Math.round(size[0] * ratio));
        size[1] = Math.max(1, Math.round(size[1] * ratio));
    }
}
