/*
 * A ScrollView for the blackboard that can limit scrolling to two-finger gestures and can be
 * locked against all touch. It reports where scrolling came to rest as a fraction of the
 * scrollable range. onInterceptTouchEvent tracks whether a second finger is down and feeds a
 * gesture detector, whose scroll callback replays events into onTouchEvent. A finger lift then
 * starts a polling task that notifies the listener once the scroll offset stops changing.
 */
package com.baijiayun.groupclassui.window.blackboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BlackboardScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener = null;
    /**
     * 是否允许单指滚动
     */
    private boolean isSingleFingerScrollEnable = true;
    /**
     * 是否进行双指检测
     */
    private boolean doubleFingerConfirmed = false;
    /**
     * 是否惯性滚动
     */
    private boolean isFling = false;
    /**
     * 是否禁止滚动
     */
    private boolean forbidScroll = false;
    /**
     * 双指手势检测
     */
    private GestureDetector gestureDetector;
    /**
     * All callbacks return false, so the detector never consumes events. Only onScroll acts: while
     * two fingers are down, it pushes the gesture's first and current events into this view's own
     * onTouchEvent.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (doubleFingerConfirmed) {
                BlackboardScrollView.this.onTouchEvent(e1);
                BlackboardScrollView.this.onTouchEvent(e2);

            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //throw away the fling gesture
            return false;
        }
    };
    /**
     * Self-rescheduling poll built in init. initialPosition holds the scroll offset from the
     * previous check, and newCheckTime is the delay in milliseconds between checks.
     */
    private Runnable scrollerTask;
    private int newCheckTime = 100;
    private int initialPosition;


    public interface ScrollViewListener {
        void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy);

        void onScrollStopped(float currentPercent);
    }

    public BlackboardScrollView(Context context) {
        this(context, null);
    }

    public BlackboardScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlackboardScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scrollerTask = () -> {

            int newPosition = getScrollY();
            // Equal offsets across one interval mean scrolling has stopped. For example, a
            // last-child bottom of 1500 and a view height of 500 give a range of 1000, so a
            // scrollY of 250 reports 0.25. A range of zero or less reports 0 instead of dividing.
            if (initialPosition - newPosition == 0) {//has stopped
                int range = getScrollViewHeight();
                float percent = range > 0 ? ((float) newPosition / (float) range) : 0f;
                if (scrollViewListener != null) {
                    scrollViewListener.onScrollStopped(percent);
                }
            } else {
                // Still moving: remember this offset and check again after another interval.
                initialPosition = getScrollY();
                BlackboardScrollView.this.postDelayed(scrollerTask, newCheckTime);
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlackboardScrollView(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, never intercept, so children keep receiving touches.
        if (forbidScroll) {
            return false;
        }
        // A second pointer going down marks a two-finger gesture; a pointer lifting clears the
        // mark.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            doubleFingerConfirmed = true;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            doubleFingerConfirmed = false;
        }
        gestureDetector.onTouchEvent(ev);
        // With single-finger scrolling off, one-finger touches are left to the child, so scrolling
        // happens only with two fingers.
        if (isSingleFingerScrollEnable || doubleFingerConfirmed) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Records the current offset and schedules the first stop check; onTouchEvent calls it on each
     * finger lift.
     */
    public void startScrollTask() {
        initialPosition = getScrollY();
        this.postDelayed(scrollerTask, newCheckTime);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (forbidScroll) {
            return false;
        }
        // The final finger lift ends any two-finger gesture and starts watching for the scroll,
        // including any fling, to settle.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            doubleFingerConfirmed = false;
            startScrollTask();
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * 设置是否允许单指滚动
     *
     * @param scrollEnable true－允许滚动，false－禁止滚动
     */
    public void setScrollEnable(boolean scrollEnable) {
        this.isSingleFingerScrollEnable = scrollEnable;
    }

    /**
     * 禁止滚动，之后不再处理触摸事件
     */
    public void setForbidScroll() {
        forbidScroll = true;
    }

    /**
     * Scrollable range: the bottom edge of the last child minus this view's own height, which is
     * the largest scrollY the content allows.
     */
    public int getScrollViewHeight() {
        View view = getChildAt(getChildCount() - 1);
        return view.getBottom() - getHeight();
    }
}
