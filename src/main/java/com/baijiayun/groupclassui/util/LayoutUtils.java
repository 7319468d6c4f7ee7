/*
 * Picks a grid for laying out a number of tiles: how many go on each line, and how many lines that
 * takes. Up to 16 tiles follow fixed bands; above that the per-line count is the floor of the
 * square root.
 */
package com.baijiayun.groupclassui.util;

public class LayoutUtils {

    public static int getMaxNumPerLine(int count) {
        // Callers need count >= 1: a count of 0 gives 0 per line, and getLineCount then divides by
        // zero.
        if (count <= 2) {
            return count;
        }
        if (count <= 8) {
            // Two lines, rounded up per line: 5 gives 3 per line and 8 gives 4.
            return (int) count / 2 + (count % 2 > 0 ? 1 : 0);
        }
        if (count <= 12) {
            // Three lines: 10 gives 4 per line and 12 gives 4.
            return (int) count / 3 + (count % 3 > 0 ? 1 : 0);
        }
        if (count <= 16) {
            return 4;
        }
        // For example, 20 gives floor(sqrt(20)) = 4 per line, which getLineCount turns into 5
        // lines.
        int maxNum = (int) Math.floor(Math.sqrt(count));
        return maxNum;
    }

    public static int getLineCount(int count) {
        int maxNumPerLine = getMaxNumPerLine(count);
        // Rounds up, so 5 tiles at 3 per line take 2 lines.
        return count / maxNumPerLine + (count % maxNumPerLine > 0 ? 1 : 0);
    }

}
