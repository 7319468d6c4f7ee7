/*
 * Shows or hides a CourseManageWindow fragment inside this layer in response to
 * CoursewareManageEnable events from the router. The subscription is made each time an active
 * status is dispatched and is cleared by the base class when the room goes inactive. The hosting
 * context must be an AppCompatActivity, because the fragment manager is taken from it.
 */
package com.baijiayun.groupclassui.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.coursewaremanage.CourseManageWindow;

public class CoursewareLayer extends BaseLayer {


    public CoursewareLayer(@NonNull Context context) {
        super(context);
    }

    public CoursewareLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CoursewareLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoursewareLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onRoomStatusChange(boolean roomStatus) {
        boolean initStatus = super.onRoomStatusChange(roomStatus);
        if (initStatus && roomStatus) {
            subscribe();
        }
        return initStatus;
    }

    /**
     * ofType drops non-Boolean values. true shows the fragment and the layer, and false hides
     * both.
     */
    private void subscribe() {
        compositeDisposable.add(router.getSubjectByKey(EventKey.CoursewareManageEnable)
                .ofType(Boolean.class)
                .subscribe(enable -> {
                    if (enable) {
                        showCoursewareWindow();
                        setVisibility(View.VISIBLE);
                    } else {
                        hideCoursewareWindow();
                        setVisibility(View.GONE);
                    }
                })
        );
    }

    private CourseManageWindow courseManageWindow;

    /**
     * Created once and reused across toggles.
     */
    private void showCoursewareWindow() {
        if (courseManageWindow == null) {
            courseManageWindow = new CourseManageWindow();
        }
        FragmentTransaction ft = ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
        if (!courseManageWindow.isAdded()) {
            // The fragment container needs a view id, so one is generated when the layer has none.
            if (getId() == View.NO_ID) {
                setId(View.generateViewId());
            }
            ft.add(getId(), courseManageWindow);
        }
        // Add and show share one transaction; show matters only for a fragment hidden earlier.
        if (courseManageWindow.isHidden()) {
            ft.show(courseManageWindow);
        }
        // commitAllowingStateLoss does not throw when the activity has already saved its state.
        ft.commitAllowingStateLoss();
    }

    private void hideCoursewareWindow() {
        FragmentTransaction ft = ((AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction();
        // Only a visible fragment is hidden; the transaction is committed even when empty.
        if (courseManageWindow != null && courseManageWindow.isVisible()) {
            ft.hide(courseManageWindow);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // The fragment's destroy callback is called directly and the reference dropped before
        // super clears the router.
        if (courseManageWindow != null) {
            courseManageWindow.onDestroy();
        }
        courseManageWindow = null;
        super.onDestroy();
    }
}
