/*
 * A ViewPager that claims ACTION_DOWN itself and returns true without passing it to ViewPager's
 * own handling. Move, up and other events go to ViewPager.onTouchEvent as usual. The horizontal
 * distance from the down point is computed on move only for logging.
 */
package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class GroupManageViewPager extends ViewPager {
    private float currX;
    private float currY;
    private final String TAG = GroupManageViewPager.class.getCanonicalName();
    public GroupManageViewPager(@NonNull Context context) {
        super(context);
    }

    public GroupManageViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean isHandle = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currX = ev.getRawX();
                currY = ev.getRawY();
                isHandle=true;
                Log.d(TAG, "onTouchEvent: down " + isHandle);

                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getRawX();

                float absDeltaX = Math.abs(moveX - currX);
                isHandle=false;

                Log.d(TAG, "onTouchEvent: Move =" + isHandle+"...左右移动"+absDeltaX);


                break;
            case MotionEvent.ACTION_UP:

                break;
            default:
                break;
        }

       // Only the down event is answered here without super; every other action falls through to
       // ViewPager.
       return isHandle ? isHandle: super.onTouchEvent(ev);
    }
}
