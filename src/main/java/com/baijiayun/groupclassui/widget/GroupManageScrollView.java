/*
 * A ScrollView that lets inner views have a gesture until it sees that the drag is mostly
 * vertical. onInterceptTouchEvent records the raw down point and never intercepts on ACTION_DOWN.
 * On each move it intercepts only while the vertical distance from that point exceeds the
 * horizontal one. Both methods share currX, currY and mIsIntercept. onTouchEvent keeps
 * ScrollView's own scrolling by calling super, and returns true for every event it receives.
 */
package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import androidx.annotation.RequiresApi;

public class GroupManageScrollView extends ScrollView {

    /**
     * Latest intercept decision; reset on each down, recomputed on each move, and cleared on up in
     * onTouchEvent.
     */
    private boolean mIsIntercept = true;
    private float currX;
    private float currY;
    private final String TAG = GroupManageScrollView.class.getCanonicalName();

    public GroupManageScrollView(Context context) {
        super(context);
        init();
    }

    public GroupManageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupManageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GroupManageScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The super call keeps ScrollView's internal drag state current, but its result is
        // replaced by the decision below.
        super.onInterceptTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currX = ev.getRawX();
                currY = ev.getRawY();
                mIsIntercept = false; // 设置为不拦截默认情况下向内层控件分发事件
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getRawX();
                float moveY = ev.getRawY();
                float absDeltaX = Math.abs(moveX - currX);
                float absDeltaY = Math.abs(moveY - currY);
                Log.d(TAG, "是否拦截？onInterceptTouchEvent: " + (absDeltaY > absDeltaX));
                // Example: from the down point, 12 px sideways and 30 px down gives 30 > 12, so
                // the ScrollView takes the gesture; 30 px sideways and 12 px down leaves it with
                // the child.
                mIsIntercept = (absDeltaY > absDeltaX); // 当竖直滑动的距离大于水平滑动的距离，拦截事件自己处理
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return mIsIntercept;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Scrolling itself comes from ScrollView; the code after only records coordinates and logs
        // distances.
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currX = ev.getRawX();
                currY = ev.getRawY();
                Log.d(TAG, "处理 onTouchEvent:down");

                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getRawX();
                float moveY = ev.getRawY();

                float absDeltaX = Math.abs(moveX - currX);
                float absDeltaY = Math.abs(moveY - currY);
                Log.d(TAG, "onTouchEvent:move " + moveX + "...." + moveY + "....上下距离=" + absDeltaY + "...左右距离=" + absDeltaX);

                break;
            case MotionEvent.ACTION_UP:
                mIsIntercept = false;
                break;
            default:
                break;
        }
        // Returning true for every event keeps the rest of the gesture here once the view has
        // taken it.
        return true;
    }
}
