/*
 * Layer that shows a video window's action menu and takes it down again. addMenu picks a width
 * from the window's enabled features and measures the menu's height. adjustWindow shifts the tap
 * point so the menu stays on screen, the shift is copied back into the video window's coordinates,
 * and the view is placed by margins. After the room status turns on, router events hide the menu,
 * move it or drop it on a room switch. A touch on the layer also closes it. The code treats
 * getChildCount() > 0 as "menu shown", and every removal path nulls the model and window fields
 * along with the views.
 */
package com.baijiayun.groupclassui.container;

import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.layer.BaseLayer;
import com.baijiayun.groupclassui.model.VideoMenuControlModel;
import com.baijiayun.groupclassui.window.video.VideoMenuMoreWindow;
import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livebase.models.imodels.IUserModel;

/**
 * 视频菜单图层
 */
public class VideoMenuContainer extends BaseLayer {


    private VideoMenuMoreWindow menuMoreWindow;
    private VideoMenuControlModel videoMenuControlModel;
    private int menuWidthDp;

    public VideoMenuContainer(@NonNull Context context) {
        this(context, null);
    }

    public VideoMenuContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoMenuContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    public VideoMenuContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    //课堂状态 更新UI
    @Override
    public boolean onRoomStatusChange(boolean status) {
        // subscribe() runs only when the base layer reports itself initialised and the status is
        // on. The method returns true in either case.
        boolean isLayerInit = super.onRoomStatusChange(status);
        if (isLayerInit && status) {
            subscribe();
        }
        return true;
    }

    private void subscribe() {
        //隐藏视频窗口ActionSheet
        compositeDisposable.add(
                router.getSubjectByKey(EventKey.HideVideoMenu)
                        .ofType(IUserModel.class)
                        .subscribe(user -> {
                            if (getChildCount() > 0) {
                                // HideVideoMenu carries a user, and ofType drops any other
                                // payload. The menu is removed only when it belongs to that user's
                                // window; for another user's event it is re-placed instead.
                                if (user.getUserId().equals(videoMenuControlModel.getVideoWindow().getUserId())) {
                                    removeMenu();
                                } else
                                    menuMoreWindow.repositionMenu();
                            }
                        }));

        compositeDisposable.add(
                router.getSubjectByKey(EventKey.RepositionVideoMenu)
                        .subscribe(o -> {
                            // menuMoreWindow is null whenever no menu is shown, so the empty case
                            // has to return before it is used.
                            if (getChildCount() == 0) return;
                            menuMoreWindow.repositionMenu();
                        }));

        compositeDisposable.add(
                router.getSubjectByKey(EventKey.StudyRoomSwitch)
                        .subscribe(o -> removeMenu()));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isConsume = false;
        // A touch on the layer while a menu is up closes the menu and reports the event as
        // consumed, so it does not reach the views below. With no menu, the result is whatever the
        // base view decides.
        if (getChildCount() > 0) {
            isConsume = true;
            // Clears the window's menu flag while the model reference is still available.
            videoMenuControlModel.getVideoWindow().setMenuState(false);
            removeAllViews();
            videoMenuControlModel = null;
            menuMoreWindow = null;
        }
        return super.onTouchEvent(event) || isConsume;
    }

    public void addMenu(final VideoMenuControlModel videoMenuModel) {
        videoMenuControlModel = videoMenuModel;
        final VideoWindow videoWindow = videoMenuModel.getVideoWindow();
        // Width starts at 80 dp and becomes 105 dp if any of the four window features is on. It
        // becomes 120 dp whenever phone-camera attach is enabled, overriding the 105 case.
        menuWidthDp = 80;
        if (videoWindow.isPPTAuthOn()
                || videoWindow.isAssistCameraOn()
                || videoWindow.isScreenShareOn()
                || videoWindow.isDrawAuthOn()) {
            menuWidthDp = 105;
        }

        if(router.getLiveRoom().getSpeakQueueVM().enableAttachPhoneCamera()){
            menuWidthDp = 120;
        }
        menuMoreWindow = new VideoMenuMoreWindow(getContext(), menuWidthDp, videoMenuModel);
        View ctlView = menuMoreWindow.getView();
        // Measures the view before it is attached. Only the height goes into the layout params;
        // the width comes from menuWidthDp.
        int[] size = DisplayUtils.getUnDisplayViewSize(ctlView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(UtilsKt.getDp(menuWidthDp), size[1]);
        // adjustWindow writes the shifted point into the model's currX/currY, which the margins
        // below then read.
        boolean adjust = adjustWindow(videoMenuModel, ctlView, menuWidthDp);
        //窗口位置变更要同步坐标
        if (adjust) {
            // Stores the adjusted point relative to the window's position. For example, currX 864
            // with the window at x 300 gives currentX 564.
            videoWindow.currentX = videoMenuModel.getCurrX() - videoWindow.getWindowPosition()[0];
            videoWindow.currentY = videoMenuModel.getCurrY() - videoWindow.getWindowPosition()[1];
        }
        // The menu's right edge sits at currX, as adjusted. For example, currX 500 px with 80 dp at
        // density 2 gives a leftMargin of 340.
        lp.leftMargin = videoMenuModel.getCurrX() - UtilsKt.getDp(menuWidthDp);
        lp.topMargin = videoMenuModel.getCurrY();
        ctlView.setLayoutParams(lp);
        addView(ctlView);
    }

    //调整窗口位置，返回窗口位置是否变化
    private boolean adjustWindow(VideoMenuControlModel videoMenuModel, View ctlView, int menuWidthDp) {
        boolean isAdjust = false;
        int[] size = DisplayUtils.getUnDisplayViewSize(ctlView);
        // top and left are taken before any shift is applied, so the top and left checks use the
        // original point even after a bottom or right correction.
        int top = videoMenuModel.currY;
        int bottom = videoMenuModel.currY + size[1];
        int left = (int) (videoMenuModel.currX - size[0] / 2 - UtilsKt.getDp(menuWidthDp * 0.5f));
        int right = (int) (videoMenuModel.currX + size[0] / 2 - UtilsKt.getDp(menuWidthDp * 0.5f));
        // Example: currY 1000, menu height 200 and screen height 1080 give an overflow of 120.
        // With padding 16 px (8 dp at density 2), currY drops by 136 to 864, leaving the bottom 16
        // px above the edge.
        int addOverBottom = bottom - DisplayUtils.getScreenHeightPixels(ctlView.getContext());
        int addOverRight = right - DisplayUtils.getScreenWidthPixels(ctlView.getContext());
        int padding = UtilsKt.getDp(8);
        if (addOverBottom >= 0) {
            videoMenuModel.currY -= addOverBottom + padding;
            isAdjust = true;
        }
        if (addOverRight >= 0) {
            videoMenuModel.currX -= addOverRight + padding;
            isAdjust = true;
        }
        if (top <= 0) {
            videoMenuModel.currY += -top + padding;
            isAdjust = true;
        }
        if (left <= 0) {
            videoMenuModel.currX += -left + padding;
            isAdjust = true;
        }
        return isAdjust;
    }

    public void removeMenu() {
        if (getChildCount() > 0) {
            // Unlike the touch path, this does not change the video window's menu state.
            removeAllViews();
            videoMenuControlModel = null;
            menuMoreWindow = null;
        }
    }
}
