/*
 * Hosts a VideoWindow's view inside a titled window frame, either as a blackboard window
 * (shadowed, with admin scaling and admin-only sticking) or as a seat tile. Taps, moves, scales
 * and button clicks become router subject events that carry the player position or the media id.
 * On a seat tile the touch listener and GestureListener share the isLongPress flag, and the
 * SeatLayer's drag layer is driven from long press through move to release. bindToSeat must run
 * before seat-tile touches do anything but get swallowed, and a media model must be set before
 * showPlaceholder.
 */
package com.baijiayun.groupclassui.window.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.layer.SeatLayer;
import com.baijiayun.groupclassui.util.FECompatUtil;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.liveuibase.base.BaseWindow;
import com.baijiayun.liveuibase.utils.ShadowUtil;

import java.lang.ref.WeakReference;

/**
 * 视频的容器窗口
 */
public class VideoContainerWindow extends BaseTitledWindow {

    /**
     * Log entries are tagged with VideoWindow's name, not this class's.
     */
    private final String TAG = VideoWindow.class.getCanonicalName();
    private VideoWindow videoWindow;
    private FrameLayout flContainer;//视频需要放到布局中
    private WeakReference<SeatLayer> seatLayerWeakReference;
    private IMediaModel iMediaModel;
    private boolean isJoinBlackboard;
    /**
     * Default template: a long press enlarges the tile to 1.2 and release passes 1.7 to the drag
     * layer.
     */
    public static final float PRESS_SCALE_RATIO = 1.2f;
    public static final float JOIN_BLACKBOARD_RATIO = 1.7f;

    /**
     * One-on-one template: 1.1 for both start and end, except that tablets end at 1.3.
     */
    public static final float ONE2ONE_PRESS_SCALE_RATIO = 1.1f;
    public static final float ONE2ONE_JOIN_SCALE_RATIO_PAD = 1.3f;

    /**
     * Chosen once in the constructor; startScale goes to startEnlarge on long press and endScale
     * to scrollEndEnlarge on release.
     */
    private float startScale, endScale;

    public VideoContainerWindow(Context context, @NonNull VideoWindow videoWindow) {
        this(context, videoWindow, true);
    }

    /**
     * isJoinBlackboard is stored before initListener runs, because that method decides from it
     * whether to install the seat-tile touch handling.
     */
    public VideoContainerWindow(Context context, @NonNull VideoWindow videoWindow, boolean isJoinBlackboard) {
        super(context);
        this.videoWindow = videoWindow;
        this.isJoinBlackboard = isJoinBlackboard;
        showTopContainer(false);
        if (isJoinBlackboard) {
            // The scale icon appears only for admins, and only on blackboard windows.
            showScaleIcon(isAdmin());
            videoWindow.setJoinBlackboard(true);
            // Only blackboard windows get this soft shadow; onCreateContentView turns off the base
            // shadow for every window.
            boundView = ShadowUtil.setViewBoundShadow(view,
                    UtilsKt.getDp(8),
                    Color.parseColor("#000F0F0F"),
                    Color.parseColor("#0C0F0F0F"),
                    ShadowUtil.Create()
            );
        } else {
            showScaleIcon(false);
        }
        initView();
        initListener();
        if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            // In one-on-one the seat placeholder takes half the container in each direction.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) $.id(R.id.window_video_container_to_seat_placeholder).view().getLayoutParams();
            layoutParams.matchConstraintPercentWidth = 0.5f;
            layoutParams.matchConstraintPercentHeight = 0.5f;
            startScale = ONE2ONE_PRESS_SCALE_RATIO;
            endScale = ONE2ONE_PRESS_SCALE_RATIO;
            // Example: a one-on-one tablet gets startScale 1.1 and endScale 1.3; a phone keeps 1.1
            // for both.
            if (DisplayUtils.isPad(context)) {
                endScale = ONE2ONE_JOIN_SCALE_RATIO_PAD;
            }
            TextView textView = (TextView) $.id(R.id.window_video_resume_button).view();
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else {
            startScale = PRESS_SCALE_RATIO;
            endScale = JOIN_BLACKBOARD_RATIO;
        }
    }

    @Override
    protected void onCreateContentView(Context context) {
        setNeedShowShadow(false);
        dragScaleRelativeLayout.setForceNotConsume(true);
        // initView looks up window_video_container_fl in this inflated layout.
        LayoutInflater.from(context).inflate(R.layout.bjy_group_window_video_container, rlContentContainer);
    }

    @Override
    public void maxInSync() {
        super.maxInSync();
        // After the base maximize, the sync maximize icon is hidden and the drag/scale layer is
        // kept visible; the three overrides below do the same for their own states.
        ivMaxSync.setVisibility(View.GONE);
        dragScaleRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetInSync() {
        super.resetInSync();
        ivMaxSync.setVisibility(View.GONE);
        dragScaleRelativeLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void maxInFull() {
        super.maxInFull();
        ivMaxFull.setVisibility(View.GONE);
        dragScaleRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetInFull() {
        super.resetInFull();
        ivMaxFull.setVisibility(View.GONE);
        dragScaleRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 小窗口缩放逻辑
     */
    @Override
    public void minInSync() {
        dragScaleRelativeLayout.setVisibility(View.GONE);
        isMinInSync = true;
        if (isMaxInFull)
            iRouter.getSubjectByKey(EventKey.SetFullScreenWindowOff).onNext(this);
    }

    @Override
    public void resetMinInSync() {
        dragScaleRelativeLayout.setVisibility(View.VISIBLE);
        isMinInSync = false;
    }

    private void initView() {
        // Without a video view nothing is attached and flContainer stays unassigned.
        if (videoWindow.getView() == null) {
            return;
        }
        flContainer = (FrameLayout) $.id(R.id.window_video_container_fl).view();
        // A View can have only one parent, so it is detached first; removeAllViews clears every
        // child of that old parent, not just the video view.
        if (videoWindow.getView() != null && videoWindow.getView().getParent() != null) {
            ((ViewGroup) videoWindow.getView().getParent()).removeAllViews();
        }
        flContainer.addView(videoWindow.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initListener() {
        // Single taps act only on blackboard windows: the menu opens 40dp right of and 2dp below
        // the touch, then admins also publish StickVideoWindow with the current position.
        setOnSingleTapListener(motionEvent -> {
            if (!isJoinBlackboard) {
                return;
            }
            if (videoWindow != null && videoWindow.isShowMenu() && isJoinedBlackboard() && videoWindow.getView() != null)
                videoWindow.showMenu((int) motionEvent.getRawX() + UtilsKt.getDp(40), (int) motionEvent.getRawY() + UtilsKt.getDp(2));
            if (!isAdmin())
                return;
            iRouter.getSubjectByKey(EventKey.StickVideoWindow).onNext(getPlayerPosition());
        });
        // Moving and resizing both publish MoveVideoWindow with the position from
        // getPlayerPosition.
        setOnWindowRepositionListener(new BaseWindow.OnWindowRepositionListener() {
            public void onWindowMove(int screenX, int screenY) {
                iRouter.getSubjectByKey(EventKey.MoveVideoWindow).onNext(getPlayerPosition());
            }

            @Override
            public void OnWindowScale(int width, int height) {
                iRouter.getSubjectByKey(EventKey.MoveVideoWindow).onNext(getPlayerPosition());
            }
        });
        // Closing is admin-only and sends the media id, the same event the back-to-seat button
        // sends.
        ivClose.setOnClickListener(v -> {
            if (!isAdmin())
                return;
            iRouter.getSubjectByKey(EventKey.CloseVideoWindow).onNext(videoWindow.getMediaId());
        });
        $.id(R.id.window_video_resume_button).view().setOnClickListener(v -> {
            // The resume button asks for every blackboard video window to be removed, passing
            // false.
            iRouter.getSubjectByKey(EventKey.RemoveAllBlackboardVideoWindow).onNext(false);
        });
        $.id(R.id.window_video_container_back_to_seat).clicked(v -> {
            if (!isAdmin())
                return;
            iRouter.getSubjectByKey(EventKey.CloseVideoWindow).onNext(videoWindow.getMediaId());
        });
        // Everything below is for seat tiles only; blackboard windows rely on the single-tap
        // listener above.
        if (isJoinBlackboard)
            return;
        GestureListener gestureListener = new GestureListener(this);
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getView().getContext(), gestureListener);
        // Returns true for every event, so the tile consumes all touches; until bindToSeat has
        // run, they are swallowed unhandled.
        getView().setOnTouchListener((v, event) -> {
            if (seatLayerWeakReference == null)
                return true;
            SeatLayer seatLayer = seatLayerWeakReference.get();
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The release ends an enlarge only if onLongPress started one, and it clears
                    // the shared flag for the next gesture.
                    if (gestureListener.isLongPress) {
                        gestureListener.isLongPress = false;
                        if (seatLayer.getDragLayer() != null)
                            seatLayer.getDragLayer().scrollEndEnlarge(endScale);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves before a long press return early, so they also never reach the gesture
                    // detector below.
                    if (!gestureListener.isLongPress)
                        return true;
                    if (seatLayer.getDragLayer() != null)
                        seatLayer.getDragLayer().scrollVideo(event.getRawX(), event.getRawY());
                    break;
            }
            // Taps and long presses are detected only while the seat layer is in board layout.
            if (seatLayer.isBoardLayout()) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        });
    }

    public VideoWindow getVideoWindow() {
        return videoWindow;
    }

    /**
     * Adopts the given VideoWindow, re-hosts its view here and marks it as no longer joined to the
     * blackboard. The back-to-seat button and placeholder are hidden for admins only, and the seat
     * name is hidden for everyone.
     */
    public void backToSeat(VideoWindow videoWindow) {
        if (videoWindow.getView() == null) {
            return;
        }
        this.videoWindow = videoWindow;
        if (videoWindow.getView().getParent() != null) {
            ((ViewGroup) videoWindow.getView().getParent()).removeAllViews();
        }
        flContainer.addView(videoWindow.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoWindow.setJoinBlackboard(false);
        if (isAdmin()) {
            $.id(R.id.window_video_container_back_to_seat).visibility(View.GONE);
            $.id(R.id.window_video_container_to_seat_placeholder).visibility(View.GONE);
        }
        $.id(R.id.window_video_container_seat_name).gone();
    }


    /**
     * 显示回到座位按钮，或占位视图及名称
     */
    public void showPlaceholder() {
        // The back-to-seat button appears only when the media belongs to the current user and that
        // user is a teacher; otherwise the placeholder and the seat name appear. iMediaModel must
        // already be set.
        if (iMediaModel.getUser().getUserId().equals(iRouter.getLiveRoom().getCurrentUser().getUserId())
                && iMediaModel.getUser().getType() == LPConstants.LPUserType.Teacher) {
            $.id(R.id.window_video_container_back_to_seat).visibility(View.VISIBLE);
        } else {
            $.id(R.id.window_video_container_to_seat_placeholder).visibility(View.VISIBLE);
            $.id(R.id.window_video_container_seat_name).visible();
        }
    }

    /**
     * Unlike setMediaModel, this also hands the model to the VideoWindow and fills the seat-name
     * text with the user's name passed through getEncodePhoneNumber.
     */
    public void initMediaModel(IMediaModel iMediaModel) {
        videoWindow.setMediaModel(iMediaModel);
        this.iMediaModel = iMediaModel;
        $.id(R.id.window_video_container_seat_name).text(context.getString(R.string.bjysc_seat_placeholder_tip, UtilsKt.getEncodePhoneNumber(iMediaModel.getUser().getName())));
    }

    public void setMediaModel(IMediaModel iMediaModel) {
        this.iMediaModel = iMediaModel;
    }

    public IMediaModel getMediaModel() {
        return iMediaModel;
    }

    /**
     * An inner class, so it reads the outer videoWindow, seatLayerWeakReference and scale fields
     * directly; isLongPress is the flag shared with the touch listener.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean isLongPress;
        WeakReference<VideoContainerWindow> containerWindowWeakReference;

        GestureListener(VideoContainerWindow videoContainerWindow) {
            isLongPress = false;
            containerWindowWeakReference = new WeakReference<>(videoContainerWindow);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The reverse of the single-tap listener: the menu opens here only when the video is
            // not joined to the blackboard, with the same 40dp/2dp offset.
            if (videoWindow != null && videoWindow.isShowMenu() && !isJoinedBlackboard())
                videoWindow.showMenu((int) e.getRawX() + UtilsKt.getDp(40), (int) e.getRawY() + UtilsKt.getDp(2));
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            Log.d(TAG, "onLongPress: start....");
            // Joined videos, students and assistants never start an enlarge.
            if (videoWindow != null && videoWindow.isJoinBlackboard())
                return;
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student
                    || iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant)
                return;
            // The flag is set before the drag-layer check, so a later release still clears it even
            // when no drag layer exists.
            isLongPress = true;
            SeatLayer seatLayer = seatLayerWeakReference.get();
            if (seatLayer.getDragLayer() != null) {
                VideoContainerWindow containerWindow = containerWindowWeakReference.get();
                seatLayer.getDragLayer().startEnlarge(startScale, containerWindow, e.getRawX(), e.getRawY());
            }
        }
    }

    public void bindToSeat(SeatLayer seatLayer) {
        seatLayerWeakReference = new WeakReference<>(seatLayer);
    }

    public boolean isJoinedBlackboard() {
        return videoWindow != null && videoWindow.isJoinBlackboard();
    }

    public void showResumeButton() {
        // The visibility is written only when it actually changes; hideResumeButton does the same.
        if ($.id(R.id.window_video_resume_button).view().getVisibility() != View.VISIBLE)
            $.id(R.id.window_video_resume_button).view().setVisibility(View.VISIBLE);
    }

    public void hideResumeButton() {
        if ($.id(R.id.window_video_resume_button).view().getVisibility() != View.GONE)
            $.id(R.id.window_video_resume_button).view().setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // The hosted video is destroyed before the base window, and then the field is cleared, so
        // isJoinedBlackboard returns false afterwards.
        if (videoWindow != null) {
            videoWindow.onDestroy();
        }
        videoWindow = null;
        super.onDestroy();
    }

    @Override
    protected LPPlayerViewUpdateModel.PlayerPosition getPlayerPosition() {
        LPPlayerViewUpdateModel.PlayerPosition playerPosition = super.getPlayerPosition();
        // The base position keeps its geometry, but its id is replaced with the media id converted
        // by FECompatUtil, and every move, scale and stick event carries that id.
        playerPosition.id = FECompatUtil.getIOSMediaIdFromMediaId(videoWindow.getMediaId());
        return playerPosition;
    }
}
