/*
 * Formats durations as clock text and measures the size a view wants.
 */
@file:JvmName("KUtilsKt")

package com.baijiayun.groupclassui.util

import android.view.View

/**
 * Hours are not wrapped at 24, so 3725 gives "01:02:05" and 90000 gives "25:00:00".
 */
fun convertTime(seconds: Long): String {
    val sb = StringBuilder()
    sb.append(String.format("%02d", seconds / 3600))
            .append(':')
            .append(String.format("%02d", seconds / 60 % 60))
            .append(':')
            .append(String.format("%02d", seconds % 60))
    return sb.toString()
}

@JvmName("convertTimeOf")
fun Long.convertTime(): String = convertTime(this)

/**
 * View最大尺寸
 * @return 返回最大尺寸的数组，数组长度为2 [0]为宽度，[1]为高度
 */
fun atMostViewSize(view: View): IntArray {
    val size = IntArray(2)
    // AT_MOST with a very large bound lets the view report its own wanted width and height.
    val w = View.MeasureSpec.makeMeasureSpec((1 shl 29) - 1,
            View.MeasureSpec.AT_MOST)
    val h = View.MeasureSpec.makeMeasureSpec((1 shl 29) - 1,
            View.MeasureSpec.AT_MOST)
    view.measure(w, h)
    size[0] = view.measuredWidth
    size[1] = view.measuredHeight
    return size
}
