// Stand-in for the SDK's DragScaleRelativeLayout: the root of a titled window. It takes over a touch
// from its children when the finger drags the title strip or presses the scale corner, so the
// window's own touch handler can move or scale it.
package com.baijiayun.liveuibase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class DragScaleRelativeLayout extends RelativeLayout {
    private final int touchSlop;
    private final int scaleCorner;
    /** Width of the title strip's right end (its buttons) that does not drag, and the strip height. */
    private int dragExcludeRight, dragStripHeight;
    private boolean canScaleOrDrag = true;
    private boolean forceNotConsume;
    private float downX, downY;
    private boolean downInDragStrip;

    public DragScaleRelativeLayout(Context context) {
        this(context, null);
    }

    public DragScaleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleCorner = (int) (24 * getResources().getDisplayMetrics().density);
    }

    /**
     * The title strip is the top dragStripHeight px, minus the right dragExcludeRight px where the
     * title buttons sit; a drag that starts there moves the window.
     */
    public void setDragThreshold(int dragExcludeRight, int dragStripHeight) {
        this.dragExcludeRight = dragExcludeRight;
        this.dragStripHeight = dragStripHeight;
    }

    public void setCanScaleOrDrag(boolean canScaleOrDrag) {
        this.canScaleOrDrag = canScaleOrDrag;
    }

    /** When set, only a press on the scale corner is taken from the children; drags stay with them. */
    public void setForceNotConsume(boolean forceNotConsume) {
        this.forceNotConsume = forceNotConsume;
    }

    /** Whether the event lies in the bottom-right corner that scales the window. */
    public boolean isDownActionInScaleThreshold(MotionEvent event) {
        return canScaleOrDrag && event.getX() >= getWidth() - scaleCorner && event.getY() >= getHeight() - scaleCorner
                && event.getX() <= getWidth() && event.getY() <= getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScaleOrDrag) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downInDragStrip = downY <= dragStripHeight && downX <= getWidth() - dragExcludeRight;
                if (isDownActionInScaleThreshold(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!forceNotConsume && downInDragStrip
                        && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
