/*
 * A titled window whose drag-to-resize keeps a fixed aspect ratio. setWindowLayoutParams takes the
 * ratio and the minimum side from the given layout params. handleScaleTouchEvent then follows only
 * the horizontal finger movement and derives the vertical change from that ratio. When either edge
 * would pass the parent, it shrinks both offsets together.
 */
package com.baijiayun.groupclassui.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baijiayun.bjyutils.kt.UtilsKt;

/**
 * 可传入固定尺寸尺寸比例的窗口,若控件尺寸事先传入,则制定拖动限制
 */
public abstract class BaseFixedRatioTitledWindow extends BaseTitledWindow {
    /**
     * Height gained per pixel of width, always positive, and set only by setWindowLayoutParams.
     */
    private float y2x_ratio;

    protected BaseFixedRatioTitledWindow(Context context) {
        super(context);
    }

    /**
     * For 400x300 params the landscape branch applies: minSize is the dp of DEFAULT_MIN_SIZE,
     * otherSizeRatio is 400/300 ≈ 1.333 and y2x_ratio is 0.75. For 300x600 the minimum becomes 150
     * dp, otherSizeRatio is -2 and y2x_ratio is 2. Equal width and height take the portrait
     * branch, giving -1 and 1.
     */
    public void setWindowLayoutParams(ViewGroup.LayoutParams layoutParams) {
        minSize = UtilsKt.getDp(layoutParams.width > layoutParams.height ? DEFAULT_MIN_SIZE : 150);
        otherSizeRatio = layoutParams.width > layoutParams.height ?
                (float) layoutParams.width / layoutParams.height : -((float) layoutParams.height / layoutParams.width);
        y2x_ratio = otherSizeRatio < 0 ? -otherSizeRatio : 1 / otherSizeRatio;
    }

    @Override
    protected void handleScaleTouchEvent(View v, MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                ViewGroup.LayoutParams layoutParams = dragScaleRelativeLayout.getLayoutParams();
                downWidth = layoutParams.width;
                downHeight = layoutParams.height;
                if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) v.getParent();
                    measuredParentHeight = viewGroup.getMeasuredHeight();
                    measuredParentWidth = viewGroup.getMeasuredWidth();
                }
                break;
            case MotionEvent.ACTION_UP:
                scaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int offsetX = x - downX;
                // Y follows X through the ratio and the finger's vertical movement is ignored,
                // which is why downY is not recorded on down.
                int offsetY = Math.round((x - downX) * y2x_ratio);
                if ((v.getLeft() + downWidth + offsetX >= measuredParentWidth) || v.getTop() + downHeight + offsetY >= measuredParentHeight) {
                    // Takes the smaller of the room to the right and the room below converted to
                    // X, then recomputes Y so the ratio holds. With a ratio of 0.75, 100 px free
                    // to the right and 30 px below, offsetX becomes 40 and offsetY becomes 30.
                    offsetX = Math.min(measuredParentWidth - v.getLeft() - downWidth
                            , Math.round((measuredParentHeight - v.getTop() - downHeight) / y2x_ratio));
                    offsetY = Math.round(offsetX * y2x_ratio);
                }
                //不能超过父控件
                int height;
                int width;
                if (otherSizeRatio > 0) {
                    height = Math.max(downHeight + offsetY, minSize);
                    width = Math.max(downWidth + offsetX, (int) (minSize * otherSizeRatio));
                } else {
                    height = Math.max(downHeight + offsetY, (int) (minSize * -otherSizeRatio));
                    width = Math.max(downWidth + offsetX, minSize);
                }
                scaleTo(width, height);
                if (onWindowRepositionListener != null)
                    onWindowRepositionListener.OnWindowScale(width, height);
                break;
            default:
                break;
        }
    }
}
