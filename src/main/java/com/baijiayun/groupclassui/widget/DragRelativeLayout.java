package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that the user can drag around inside a dragWidth by dragHeight area of its
 * parent. Taps still reach the children: a gesture becomes a drag only once it moves past the
 * touch slop. The layout is moved by translation, and the final bounds are reported when the
 * finger lifts.
 */
public class DragRelativeLayout extends RelativeLayout {

    public interface OnUpdateLayoutParamsListener {
        void onUpdateLayoutParams(int left, int top, int right, int bottom);

        void onActionDown();
    }

    private OnUpdateLayoutParamsListener onUpdateLayoutParamsListener;
    private int dragWidth;
    private int dragHeight;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean isDragging;

    public DragRelativeLayout(Context context) {
        this(context, null);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateLayoutParamsListener(OnUpdateLayoutParamsListener listener) {
        this.onUpdateLayoutParamsListener = listener;
    }

    /**
     * Sets the area the layout may be dragged in, normally the parent's size. The current
     * position is pulled back inside it at once.
     */
    public void setDragParams(int width, int height) {
        dragWidth = width;
        dragHeight = height;
        moveBy(0, 0);
    }

    /**
     * The drag is handled here, before the children and any touch listener on this layout (a
     * window's own handling) see the gesture: once it is a drag they get a cancel instead.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getRawX();
                downY = lastY = ev.getRawY();
                isDragging = false;
                if (onUpdateLayoutParamsListener != null) {
                    onUpdateLayoutParamsListener.onActionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isDragging && checkDragStart(ev)) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isDragging) {
                    moveBy(ev.getRawX() - lastX, ev.getRawY() - lastY);
                    lastX = ev.getRawX();
                    lastY = ev.getRawY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    if (onUpdateLayoutParamsListener != null) {
                        int left = (int) (getLeft() + getTranslationX());
                        int top = (int) (getTop() + getTranslationY());
                        onUpdateLayoutParamsListener.onUpdateLayoutParams(left, top, left + getWidth(), top + getHeight());
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taking ACTION_DOWN when no child does keeps the rest of the gesture coming here.
        return true;
    }

    /**
     * Starts the drag once the finger is past the touch slop; the drag then counts from there.
     */
    private boolean checkDragStart(MotionEvent ev) {
        if (!isDragging && Math.hypot(ev.getRawX() - downX, ev.getRawY() - downY) > touchSlop) {
            isDragging = true;
            lastX = ev.getRawX();
            lastY = ev.getRawY();
        }
        return isDragging;
    }

    /**
     * Moves by (dx, dy), keeping the layout inside the drag area. An area not yet known (0) or
     * smaller than the layout does not limit that direction.
     */
    private void moveBy(float dx, float dy) {
        float x = getLeft() + getTranslationX() + dx;
        float y = getTop() + getTranslationY() + dy;
        if (dragWidth >= getWidth() && getWidth() > 0) {
            x = Math.max(0, Math.min(x, dragWidth - getWidth()));
        }
        if (dragHeight >= getHeight() && getHeight() > 0) {
            y = Math.max(0, Math.min(y, dragHeight - getHeight()));
        }
        setTranslationX(x - getLeft());
        setTranslationY(y - getTop());
    }
}
