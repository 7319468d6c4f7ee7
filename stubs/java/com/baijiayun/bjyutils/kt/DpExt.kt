// Stand-in for the SDK's Kotlin top-level dp helpers; they hand on to UtilsKt.
package com.baijiayun.bjyutils.kt

fun getDp(dp: Int): Int = UtilsKt.getDp(dp)

fun getDp(dp: Float): Float = UtilsKt.getDp(dp)

val Int.dp: Int
    @JvmName("intDp") get() = UtilsKt.getDp(this)
