/*
 * Hosts the multi-party video seats. initVideo builds a SeatLayer wired to a VideoDragLayer and,
 * after layout, gives the drag layer this container's width in the one-on-one template or its
 * height in other templates. switchLayoutMode forwards full-screen changes to the seat layer and
 * re-anchors this view's ConstraintLayout constraints for the template in use. A disconnect that
 * the base layer reports as initialized, or onDestroy, releases both layers.
 */
package com.baijiayun.groupclassui.container;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.layer.BaseLayer;
import com.baijiayun.groupclassui.layer.SeatLayer;
import com.baijiayun.groupclassui.layer.VideoDragLayer;
import com.baijiayun.livebase.context.LPConstants;

/**
 * 多人互动布局容器
 */
public class SeatContainer extends BaseLayer implements VideoContainerListener {

    private final String TAG = SeatContainer.class.getCanonicalName();
    private SeatLayer seatLayer;
    private VideoDragLayer videoDragLayer;

    public SeatContainer(@NonNull Context context) {
        super(context);
    }

    public SeatContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeatContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SeatContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Only an initialized disconnect releases; a connect builds nothing here, because layer
     * creation happens in initVideo.
     */
    @Override
    public boolean onRoomStatusChange(boolean isConnected) {
        boolean isInit = super.onRoomStatusChange(isConnected);
        if (isInit && !isConnected) {
            release();
        }
        return true;
    }

    /**
     * Needs router and its live room to be set, since the template type is read without a null
     * check.
     */
    @Override
    public void initVideo() {
        seatLayer = new SeatLayer(getContext());
        videoDragLayer = new VideoDragLayer(getContext());
        seatLayer.setVideoDragLayer(videoDragLayer);
        //1v1和大小班使用的布局不同
        if(router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE){
            // Posted so the size is read after the view has been measured; at this point
            // getMeasuredWidth or getMeasuredHeight may still be 0.
            post(()->{
                if(videoDragLayer != null)
                    videoDragLayer.setSeatContainerWidth(getMeasuredWidth());
            });
        }else{
            post(()->{
                if(videoDragLayer != null){
                    videoDragLayer.setSeatContainerHeight(getMeasuredHeight());
                }
            });
        }
        addView(seatLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Null until initVideo has run.
     */
    @Override
    public VideoDragLayer getVideoDragLayer() {
        return videoDragLayer;
    }


    /**
     * Precondition: initVideo has run, since seatLayer is used directly, and this view's parent is
     * a ConstraintLayout, since getLayoutParams is cast to ConstraintLayout.LayoutParams.
     */
    @Override
    public void switchLayoutMode(boolean actualIsFullScreen) {
        seatLayer.switchLayoutMode(actualIsFullScreen);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
        if (actualIsFullScreen) {
            // In the DEFAULT template, full screen moves the bottom edge up to the top of the sync
            // container; leaving full screen anchors it to the parent bottom again.
            if(router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.DEFAULT){
                params.bottomToTop = R.id.activity_group_class_sync_container;
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            }else{
                // Other templates instead hang the view below the status bar container, stretch it
                // to the parent bottom and end, and make the background transparent (colour 0).
                // Leaving full screen resets only the top anchor; the bottom and end anchors and
                // the background stay as set.
                params.topToBottom = R.id.activity_group_class_status_bar_container;
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                setBackgroundColor(0);
            }
        } else {
            if(router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.DEFAULT){
                params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            }else{
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            }
        }
        // Reassigning the mutated params requests a new layout so the changed constraints take
        // effect.
        setLayoutParams(params);
    }

    @Override
    public void switchStudyRoomMode(LPConstants.StudyRoomMode studyMode) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }


    /**
     * Destroys the drag layer, then removes and destroys the seat layer.
     */
    @Override
    public void release() {
        if(videoDragLayer != null){
            videoDragLayer.onDestroy();
        }
        if (null != seatLayer) {
            removeAndDestroy(seatLayer);
        }
    }
}
