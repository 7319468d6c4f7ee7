package com.baijiayun.groupclassui.layer

import android.content.Context
import android.util.AttributeSet
import com.baijiayun.groupclassui.util.LayoutUtils
import kotlin.math.ceil
import kotlin.math.min

/**
 * 自习室占位布局
 */
class StudyRoomPlaceholderLayer : BaseLayer {
    private var maxSpeakers = 0

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attributeSet: AttributeSet?) : super(ctx, attributeSet)

    constructor(ctx: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        ctx,
        attributeSet,
        defStyleAttr
    )

    override fun onRoomActive() {
        super.onRoomActive()
        // maxSpeakers stays 0 until the room is active, so measure and layout handle no children
        // before then.
        maxSpeakers = router.liveRoom.maxActiveUsers
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val selfWidth = MeasureSpec.getSize(widthMeasureSpec)
        val selfHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(selfWidth, selfHeight)
        // Before the room is active, only this view is sized.
        if (maxSpeakers <= 0) return
        val childWidth =
            selfWidth / LayoutUtils.getMaxNumPerLine(maxSpeakers)
        val childHeight = selfHeight / LayoutUtils.getLineCount(maxSpeakers)
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        // Expects one child per seat, at indexes 0 until maxSpeakers.
        for (i in 0 until maxSpeakers) {
            val childAt = getChildAt(i)
            childAt.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        }
    }

    /**
     * 用于视频排版
     * @param changed 是否发生布局变化
     * @param left    左边坐标
     * @param top     上边坐标值
     * @param right   右边坐标
     * @param bottom  底边坐标
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The same grid as the gallery mode of StudyRoomLayer, but without the 1px gaps, so each
        // placeholder sits exactly where a seat window goes.
        for (i in 0 until maxSpeakers) {
            val childAt = getChildAt(i)
            var childLeft = 0
            var childRight = 0
            var childTop = 0
            var childBottom = 0
            val maxNumPerLine =
                LayoutUtils.getMaxNumPerLine(maxSpeakers)
            val nowLine = i / maxNumPerLine
            val itemHeight =
                (measuredHeight / ceil(maxSpeakers.toDouble() / maxNumPerLine)).toInt()
            childTop = top + nowLine * itemHeight
            childBottom = childTop + itemHeight
            val itemWidth = measuredWidth / maxNumPerLine
            //该行的人数
            val nowLineMaxNum = min(maxSpeakers - maxNumPerLine * nowLine, maxNumPerLine)
            // 因为使用fitcenter来显示widow肯定有空缺，为了美观把window放在中间
            val nowLineLeftOffect = (maxNumPerLine - nowLineMaxNum) * itemWidth / 2
            childLeft = nowLineLeftOffect + (i - maxNumPerLine * nowLine) * itemWidth
            childRight = childLeft + itemWidth
            childAt.layout(childLeft, childTop, childRight, childBottom)
        }
    }
}
