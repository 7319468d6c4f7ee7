/*
 * Shows one participant's audio and video in a class window. For the local user it drives the
 * recorder: camera preview, publishing, and attaching or detaching media after runtime permission
 * requests. For other users it plays the remote stream through the player into videoView. The
 * constructor binds views and subscribes to room-wide events, and setMediaModel installs the
 * per-user subscriptions and decides local versus remote. Placeholder, mic, signal and loading
 * indicators are recomputed from shared fields (isVideoOn, isAudioOn, remoteVideoStatus,
 * disablePullStream, videoState, audioState) whenever they change. Lifecycle callbacks pause local
 * publishing on stop and restore it on resume, and onDestroy tears everything down before dropping
 * the player and recorder.
 */
package com.baijiayun.groupclassui.window.video;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.baijiahulian.common.permission.AppPermissions;
import com.baijiahulian.common.permission.PermissionTipsView;
import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.request.target.SimpleTarget;
import com.baijiayun.glide.request.target.Target;
import com.baijiayun.glide.request.transition.Transition;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.model.VideoMenuControlModel;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.GroupItem;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.LimitedQueue;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.models.LPVideoSizeModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.livecore.viewmodels.debug.IDebugLink;
import com.baijiayun.livecore.wrapper.LPPlayer;
import com.baijiayun.livecore.wrapper.LPRecorder;
import com.baijiayun.livecore.wrapper.impl.LPCameraView;
import com.baijiayun.livecore.wrapper.impl.LPVideoView;
import com.baijiayun.livecore.wrapper.listener.LPPlayerListener;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.baijiayun.liveuibase.utils.PermissionTipBuilderFactory;
import com.baijiayun.liveuibase.widgets.dialog.AwardPopupWindow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class VideoWindow extends InteractiveBaseWindow implements Cloneable, LifecycleObserver {

    /**
     * Returns the study-room subclass when the live room reports a study room, otherwise a plain
     * VideoWindow. The constructor is protected, so callers outside the package and its subclasses
     * get windows through this factory.
     */
    public static VideoWindow newInstance(Context context, IRouter iRouter) {
        if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
            return new StudyVideoWindow(context);
        }
        return new VideoWindow(context);
    }

    /**
     * Source-retained marker annotation with no members. The REMOTE_VIDEO_* values below are plain
     * ints stored in remoteVideoStatus, and isRemoteVideoClose treats every value except the two
     * OPEN constants as closed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RemoteVideoStatus {
    }

    /**
     * 自动响应开启远端视频状态
     */
    public static final int REMOTE_VIDEO_AUTO_OPEN = 0;
    /**
     * 自动响应关闭远端视频状态
     */
    public static final int REMOTE_VIDEO_AUTO_CLOSE = 1;
    /**
     * 手动响应开启远端视频状态
     */
    public static final int REMOTE_VIDEO_HAND_OPEN = 2;
    /**
     * 手动响应关闭远端视频状态
     */
    public static final int REMOTE_VIDEO_HAND_CLOSE = 3;
    /**
     * 关闭远端音视频状态
     */
    public static final int REMOTE_VIDEO_AUDIO_CLOSE = 4;

    private final String TAG = VideoWindow.class.getCanonicalName();
    protected LPPlayer mPlayer;
    protected LPRecorder mRecorder;
    protected IMediaModel mediaModel;
    protected CompositeDisposable disposables;
    protected LPCameraView cameraView;
    protected LPVideoView videoView;
    protected ViewGroup placeHolderContainer;
    protected AppCompatImageView ivSpeak;
    protected AppCompatImageView ivSignal;
    protected AppCompatImageView ivHandsUp;
    protected AppCompatImageView ivPlaceholder;
    protected AppCompatImageView ivPlaceholderOnlyAudio;
    protected AppCompatImageView ivDrawAuth;
    protected AppCompatImageView ivPPTAuth;
    protected AppCompatImageView ivMenu;
    private View llHandsUpControl;
    private LinearLayout awardContainer;
    private ImageView awardIcon;
    private TextView awardCount;
    private ViewGroup clBottom;
    private TextView resolutionTest;
    //window是否在当前的黑板呈现
    private boolean isJoinBlackboard;
    /**
     * Set in setMediaModel by comparing the media user's id with the current user's id; it chooses
     * between the recorder path (local camera) and the player path (remote stream).
     */
    private boolean isLocalVideo;
    private boolean isOverlay = false;
    protected boolean isAudioOn = false;
    protected boolean isVideoOn = false;
    private boolean isDrawAuthOn = false;
    private boolean isPPTAuthOn = false;
    private boolean isAssistCameraOn = false;
    private boolean isScreenShareOn = false;
    private boolean isShowMenu;
    private String videoCloseBackGroundUrl;
    /**
     * Tap position relative to the window's on-screen origin, stored by showMenu so
     * getMenuPosition can add back wherever the window is now.
     */
    public int currentX, currentY;
    //保存一段时间内的数据做计算
    private LimitedQueue<Double> upLossRateQueue;
    private LimitedQueue<Double> downLinkLossRateQueue;
    /**
     * Running average of the local uplink loss rate. Remote windows compare their downlink average
     * against twice this value to decide which side shows the network warning.
     */
    private double recorderAverageUpLinkLossRate;
    /**
     * Thresholds taken from the partner config. handlerNetworkUI reads them by index 0 through 4,
     * so the list must hold at least five entries once a loss average exceeds the fourth.
     */
    private List<Integer> packetLossRateLevel;
    private LoadingListener loadingListener;
    /**
     * Delayed reattach scheduled by onResume; disposed in onDestroy.
     */
    private Disposable timer;
    /**
     * False between onStop and onResume. Media-control events from the speak queue are filtered
     * out while it is false.
     */
    private boolean isActive;
    /**
     * Last LPUserModel.videoFit applied to videoView: 0 selects Fill, any other value selects Fit.
     * A change restarts the stream in changeVideoState.
     */
    private int videoFit;
    /**
     * Remember what to reattach on resume. They are set by onStop, by publishLocalStream when the
     * app is in the background, and when screen sharing ends in the background; onResume clears
     * them after reattaching.
     */
    protected boolean isAudioOnLast, isVideoOnLast;
    /**
     * One of the REMOTE_VIDEO_* values. setRemoteVideoStatus applies it to the views, and
     * changeVideoState uses it to mute or stop the remote stream.
     */
    protected int remoteVideoStatus;
    /**
     * 设置禁看其他学生视频时，该标志为true
     */
    private boolean enablePullAudioOnly = false;
    protected LPConstants.MediaState videoState = LPConstants.MediaState.Normal;
    protected LPConstants.MediaState audioState = LPConstants.MediaState.Normal;
    /**
     * True while setGroupItem has stopped pulling this user's stream because media grouping is on
     * and the user is in another group.
     */
    private boolean disablePullStream;
    /**
     * False when setGroupItem decides the window should not be shown; observers receive the window
     * through PlayerViewHide and can read isShowWindow.
     */
    private boolean showWindow = true;
    private GroupItem groupItemModel;
    /**
     * Kept so onDestroy can cancel a pending cover-image load.
     */
    private Target<Drawable> simpleTarget;
    /**
     * Last stream quality requested for this remote user. LoadingListener.onReadyToPlay reapplies
     * it once the stream is ready.
     */
    private BJYRtcCommon.DualStreamType defaultRemoteStreamType = BJYRtcCommon.DualStreamType.VIDEO_STREAM_LOW;
    /**
     * Holds the placeholder's original layout params only while a custom cover image is shown;
     * null otherwise.
     */
    private ConstraintLayout.LayoutParams videoCloseImageOriginParams;
    private AwardPopupWindow awardPopupWindow;
    /**
     * Set by initAward when exactly one award type is enabled; a click then gives that award
     * directly instead of opening the popup.
     */
    private LPAwardConfig availableAward = null;

    protected VideoWindow(Context context) {
        super(context);
        // The player and recorder are read once from the room and set to null in onDestroy, which
        // is why later paths check them for null.
        mPlayer = iRouter.getLiveRoom().getPlayer();
        mRecorder = iRouter.getLiveRoom().getRecorder();

        // Drops any touch listener on the root; initListener installs the gesture-aware one
        // afterwards on getView().
        view.setOnTouchListener(null);
        cameraView = $.id(R.id.window_video_camera_view).view();
        cameraView.setAspectRatio(LPConstants.LPAspectRatio.Fill);
        videoView = $.id(R.id.window_video_video_view).view();
        videoView.setAspectRatio(LPConstants.LPAspectRatio.Fill);
        placeHolderContainer = $.id(R.id.window_video_placerHolder_container).view();
        ivMenu = $.id(R.id.window_video_menu).view();
        ivPlaceholder = $.id(R.id.iv_video_placeholder).view();
        ivPlaceholderOnlyAudio = $.id(R.id.iv_video_placeholder_only_audio).view();
        ivSpeak = $.id(R.id.window_video_mic).view();
        ivSignal = $.id(R.id.window_video_signal).view();
        ivHandsUp = $.id(R.id.window_video_hands_up).view();
        llHandsUpControl = $.id(R.id.window_video_hands_up_control).view();
        ivDrawAuth = $.id(R.id.window_video_draw_auth).view();
        ivPPTAuth = $.id(R.id.window_video_ppt_auth).view();
        awardContainer = $.id(R.id.window_video_awards).view();
        awardIcon = $.id(R.id.window_video_awards_icon).view();
        awardCount = $.id(R.id.window_video_awards_count).view();
        clBottom = $.id(R.id.cl_bottom).view();
        resolutionTest = $.id(R.id.tv_test_resolution).view();
        resolutionTest.setVisibility(View.GONE);//视频分辨率水印
        // No mediaModel or cover URL exists yet, so this shows the default camera-mute icon and
        // label.
        changePlaceholderState(false);
        // Both icons start at level 0 (mic off, best signal) until audio and network state arrive.
        ivSpeak.setImageLevel(0);
        ivSignal.setImageLevel(0);
        isActive = true;
        // The agree button is tinted with the theme's product colour and given 2dp corners.
        $.id(R.id.window_video_agree).view().setBackground(new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .cornerRadius(UtilsKt.getDp(2)).build());

        // Views must already be bound, because both listeners and subscriptions touch them.
        initListener();
        subscribe();
        // onStop / onResume follow the activity that shows the window.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(this);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateView(@NonNull Context context) {
        // A 1v1 room without the fixed chat panel inflates its own layout. The constructor looks
        // up the same view ids in whichever layout is inflated.
        if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE
                && !iRouter.getLiveRoom().enableFixChatPanel1v1()) {
            return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_video_one, null);
        } else {
            return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_video, null);
        }
    }

    /**
     * Restores local media after the activity returns. A 300ms timer delays the reattach, and the
     * filter re-checks mRecorder because onDestroy may have set it to null in between. Both flags
     * set reattaches audio and video together, otherwise only the remembered one. Errors are
     * swallowed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void onResume() {
        isActive = true;
        if (isLocalVideo() && mRecorder != null) {
            timer = Observable.timer(300, TimeUnit.MILLISECONDS)
                    .filter(aLong -> mRecorder != null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        if (isVideoOnLast && isAudioOnLast) {
                            attachAVideo();
                        } else if (isVideoOnLast) {
                            attachVideo();
                        } else if (isAudioOnLast) {
                            attachAudio();
                        }
                        // Cleared so that a later resume without a new stop does not attach media
                        // again.
                        isAudioOnLast = false;
                        isVideoOnLast = false;
                    }, throwable -> {
                    });
        }
    }

    /**
     * Pauses local publishing when the activity stops, first recording which tracks were attached
     * so onResume can restore them.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    protected void onStop() {
        isActive = false;
        if (isLocalVideo() && mRecorder != null) {
            // Screen sharing keeps running in the background, so nothing is stopped and the flags
            // stay untouched.
            if (mRecorder.isScreenSharing()) {
                return;
            }
            LPLogger.d(TAG, "onStop() 停止推流");
            if (mRecorder.isVideoAttached()) {
                isVideoOnLast = true;
            }
            if (mRecorder.isAudioAttached()) {
                isAudioOnLast = true;
            }
            // Publishing stops only after the attached state has been read, since stopping may
            // change what the recorder reports.
            mRecorder.stopPublishing();
        }
    }

    /**
     * Returns {0, 0} when the window has no view yet.
     */
    public int[] getWindowPosition() {
        int[] locations = new int[2];
        if (getView() != null) {
            getView().getLocationOnScreen(locations);
        }
        return locations;
    }

    /**
     * Toggles the video menu. When the menu button is already selected, an empty
     * VideoMenuControlModel is sent to close the menu; otherwise the menu opens at the raw tap
     * point.
     */
    void showMenu(int currX, int currY) {
        if (ivMenu.isSelected()) {
            iRouter.getSubjectByKey(EventKey.ShowVideoMenu).onNext(new VideoMenuControlModel());
            setMenuState(false);
        } else {
            // Example: raw x 500 with the window's left edge at 300 stores currentX 200. If the
            // window later moves to 350, getMenuPosition returns 550.
            currentX = currX - getWindowPosition()[0];
            currentY = currY - getWindowPosition()[1];

            iRouter.getSubjectByKey(EventKey.ShowVideoMenu).onNext(new VideoMenuControlModel(this, currX, currY, true));
            setMenuState(true);
        }
    }

    public boolean isGalleryLayout() {
        return iRouter.getLiveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.GALLERY;
    }

    /**
     * Same condition as isGalleryLayout; the touch listener uses it to decide whether this view
     * consumes touches.
     */
    public boolean isTouchAble() {
        return iRouter.getLiveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.GALLERY;
    }

    /**
     * 是否正在单独辅导
     */
    public boolean isSingleTutorHelping() {
        return false;
    }

    /**
     * 是否正在辅导别人
     */
    public boolean isSelfSingleTutorHelping() {
        return false;
    }


    /**
     * 是否展示辅导按钮
     */
    public boolean isShowSingleTutorMenu() {
        // True when both tutoring flags agree. With both returning false here the result is true,
        // so the menu is allowed unless a subclass overrides the flags.
        return (isSelfSingleTutorHelping() && (isSingleTutorHelping())) ||
                (!isSelfSingleTutorHelping() && (!isSingleTutorHelping()));
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initListener() {

        // onSingleTapConfirmed fires only once a double tap is ruled out. The menu opens 40dp
        // right of and 2dp below the tap, and only when isShowMenu allows it.
        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getView().getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isShowMenu()) {
                    showMenu((int) e.getRawX() + UtilsKt.getDp(40), (int) e.getRawY() + UtilsKt.getDp(2));
                }
                return super.onSingleTapConfirmed(e);
            }
        });

        // Every event goes to the detector, but the listener consumes the event only in gallery
        // layout; in other layouts the return value leaves it unconsumed.
        getView().setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return isTouchAble();
        });

        // The hands-up icon turns into agree/disagree controls, which call controlHansUp for this
        // window's user.
        $.id(R.id.window_video_hands_up).clicked(v -> {
            llHandsUpControl.setVisibility(View.VISIBLE);
            ivHandsUp.setVisibility(View.GONE);
        }).id(R.id.window_video_agree).clicked(v -> controlHansUp(getUserId(), true)).id(R.id.window_video_disagree)
                .clicked(v -> controlHansUp(getUserId(), false)).id(R.id.window_video_mic).clicked(v -> {
            // Students cannot toggle the mic from a video window.
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                return;
            }
            if (isLocalVideo()) {

                // Local window: detaches audio only when it is both flagged on and really
                // attached; any other combination attaches it.
                if (isAudioOn() && mRecorder.isAudioAttached()) {
                    iRouter.getLiveRoom().getRecorder().detachAudio();
                } else {
                    iRouter.getLiveRoom().getRecorder().attachAudio();
                }
            } else {
                // An assistant cannot change a teacher's media.
                if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
                    if (getUserModel().getType() == LPConstants.LPUserType.Teacher) {
                        return;
                    }
                }
                // Asks the speak queue to keep the remote user's video state and flip their audio.
                iRouter.getLiveRoom().getSpeakQueueVM().controlRemoteUser(getUserId(), isVideoOn(), !isAudioOn());
            }

        });
    }

    /**
     * Room-wide subscriptions, all collected in disposables. The loss-rate queues are created here
     * with packetLossDuration as their limit.
     */
    protected void subscribe() {
        packetLossRateLevel = iRouter.getLiveRoom().getPartnerConfig().packetLossRate.packetLossRateLevel;
        int packetLossDuration = iRouter.getLiveRoom().getPartnerConfig().packetLossDuration;
        upLossRateQueue = new LimitedQueue<>(packetLossDuration);
        downLinkLossRateQueue = new LimitedQueue<>(packetLossDuration);
        disposables = new CompositeDisposable();
        // When class starts and this window is in audio-only mode, the remote video stays
        // auto-closed.
        disposables.add(iRouter.getLiveRoom().getObservableOfClassStart().filter(integer -> enablePullAudioOnly).subscribe(integer -> remoteVideoStatus = REMOTE_VIDEO_AUTO_CLOSE));
        disposables.add(iRouter.getLiveRoom().getSpeakQueueVM().getObservableOfSpeakResponse().observeOn(AndroidSchedulers.mainThread()).subscribe(iMediaControlModel -> {
            // Reads mediaModel, so setMediaModel must run before any speak response arrives. Only
            // responses for this window's user reset its hands-up UI.
            if (!mediaModel.getUser().getUserId().equals(iMediaControlModel.getUser().getUserId())) {
                return;
            }
            showHandsUpIcon(false);
            showHandsUpControl(false);
            // NONE maps to mic level 1 if audio is on; changeMicLevel leaves the icon alone when
            // audio is off.
            changeMicLevel(LPConstants.VolumeLevel.NONE);
        }));

        // Debug toggle that attaches or detaches the local camera directly, bypassing the
        // permission request.
        disposables.add(((IDebugLink) mRecorder).getObservableDebugStateUI().observeOn(AndroidSchedulers.mainThread()).subscribe(showLocalVideo -> {
            if (showLocalVideo) {
                mRecorder.attachVideo();
            } else {
                mRecorder.detachVideo();
            }
        }));

        // AttachVideo and AttachAudio events are handled only by the local user's window.
        disposables.add(iRouter.getPublishSubjectByKey(EventCode.AttachVideo).ofType(Boolean.class).filter(o -> isLocalVideo).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            if (aBoolean) {
                attachVideo();
            } else {
                detachVideo();
            }
        }));
        disposables.add(iRouter.getPublishSubjectByKey(EventCode.AttachAudio).ofType(Boolean.class).filter(o -> isLocalVideo).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            // If canAttachAudio says no, a request to turn audio on detaches it instead.
            if (aBoolean && canAttachAudio()) {
                attachAudio();
            } else {
                detachAudio();
            }
        }));
        // Media-control commands for the local user, ignored while the activity is stopped. Each
        // track changes only when the command differs from the recorder's current state, so
        // repeated commands do nothing. While screen sharing, "video off" ends the capture rather
        // than detaching the camera.
        disposables.add(iRouter.getLiveRoom().getSpeakQueueVM().getObservableOfMediaControl().filter(iMediaControlModel -> isLocalVideo && isActive).observeOn(AndroidSchedulers.mainThread()).subscribe(iMediaControlModel -> {
            if (iMediaControlModel.isVideoOn() && !mRecorder.isVideoAttached()) {
                attachVideo();
            } else if (!iMediaControlModel.isVideoOn() && mRecorder.isVideoAttached()) {
                if (mRecorder.isScreenSharing()) {
                    mRecorder.stopScreenCapture();
                } else {
                    detachVideo();
                }
            }

            if (iMediaControlModel.isAudioOn() && !mRecorder.isAudioAttached()) {
                attachAudio();
            } else if (!iMediaControlModel.isAudioOn() && mRecorder.isAudioAttached()) {
                detachAudio();
            }
        }));
        // Screen share start moves this window onto the blackboard at maximum size; stop closes
        // the window identified by its media id.
        disposables.add(iRouter.getSubjectByKey(EventKey.ScreenShare).ofType(Boolean.class).filter(aBoolean -> isLocalVideo).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
            if (aBoolean) {
                iRouter.getSubjectByKey(EventKey.VideoWindowToBlackboardAndMax).onNext(this);
            } else {
                iRouter.getSubjectByKey(EventKey.CloseVideoWindow).onNext(getMediaId());
            }

            // If sharing ends while the app is in the background, publishing is stopped and
            // isVideoOnLast is forced true so the camera comes back on resume. The media state is
            // then re-sent.
            if (!aBoolean && !UtilsKt.isAppForeground(context)) {
                onStop();
                isVideoOnLast = true;
                iRouter.getLiveRoom().getOnlineUserVM().updateMediaState();
            }
        }));
    }

    /**
     * Requests camera and microphone permission, plus Bluetooth connect when the helper says the
     * RTC type needs it. On grant it shows the camera preview, publishes and attaches both tracks;
     * on denial it shows a dialog. The online media state is updated in both cases.
     */
    public void attachAVideo() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        };


        if (BaseUtilsKt.shouldRequestBluetoothConnectPermission(context, iRouter.getLiveRoom().getRoomInfo().webRTCType)){
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    "android.permission.BLUETOOTH_CONNECT"
            };
        }
        PermissionTipsView permissionTipsView = PermissionTipBuilderFactory.createPermissionTipsView(context, Manifest.permission.CAMERA);
        // The cast requires the window's context to be an Activity. The request is held in
        // disposables so it is dropped on destroy.
        disposables.add(AppPermissions.newPermissions((Activity) context).request(permissionTipsView, permissions).subscribe(aBoolean -> {
            if (aBoolean) {
                // The preview surface is set before publish so the camera has a target when video
                // attaches.
                if (cameraView != null) {
                    cameraView.setVisibility(View.VISIBLE);
                    mRecorder.setPreview(cameraView);
                }
                mRecorder.publish();
                mRecorder.attachAVideo();
                isVideoOn = true;
                isAudioOn = true;
            } else {
                String tip = context.getResources().getString(R.string.live_no_media_permission);
                showPermissionNotGrantedDialog(tip);
            }
            iRouter.getLiveRoom().getOnlineUserVM().updateMediaState();
        }));
    }

    public void attachVideo() {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
        };
        if (BaseUtilsKt.shouldRequestBluetoothConnectPermission(context, iRouter.getLiveRoom().getRoomInfo().webRTCType)){
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    "android.permission.BLUETOOTH_CONNECT"
            };
        }
        PermissionTipsView permissionTipsView = PermissionTipBuilderFactory.createPermissionTipsView(context, Manifest.permission.CAMERA);
        // Same flow as attachAVideo with camera only; the denial tip is entry 1 of the
        // live_no_permission string array.
        disposables.add(AppPermissions.newPermissions((Activity) context).request(permissionTipsView, permissions).subscribe(aBoolean -> {
            if (aBoolean) {
                if (cameraView != null) {
                    cameraView.setVisibility(View.VISIBLE);
                    mRecorder.setPreview(cameraView);
                }
                mRecorder.publish();
                mRecorder.attachVideo();
                isVideoOn = true;
            } else {
                String tip = context.getResources().getStringArray(R.array.live_no_permission)[1];
                showPermissionNotGrantedDialog(tip);
            }
            iRouter.getLiveRoom().getOnlineUserVM().updateMediaState();
        }));
    }

    /**
     * Publishing stops only when no audio remains. If the mic is still attached, the stream keeps
     * publishing audio alone.
     */
    public void detachVideo() {
        mRecorder.detachVideo();
        if (!mRecorder.isAudioAttached()) {
            mRecorder.stopPublishing();
        }
    }

    public void attachAudio() {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
        };

        if (BaseUtilsKt.shouldRequestBluetoothConnectPermission(context, iRouter.getLiveRoom().getRoomInfo().webRTCType)) {
            permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    "android.permission.BLUETOOTH_CONNECT"
            };
        }
        PermissionTipsView permissionTipsView = PermissionTipBuilderFactory.createPermissionTipsView(context, Manifest.permission.RECORD_AUDIO);
        // Same flow for the microphone alone; no camera preview is touched.
        disposables.add(AppPermissions.newPermissions((Activity) context).request(permissionTipsView, permissions).subscribe(aBoolean -> {
            if (aBoolean) {
                mRecorder.publish();
                mRecorder.attachAudio();
                isAudioOn = true;
            } else {
                String tip = context.getResources().getString(R.string.live_no_media_permission);
                showPermissionNotGrantedDialog(tip);
            }
            iRouter.getLiveRoom().getOnlineUserVM().updateMediaState();
        }));
    }

    /**
     * Mirror of detachVideo: publishing continues while the camera is still attached.
     */
    public void detachAudio() {
        mRecorder.detachAudio();
        if (!mRecorder.isVideoAttached()) {
            mRecorder.stopPublishing();
        }
    }

    /**
     * Drops both tracks and always stops publishing.
     */
    public void detachAVideo() {
        mRecorder.detachAVideo();
        mRecorder.stopPublishing();
    }

    /**
     * Hook consulted before attaching audio from an AttachAudio event; always true here.
     */
    protected boolean canAttachAudio() {
        return true;
    }

    /**
     * Copies the group id onto the user when a group item is known, and takes the media states
     * from the user model. A null state leaves the previous value in place.
     */
    private void initMediaState(IMediaModel mediaModel) {
        IUserModel iUserModel = mediaModel.getUser();
        if (iUserModel instanceof LPUserModel) {
            LPUserModel lpUserModel = (LPUserModel) iUserModel;
            if (groupItemModel != null) {
                lpUserModel.groupId = groupItemModel.id;
            }
            if (lpUserModel.audioState != null) {
                audioState = lpUserModel.audioState;
            }

            if (lpUserModel.videoState != null) {
                videoState = lpUserModel.videoState;
            }
        }
    }


    /**
     * Binds this window to a media source and installs per-user subscriptions. Each call adds new
     * subscriptions to disposables, and most later methods read mediaModel, so this must run
     * before them.
     */
    public void setMediaModel(final IMediaModel mediaModel) {
        this.mediaModel = mediaModel;
        initMediaState(mediaModel);
        ivPlaceholderOnlyAudio.setImageResource(isAudioOn ? R.drawable.ic_only_audio_normal : R.drawable.ic_only_audio_none);
        IUserModel iUserModel = mediaModel.getUser();
        if (iUserModel instanceof LPUserModel) {
            videoCloseBackGroundUrl = ((LPUserModel) iUserModel).cameraCover;
        }
        // The displayed name passes through getEncodePhoneNumber.
        setName(UtilsKt.getEncodePhoneNumber(mediaModel.getUser().getName()));
        isLocalVideo = iUserModel.getUserId().equals(iRouter.getLiveRoom().getCurrentUser().getUserId());
        if (!isLocalVideo) {
            // Remote windows take their on/off flags from the media model; the local window
            // follows the recorder observables below instead.
            setAudioOn(mediaModel.isAudioOn());
            setVideoOn(mediaModel.isVideoOn());

            if (isGalleryLayout()) {
                setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH);
            }
            // admin can give award to students only
            if (BaseUtilsKt.isAdmin(iRouter.getLiveRoom()) && iUserModel.getType() == LPConstants.LPUserType.Student) {
                setAwardTvVisibility(View.VISIBLE);
            }
        } else {
            // The local window renders through cameraView, so videoView is hidden whenever the
            // camera state changes.
            disposables.add(iRouter.getLiveRoom().getRecorder().getObservableOfCameraOn().filter(aBoolean -> iRouter.getLiveRoom() != null).observeOn(AndroidSchedulers.mainThread()).subscribe(videoOn -> {
                setVideoOn(videoOn);
                if (videoView.getVisibility() == View.VISIBLE) {
                    videoView.setVisibility(View.GONE);
                }
                changePlaceHolder();
            }));
            disposables.add(iRouter.getLiveRoom().getRecorder().getObservableOfMicOn().observeOn(AndroidSchedulers.mainThread()).subscribe(this::setAudioOn));
        }
        // Updates for this window's user, never the current user's own, refresh the media states
        // and the cover URL. Passing true when the placeholder is hidden forces the default icon
        // rather than loading the cover.
        disposables.add(iRouter.getLiveRoom().getOnlineUserVM().getObservableOfUserUpdate().observeOn(AndroidSchedulers.mainThread()).filter(lpUserModel -> TextUtils.equals(lpUserModel.userId, mediaModel.getUser().getUserId()) && !TextUtils.equals(lpUserModel.userId, iRouter.getLiveRoom().getCurrentUser().getUserId())).subscribe(lpUserModel -> {
            if (lpUserModel.audioState != null) {
                audioState = lpUserModel.audioState;
            }

            if (lpUserModel.videoState != null) {
                videoState = lpUserModel.videoState;
            }
            videoCloseBackGroundUrl = lpUserModel.cameraCover;
            changePlaceholderState(ivPlaceholder.getVisibility() != View.VISIBLE);
        }));
        Disposable upPacketLossRateDisposable = null;
        Disposable disposableOfDownLinkLossRate = null;
        Disposable disposableOfLocalWindow = null;
        upPacketLossRateDisposable = iRouter.getLiveRoom().getRecorder().getObservableOfUpPacketLossRate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(localStreamStats -> {
                    // Video loss is used while video is on, audio loss otherwise, and the queue's
                    // average becomes recorderAverageUpLinkLossRate.
                    double lossRate = isVideoOn() ? localStreamStats.videoPacketsLostRateSent : localStreamStats.audioPacketsLostRateSent;
                    upLossRateQueue.add(lossRate);
                    double average = upLossRateQueue.getAverage();
                    recorderAverageUpLinkLossRate = average;
                });

        // Downlink stats are handled only by remote windows and only for their own uid.
        disposableOfDownLinkLossRate = iRouter.getLiveRoom().getPlayer().getObservableOfDownLinkLossRate()
                .filter(stringMap -> !isLocalVideo)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(stats -> {
                    if (getUserId().equals(stats.uid)) {
                        downLinkLossRateQueue.add(isVideoOn() ? stats.receivedVideoLostRate : stats.receivedAudioLossRate);
                        double average = downLinkLossRateQueue.getAverage();
                        // The presenter's window always shows its own loss level.
                        if (getUserModel().equals(iRouter.getLiveRoom().getPresenterUser())) {
                            handlerNetworkUI(average, false);
                        } else {
                            // Example: local uplink average 3 gives a bar of 6. A remote average
                            // of 7 is shown on the remote window, while 5 is treated as the local
                            // side's problem and broadcast on NetWorkLossRateNotify.
                            if (average > 2 * recorderAverageUpLinkLossRate) {
                                handlerNetworkUI(average, false);
                            } else {
                                iRouter.getSubjectByKey(EventKey.NetWorkLossRateNotify).onNext(average);
                            }
                        }
                    }
                });
        // The local window shows loss averages that remote windows forwarded.
        disposableOfLocalWindow = iRouter.getSubjectByKey(EventKey.NetWorkLossRateNotify)
                .ofType(Double.class)
                .filter(aDouble -> isLocalVideo)
                .subscribe(aDouble -> handlerNetworkUI(aDouble, false));

        // Board layout pulls the low-quality stream and other layouts the high one.
        // setJoinBlackboard then re-evaluates the automatic open or close.
        disposables.add(iRouter.getLiveRoom().getObservableOfRoomLayoutSwitch().observeOn(AndroidSchedulers.mainThread()).subscribe(layoutMode -> {
            if (layoutMode == LPConstants.RoomLayoutMode.BOARD) {
                setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_LOW);
            } else {
                setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH);
            }
            setJoinBlackboard(isJoinBlackboard);
        }));

        // Study-room mode changes choose stream quality the same way.
        disposables.add(iRouter.getSubjectByKey(EventKey.StudyRoomSwitch).ofType(LPConstants.StudyRoomMode.class).subscribe(studyRoomMode -> {
            if (studyRoomMode.isGalleryLayout()) {
                setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH);
            } else {
                setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_LOW);
            }
        }));

        // Anyone who is neither teacher nor assistant counts as a student here.
        boolean isStudent = mediaModel.getUser().getType() != LPConstants.LPUserType.Teacher && mediaModel.getUser().getType() != LPConstants.LPUserType.Assistant;

        // Audio-only pulling applies only to remote student windows viewed by a non-admin.
        if (!isLocalVideo && isStudent && !BaseUtilsKt.isAdmin(iRouter.getLiveRoom())) {
            disposables.add(iRouter.getLiveRoom().getObservableOfDisableOtherStudentVideo().observeOn(AndroidSchedulers.mainThread()).subscribe(model -> {
                // Audio-only mode is on if the room disables other students' video or the local
                // HideOtherStudentVideo switch is set.
                boolean tmpEnablePullAudioOnly = initEnablePullAudioOnly(
                        model.isDisable() || iRouter.getSubjectValueByKey(EventKey.HideOtherStudentVideo, Boolean.class, false));
                // An unchanged value leaves the stream alone.
                if (tmpEnablePullAudioOnly == enablePullAudioOnly) {
                    return;
                }

                enablePullAudioOnly = tmpEnablePullAudioOnly;
                if (enablePullAudioOnly) {
                    // A window on the blackboard keeps its current status when audio-only turns
                    // on; setJoinBlackboard decides it later.
                    if (!isJoinBlackboard) {
                        remoteVideoStatus = REMOTE_VIDEO_AUTO_CLOSE;
                    }
                } else {
                    remoteVideoStatus = REMOTE_VIDEO_AUTO_OPEN;
                }
                // While group rules have stopped pulling, the stream is not restarted.
                if (!disablePullStream) {
                    changeVideoState(this.mediaModel, true);
                    setVideoOn(isVideoOn());
                    setAudioOn(isAudioOn());
                }
            }));

            // The local hide switch applies only while the room-level disable is off; otherwise
            // the room setting wins.
            disposables.add(iRouter.getSubjectByKey(EventKey.HideOtherStudentVideo).ofType(Boolean.class).filter(aBoolean -> !iRouter.getLiveRoom().getDisableOtherStudentVideoData().isDisable()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
                enablePullAudioOnly = initEnablePullAudioOnly(aBoolean);
                if (enablePullAudioOnly) {
                    if (!isJoinBlackboard) {
                        remoteVideoStatus = REMOTE_VIDEO_AUTO_CLOSE;
                    }
                } else {
                    remoteVideoStatus = REMOTE_VIDEO_AUTO_OPEN;
                }
                if (!disablePullStream) {
                    changeVideoState(this.mediaModel, true);
                    setVideoOn(isVideoOn());
                    setAudioOn(isAudioOn());
                }
            }));

            // 初次是否禁看其他学生视频
            enablePullAudioOnly = initEnablePullAudioOnly(iRouter.getLiveRoom().getDisableOtherStudentVideoData().isDisable());
            // Same status choice as the handlers above, applied to the initial state.
            if (enablePullAudioOnly) {
                if (!isJoinBlackboard) {
                    remoteVideoStatus = REMOTE_VIDEO_AUTO_CLOSE;
                }
            } else {
                remoteVideoStatus = REMOTE_VIDEO_AUTO_OPEN;
            }

            // Applies the automatic open or close now that enablePullAudioOnly is known.
            setJoinBlackboard(isJoinBlackboard);
        }
        disposables.add(upPacketLossRateDisposable);
        disposables.add(disposableOfDownLinkLossRate);
        disposables.add(disposableOfLocalWindow);


        // 1v1 rooms always request the high-quality stream, overriding choices made above.
        if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            setRemoteVideoStreamType(BJYRtcCommon.DualStreamType.VIDEO_STREAM_HIGH);
        }
    }

    /**
     * Maps a loss average onto tips text and signal level. Example with levels [5,10,20,30,40]: 3
     * clears the tip at level 0, 8 gives tip 1 at level 1, 15 gives tip 2 at level 1, 25 or 35
     * gives tip 3 at level 2, and 50 takes the last branch.
     */
    private void handlerNetworkUI(double average, boolean enableStrongTips) {
        if (average <= packetLossRateLevel.get(0)) {
            $.id(R.id.window_video_network_tips).text("");
            ivSignal.setImageLevel(0);
        } else if (average <= packetLossRateLevel.get(1)) {
            $.id(R.id.window_video_network_tips).text(getView().getContext().getString(R.string.bjysc_network_tips_level_1)).textColor(R.color.bjysc_low_network_tips_middle);
            ivSignal.setImageLevel(1);
        } else if (average <= packetLossRateLevel.get(2)) {
            $.id(R.id.window_video_network_tips).text(getView().getContext().getString(R.string.bjysc_network_tips_level_2)).textColor(R.color.bjysc_low_network_tips_middle);
            ivSignal.setImageLevel(1);
        } else if (average <= packetLossRateLevel.get(3) || average <= packetLossRateLevel.get(4)) {
            $.id(R.id.window_video_network_tips).text(getView().getContext().getString(R.string.bjysc_network_tips_level_3)).textColor(R.color.bjysc_low_network_tips_terrible);
            ivSignal.setImageLevel(2);
        } else {
            // With strong tips the message goes to a dialog instead; otherwise it shows the same
            // level-3 text as above.
            if (enableStrongTips) {
                iRouter.getSubjectByKey(EventKey.NetworkTipsDialog).onNext(getView().getContext().getString(R.string.bjysc_network_tips_level_5));
            } else {
                $.id(R.id.window_video_network_tips).text(getView().getContext().getString(R.string.bjysc_network_tips_level_3)).textColor(R.color.bjysc_low_network_tips_terrible);
                ivSignal.setImageLevel(2);
            }
        }
    }

    /**
     * Requires mediaModel to be set.
     */
    public IUserModel getUserModel() {
        return mediaModel.getUser();
    }

    public void publishLocalStream() {
        publishLocalStream(false);
    }

    /**
     * Starts local publishing according to template and role. Teachers and 1v1 non-assistants
     * attach audio and video; students attach both only when class has started with default mic
     * on, or when forced. In the background, the flags are set instead so onResume attaches later.
     */
    public void publishLocalStream(boolean forceAudioOn) {
        // The local window shows cameraView, so the remote view is hidden.
        videoView.setVisibility(View.GONE);
        if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            if (getUserModel().getType() == LPConstants.LPUserType.Assistant) {
                // A 1v1 assistant publishes only if the teacher may go off stage; nothing is
                // deferred in the background for this role.
                if (iRouter.getLiveRoom().getOnlineUserVM().enable1v1TeacherOffStage()) {
                    attachAVideo();
                }
            } else {
                if (isAppForeground()) {
                    attachAVideo();
                } else {
                    isVideoOnLast = true;
                    isAudioOnLast = true;
                }
            }
        } else {
            if (getUserModel().getType() == LPConstants.LPUserType.Teacher) {
                if (isAppForeground()) {
                    attachAVideo();
                } else {
                    isAudioOnLast = true;
                    isVideoOnLast = true;
                }
            } else {
                if (isAppForeground()) {
                    //已上课且配置学生默认开麦（或强制开麦）时打开音视频，否则仅打开视频
                    if (iRouter.getLiveRoom().isClassStarted() && iRouter.getLiveRoom().getPartnerConfig().liveStudentDefaultAudioOn == 1 || forceAudioOn) {
                        attachAVideo();
                    } else {
                        attachVideo();
                    }
                } else {
                    // In the background, video is always deferred. Audio is deferred only under
                    // the class-started and default-mic rule; forceAudioOn is not consulted here.
                    isVideoOnLast = true;
                    //已上课且配置学生默认开麦时，回到前台后同时打开麦克风
                    isAudioOnLast = iRouter.getLiveRoom().isClassStarted() && iRouter.getLiveRoom().getPartnerConfig().liveStudentDefaultAudioOn == 1;
                }
            }
        }
    }

    protected boolean isAppForeground() {
        return UtilsKt.isAppForeground(view.getContext());
    }

    public void changeVideoState(IMediaModel mediaModel) {
        changeVideoState(mediaModel, false);
    }

    /**
     * Re-syncs remote playback with a media model. It updates states and aspect ratio, applies
     * remoteVideoStatus to the views, then plays video, audio only, or nothing, and finally mutes
     * or stops according to the closed status. Passing true unmutes video that audio-only mode had
     * muted.
     */
    private void changeVideoState(IMediaModel mediaModel, boolean enablePullOnlyAudioChange) {
        this.mediaModel = mediaModel;
        initMediaState(mediaModel);

        if (mediaModel.getUser() instanceof LPUserModel) {
            videoCloseBackGroundUrl = ((LPUserModel) mediaModel.getUser()).cameraCover;
            // A videoFit change switches Fill (0) or Fit (other) and stops the stream; the code
            // below restarts it with the new ratio.
            int tmpVideoFit = ((LPUserModel) mediaModel.getUser()).videoFit;
            if (videoFit != tmpVideoFit) {
                if (tmpVideoFit == 0) {
                    videoView.setAspectRatio(LPConstants.LPAspectRatio.Fill);
                } else {
                    videoView.setAspectRatio(LPConstants.LPAspectRatio.Fit);
                }
                stopStreaming(mediaModel.getMediaId());
                videoFit = tmpVideoFit;
            }
        }

        setRemoteVideoStatus(remoteVideoStatus);
        // When audio and video are both closed by group rules, nothing is played.
        if (isRemoteAVideoClose()) {
            return;
        }
        final IUserModel replacedUser = iRouter.getLiveRoom().getSpeakQueueVM().getReplacedUser();
        boolean isInServiceMode = false;
        // In service mode, the user acting as the camera for the replaced user always gets the
        // video stream, even if the model reports video off. Reading the replaced user's id
        // assumes one exists whenever hasAsCameraUser is true.
        if (iRouter.getLiveRoom().getSpeakQueueVM().hasAsCameraUser()) {
            isInServiceMode = getMediaId().equals(replacedUser.getUserId());
        }
        if (!isInServiceMode && !mediaModel.isVideoOn()) {
            // Video off with audio on switches to an audio-only stream.
            if (mediaModel.isAudioOn()) {
                //由video变成audio处理
                stopStreaming(getMediaId());
                streamAudio(getMediaId());
            }
        } else {
            stopStreaming(getMediaId());
            streamVideo(getMediaId());
        }
        if (mediaModel.isVideoOn()) {
            // With video on but closed locally, the stream stops when there is no audio; otherwise
            // only the video track is muted.
            if (isRemoteVideoClose()) {
                if (!mediaModel.isAudioOn()) {
                    stopStreaming(getMediaId());
                } else {
                    mPlayer.muteRemoteVideo(getMediaId(), true);
                }
            } else {
                // When the change comes from audio-only mode, video is unmuted. Otherwise audio is
                // muted or unmuted to match the model.
                if (enablePullOnlyAudioChange) {
                    mPlayer.muteRemoteVideo(getMediaId(), false);
                } else {
                    mPlayer.muteRemoteAudio(getMediaId(), !mediaModel.isAudioOn());
                }
            }
        } else {
            // Neither track on stops the stream.
            if (!mediaModel.isAudioOn()) {
                stopStreaming(getMediaId());
            }
        }
    }

    private boolean initEnablePullAudioOnly(boolean disableOtherStudentVideo) {
        // True only for a remote student window with a model set when the disable flag is on;
        // false for a null router or model.
        return iRouter != null && mediaModel != null && disableOtherStudentVideo && mediaModel.getUser().getType() == LPConstants.LPUserType.Student && !isLocalVideo;
    }

    public boolean getEnablePullAudioOnly() {
        return enablePullAudioOnly;
    }

    public void setName(String name) {
        $.id(R.id.window_video_name).text(name);
    }

    public boolean isJoinBlackboard() {
        return isJoinBlackboard;
    }

    /**
     * Stores the blackboard flag and, in audio-only mode with video on, reopens or closes the
     * remote video automatically.
     */
    public void setJoinBlackboard(boolean joinBlackboard) {
        isJoinBlackboard = joinBlackboard;
        // 禁看其他学生视频时，按是否在黑板或画廊布局自动控制远端视频
        if (!enablePullAudioOnly || !isVideoOn || videoView == null) {
            return;
        }
        // Posted to videoView's queue so the status is computed on the UI thread after pending
        // layout. The status opens on the blackboard or in gallery layout and closes elsewhere.
        videoView.post(() -> {
            remoteVideoStatus = (isJoinBlackboard || isGalleryLayout() ? REMOTE_VIDEO_AUTO_OPEN : REMOTE_VIDEO_AUTO_CLOSE);
            changeVideoState(mediaModel);
        });
    }

    /**
     * Ignored once destroyed. The local user's window layers cameraView, others layer videoView.
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (isDestroyed()) {
            return;
        }
        isOverlay = isMediaOverlay;
        if (getUserModel().getUserId().equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
            cameraView.setZOrderMediaOverlay(isMediaOverlay);
        } else {
            videoView.setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    /**
     * Shows the loading bars; LoadingListener hides them when the player reports the stream ready.
     */
    protected void streamVideo(String mediaId) {
        showLoading();
        if (mPlayer != null) {
            mPlayer.playVideo(mediaId, videoView);
        }
    }

    protected void streamAudio(String mediaId) {
        if (mPlayer != null) {
            mPlayer.playAudio(mediaId);
        }
    }

    /**
     * Hides loading first, so a stop always clears the indicator even when there is no player.
     */
    protected void stopStreaming(String mediaId) {
        hideLoading();
        if (mPlayer != null) {
            mPlayer.playAVClose(mediaId);
        }
    }

    /**
     * Local windows stop publishing and remote windows stop playback.
     */
    public void closeAV() {
        if (isLocalVideo()) {
            if (mRecorder != null) {
                mRecorder.stopPublishing();
            }
        } else {
            stopStreaming(getMediaId());
        }
    }

    /**
     * Maps volume to icon levels 1 to 4; level 0 stays reserved for mic off, which setAudioOn
     * sets. Nothing changes while audio is off.
     */
    private void changeMicLevel(LPConstants.VolumeLevel volumeLevel) {
        if (!isAudioOn()) {
            return;
        }
        int level = 0;
        switch (volumeLevel) {
            case NONE:
                level = 1;
                break;
            case LOW:
                level = 2;
                break;
            case MIDDLE:
                level = 3;
                break;
            case HIGH:
                level = 4;
                break;
        }
        ivSpeak.setImageLevel(level);
    }

    /**
     * Answers the speak application and collapses the agree/disagree controls.
     */
    private void controlHansUp(String uid, boolean isAgreed) {
        if (isAgreed) {
            iRouter.getLiveRoom().getSpeakQueueVM().agreeSpeakApply(uid);
        } else {
            iRouter.getLiveRoom().getSpeakQueueVM().disagreeSpeakApply(uid);
        }
        llHandsUpControl.setVisibility(View.GONE);
    }

    /**
     * Group colour applies only to main-camera windows, or before a model is set. Color.parseColor
     * throws on an unparseable string.
     */
    public void setGroupColor(String color) {
        if (mediaModel != null && mediaModel.getMediaSourceType() != LPConstants.MediaSourceType.MainCamera) {
            return;
        }
        View view = $.id(R.id.window_video_view_group).view();
        view.setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.parseColor(color));
    }

    public boolean disablePullStream() {
        return disablePullStream;
    }

    public boolean isShowWindow() {
        return showWindow;
    }

    /**
     * Records the user's group and decides whether this remote window may pull the stream. With
     * media grouping on and the user in another group, pulling stops and a group label is shown;
     * otherwise a previous stop is undone. Local windows only record the group id. Requires
     * mediaModel.
     */
    public void setGroupItem(GroupItem groupItemModel) {
        this.groupItemModel = groupItemModel;
        IUserModel userModel = mediaModel.getUser();
        if (userModel instanceof LPUserModel) {
            ((LPUserModel) userModel).groupId = groupItemModel.id;
        }

        if (isLocalVideo()) {
            return;
        }
        boolean mediaGroup = iRouter.getLiveRoom().getOnlineUserVM().isMediaGroup();
        boolean notSelfGroup = iRouter.getLiveRoom().getCurrentUser().getGroup() != groupItemModel.id;
        boolean isGroup = mediaGroup && notSelfGroup;
        if (isGroup) {
            // In another group, an external camera is hidden. Sources that are neither main nor
            // external camera stay visible and skip the rest.
            if (getMediaSourceType() == LPConstants.MediaSourceType.ExtCamera) {
                showWindow = false;
            } else if (getMediaSourceType() != LPConstants.MediaSourceType.MainCamera) {
                showWindow = true;
                return;
            }
        }
        if (isGroup) {
            disablePullStream = true;
            // REMOTE_VIDEO_AUDIO_CLOSE makes changeVideoState skip playback entirely.
            remoteVideoStatus = REMOTE_VIDEO_AUDIO_CLOSE;
            stopStreaming(getMediaId());
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
            placeHolderContainer.setVisibility(View.VISIBLE);
            ivPlaceholderOnlyAudio.setVisibility(View.GONE);
            ivPlaceholder.setVisibility(View.GONE);
            // The mic icon falls back to its on/off level, since volume updates no longer arrive.
            ivSpeak.setImageLevel(isAudioOn ? 1 : 0);

            // Group id 0 gets the not-grouped label, any other id the group's name.
            if (groupItemModel.id == 0) {
                $.id(R.id.tv_video_group).text(getString(R.string.bjy_group_not_group));
            } else {
                $.id(R.id.tv_video_group).text(groupItemModel.name);
            }
            $.id(R.id.tv_video_group).visibility(View.VISIBLE);
            // Students never see windows of other groups.
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                showWindow = false;
            }

            // PlayerViewHide carries the window; the same event is sent again below when it
            // becomes visible, and receivers can read isShowWindow.
            if (!showWindow) {
                iRouter.getSubjectByKey(EventKey.PlayerViewHide).onNext(this);
            }
        } else {
            // Nothing to undo unless pulling was stopped earlier.
            if (!disablePullStream) {
                return;
            }
            disablePullStream = false;
            // Same status rule as the audio-only handlers in setMediaModel.
            if (enablePullAudioOnly) {
                if (!isJoinBlackboard) {
                    remoteVideoStatus = REMOTE_VIDEO_AUTO_CLOSE;
                }
            } else {
                remoteVideoStatus = REMOTE_VIDEO_AUTO_OPEN;
            }

            if (videoView != null) {
                videoView.setVisibility(View.VISIBLE);
            }
            changeVideoState(mediaModel);
            setVideoOn(isVideoOn());
            setAudioOn(isAudioOn());
            $.id(R.id.tv_video_group).visibility(View.GONE);

            if (!showWindow) {
                showWindow = true;
                iRouter.getSubjectByKey(EventKey.PlayerViewHide).onNext(this);
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    protected void changePlaceholderState(boolean checked) {
        if (checked || TextUtils.isEmpty(videoCloseBackGroundUrl)) {
            setPlaceholderResource(false, view.getContext().getResources().getDrawable(R.drawable.base_ic_video_camera_mute));
            $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_camera_mute);
        } else {
            simpleTarget = Glide.with(context).load(videoCloseBackGroundUrl).into(new SimpleTarget<Drawable>() {

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    setPlaceholderResource(true, resource);
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    setPlaceholderResource(false, view.getContext().getResources().getDrawable(R.drawable.base_ic_video_camera_mute));
                    $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_camera_mute);
                    super.onLoadFailed(errorDrawable);
                }
            });
        }
        if (mediaModel != null) {
            if (videoState != LPConstants.MediaState.Normal) {
                // Unavailable shows the error icon, Backstage the backstage icon, and any other
                // non-normal state the occupied icon.
                if (videoState == LPConstants.MediaState.Unavailable) {
                    setPlaceholderResource(false, view.getContext().getResources().getDrawable(R.drawable.base_ic_video_camera_error));
                    $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_canot_use);
                } else if (videoState == LPConstants.MediaState.Backstage) {
                    setPlaceholderResource(false, view.getContext().getResources().getDrawable(R.drawable.base_ic_video_backstage));
                    $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_backstage);
                    // For Backstage the placeholder appears only while video is off.
                    ivPlaceholder.setVisibility(isVideoOn ? View.INVISIBLE : View.VISIBLE);
                    placeHolderContainer.setVisibility(isVideoOn ? View.INVISIBLE : View.VISIBLE);
                    ivPlaceholderOnlyAudio.setVisibility(View.GONE);
                } else {
                    setPlaceholderResource(false, view.getContext().getResources().getDrawable(R.drawable.base_ic_video_occupied));
                    $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_canot_use);
                }
            }

            // With audio off, the mic shows an error icon if the mic is unavailable, else the
            // level-0 icon.
            if (!isAudioOn) {
                if (audioState == LPConstants.MediaState.Unavailable) {
                    ivSpeak.setImageResource(R.drawable.bjysc_video_ic_mic_error);
                } else {
                    ivSpeak.setImageResource(R.drawable.level_ic_video_mic);
                    ivSpeak.setImageLevel(0);
                }
            }
            // A stopped stream shows the group label in place of the camera placeholder.
            if (disablePullStream) {
                if (groupItemModel == null || groupItemModel.id == 0) {
                    $.id(R.id.tv_video_group).text(getString(R.string.bjy_group_not_group));


                } else {
                    $.id(R.id.tv_video_group).text(groupItemModel.name);
                }
                placeHolderContainer.setVisibility(View.VISIBLE);
                ivPlaceholderOnlyAudio.setVisibility(View.GONE);
                ivPlaceholder.setVisibility(View.GONE);
                ivSpeak.setImageLevel(isAudioOn ? 1 : 0);


            }
        }
    }

    /**
     * 设置关闭视频背景图片
     *
     * @param isCustom             是否是自定义的图
     * @param videoCloseDrawable
     */
    protected void setPlaceholderResource(boolean isCustom, Drawable videoCloseDrawable) {
        if (iRouter == null) {
            return;
        }
        // A custom cover fills the window: the original params are saved only once, so switching
        // between covers never saves the enlarged ones. Width and height -1 are MATCH_PARENT, and
        // the image is centre-cropped.
        if (isCustom && videoCloseImageOriginParams == null) {
            videoCloseImageOriginParams = (ConstraintLayout.LayoutParams) ivPlaceholder.getLayoutParams();
            ConstraintLayout.LayoutParams newImageParams = new ConstraintLayout.LayoutParams(videoCloseImageOriginParams);
            newImageParams.width = -1;
            newImageParams.height = -1;
            newImageParams.bottomMargin = 0;
            ivPlaceholder.setLayoutParams(newImageParams);
            ivPlaceholder.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (!isCustom && videoCloseImageOriginParams != null) {
            ivPlaceholder.setLayoutParams(videoCloseImageOriginParams);
            ivPlaceholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            videoCloseImageOriginParams = null;
        }
        ivPlaceholder.setImageDrawable(videoCloseDrawable);
    }

    public void clearGroupColor() {
        $.id(R.id.window_video_view_group).view().setVisibility(View.GONE);
    }

    public String getName() {
        // Reads the name back from the label, so it is the encoded form set by setName.
        TextView tvName = $.id(R.id.window_video_name).view();
        return tvName.getText().toString();
    }

    public String getUserId() {
        // Returns an empty string rather than null when no model is set; the media id getter below
        // does the same.
        return null != mediaModel ? mediaModel.getUser().getUserId() : "";
    }

    public String getMediaId() {
        return null != mediaModel ? mediaModel.getMediaId() : "";
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    /**
     * Records whether the tap menu is allowed; the menu icon itself is always hidden.
     */
    public void showMenu(boolean show) {
        isShowMenu = show;
        ivMenu.setVisibility(View.GONE);
    }

    public boolean isShowMenu() {
        // Also needs the tutoring rule to agree.
        return isShowMenu && isShowSingleTutorMenu();
    }

    public void showHandsUpIcon(boolean isShow) {
        // The hands-up icon never shows in study-room gallery layout.
        ivHandsUp.setVisibility(isShow && !iRouter.getLiveRoom()
                .getStudyRoomVM().getStudyRoomMode().isGalleryLayout() ? View.VISIBLE : View.GONE);
    }

    public void showHandsUpControl(boolean isShow) {
        llHandsUpControl.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * No-op here.
     */
    public void showTutorHelpIcon(boolean isShow) {

    }

    /**
     * No-op here.
     */
    public void showTutorHandleIcon(boolean isShow) {

    }


    public boolean isLocalVideo() {
        return isLocalVideo;
    }

    public void setMenuState(boolean isPressed) {
        ivMenu.setSelected(isPressed);
    }


    public boolean isVideoOn() {
        // The local window asks the recorder directly, so this needs mRecorder and must not run
        // after onDestroy; remote windows use the stored flag. isAudioOn below follows the same
        // rule.
        if (isLocalVideo)
            return mRecorder.isVideoAttached();
        return isVideoOn;
    }

    public boolean isAudioOn() {
        if (isLocalVideo)
            return mRecorder.isAudioAttached();
        return isAudioOn;
    }

    public boolean isDrawAuthOn() {
        return isDrawAuthOn;
    }

    public void setDrawAuthOn(boolean drawAuthOn) {
        isDrawAuthOn = drawAuthOn;
        ivDrawAuth.setVisibility(drawAuthOn ? View.VISIBLE : View.GONE);
    }

    public void setPPTAuthOn(boolean pPTAuthOn) {
        isPPTAuthOn = pPTAuthOn;
        ivPPTAuth.setVisibility(pPTAuthOn ? View.VISIBLE : View.GONE);
    }

    public boolean isPPTAuthOn() {
        return isPPTAuthOn;
    }


    public boolean isAssistCameraOn() {
        return isAssistCameraOn;
    }

    public void setAssistCameraOn(boolean assistCameraOn) {
        isAssistCameraOn = assistCameraOn;
    }

    public boolean isScreenShareOn() {
        return isScreenShareOn;
    }

    public void setScreenShareOn(boolean screenShareOn) {
        isScreenShareOn = screenShareOn;
    }

    /**
     * Updates the mic and audio-only icons, then who may open the menu: always for one's own
     * window and for teachers. A student viewer may only when the user's video is on; an assistant
     * may for non-teachers, or for a teacher with both audio and video on.
     */
    public void setAudioOn(boolean audioOn) {
        isAudioOn = audioOn;
        ivSpeak.setImageLevel(isAudioOn ? 1 : 0);
        ivPlaceholderOnlyAudio.setImageResource(isAudioOn ? R.drawable.ic_only_audio_normal : R.drawable.ic_only_audio_none);
        if (getUserId().equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
            showMenu(true);
        } else if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            showMenu(isVideoOn());
        } else if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
            showMenu(getUserModel().getType() != LPConstants.LPUserType.Teacher || (isAudioOn() && isVideoOn()));
        } else {
            showMenu(true);
        }
    }

    public void setVideoOn(boolean videoOn) {
        // For other users, videoView is visible only when video is on and not closed locally; the
        // menu follows the same rule as setAudioOn.
        isVideoOn = videoOn;
        if (getUserId().equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
            showMenu(true);
            changePlaceHolder();
        } else {
            videoView.setVisibility(isVideoOn && !isRemoteVideoClose() ? View.VISIBLE : View.GONE);
            changePlaceHolder();
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                showMenu(isVideoOn());
            } else if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
                showMenu(getUserModel().getType() != LPConstants.LPUserType.Teacher || (isAudioOn() && isVideoOn()));
            } else {
                showMenu(true);
            }
        }
    }

    private void changePlaceHolder() {
        // The placeholder image hides only when video is on and pulling is allowed.
        ivPlaceholder.setVisibility(isVideoOn && !disablePullStream ? View.INVISIBLE : View.VISIBLE);
        changePlaceholderState(isVideoOn);
        if (isVideoOn) {
            // Video on but closed locally shows the placeholder with the audio-only icon, unless
            // audio and video are both closed.
            if (isRemoteVideoClose()) {
                hideLoading();
                placeHolderContainer.setVisibility(View.VISIBLE);
                if (!isRemoteAVideoClose()) ivPlaceholderOnlyAudio.setVisibility(View.VISIBLE);
            } else {
                placeHolderContainer.setVisibility(View.GONE);
            }
        } else {
            placeHolderContainer.setVisibility(View.VISIBLE);
            ivPlaceholderOnlyAudio.setVisibility(View.GONE);
        }
    }

    /**
     * 获取自己正在辅导的学生id,只适用于自己的窗口使用；
     * 若需知晓本地视频内容，请监听 EventKey.StudyStatusTutor 对应消息
     */
    public String getSelfTutorId() {
        return iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
    }


    public boolean isRemoteVideoClose() {
        // True for AUTO_CLOSE, HAND_CLOSE, AUDIO_CLOSE and any unexpected value.
        return remoteVideoStatus != REMOTE_VIDEO_AUTO_OPEN && remoteVideoStatus != REMOTE_VIDEO_HAND_OPEN;
    }

    public boolean isRemoteAVideoClose() {
        return remoteVideoStatus == REMOTE_VIDEO_AUDIO_CLOSE;
    }


    /**
     * Stores the status without touching any view, unlike setRemoteVideoStatus.
     */
    public void setVideoRemoteClose(int remoteVideoStatus) {
        this.remoteVideoStatus = remoteVideoStatus;
    }

    public void setRemoteVideoStatus(int remoteVideoStatus) {
        this.remoteVideoStatus = remoteVideoStatus;
        // Shows the placeholder when closed or video off. The audio-only icon appears only for a
        // video-only close while pulling is allowed, and the camera preview is hidden.
        placeHolderContainer.setVisibility(isRemoteVideoClose() || !isVideoOn ? View.VISIBLE : View.GONE);
        ivPlaceholderOnlyAudio.setVisibility(isRemoteVideoClose() && !isRemoteAVideoClose() && !disablePullStream ? View.VISIBLE : View.GONE);
        videoView.setVisibility(isRemoteVideoClose() ? View.GONE : View.VISIBLE);
        if (cameraView.getVisibility() == View.VISIBLE) {
            cameraView.setVisibility(View.GONE);
        }
    }

    public void muteRemoteVideo(boolean mute) {
        if (mPlayer != null) {
            // Unmuting a stream that is not playing video restarts playback instead, since there
            // is no video track to unmute.
            if (!mute && !mPlayer.isVideoPlaying(getMediaId())) {
                stopStreaming(getMediaId());
                streamVideo(getMediaId());
            } else {
                mPlayer.muteRemoteVideo(getMediaId(), mute);
            }
        }
    }

    int[] getMenuPosition() {
        // Adds the window's current origin to the stored tap offset, so the menu follows a moved
        // window.
        return new int[]{currentX + getWindowPosition()[0], currentY + getWindowPosition()[1]};
    }

    public void setAwardTvVisibility(int visibility) {
        awardContainer.setVisibility(visibility);
    }

    public void setAwardCount(int count) {
        // A positive count reveals the counter; zero or less leaves visibility as it was.
        if (count > 0) {
            awardContainer.setVisibility(View.VISIBLE);
        }
        awardCount.setText(String.valueOf(count));
    }

    /**
     * Picks the award icon. Exactly one enabled type shows its logo and is given directly on
     * click; zero or several enabled types show the default icon and use the popup. A null config
     * array leaves the icon and availableAward unchanged.
     */
    private void initAward(@NotNull IVideoWindowCallback callback) {
        LPAwardConfig[] awards = iRouter.getLiveRoom().getAwardConfigs();
        if (awards == null) {
            return;
        }
        int awardTypeEnableCount = 0;
        LPAwardConfig enabledAward = null;
        for (LPAwardConfig award : awards) {
            if (award.isEnable == 1) {
                enabledAward = award;
                awardTypeEnableCount++;
            }
        }
        if (awardTypeEnableCount > 1 || enabledAward == null) {
            awardIcon.setImageResource(R.drawable.base_ic_video_award_default);
            availableAward = null;
        } else {
            awardIcon.setImageDrawable(LPConstants.getAwardTypeDrawable(enabledAward.key, LPConstants.AwardTypeDrawable.Logo));
            availableAward = enabledAward;
        }
    }

    /**
     * Configures the award icon, then binds the click. Without a single award, the popup is
     * created lazily and toggled; with one, admins give it straight away.
     */
    public void setAwardClickListener(IVideoWindowCallback callback) {
        initAward(callback);
        $.id(R.id.window_video_awards).clicked(view -> {
            if (availableAward == null) {
                if (awardPopupWindow == null) {
                    awardPopupWindow = new AwardPopupWindow(context, getUserModel(), callback::onAwardTvClicked);
                }
                if (awardPopupWindow.isShowing()) {
                    awardPopupWindow.dismiss();
                } else {
                    // The popup is reused, so the current user model is set before each show.
                    awardPopupWindow.setUserModel(getUserModel());
                    awardPopupWindow.show($.id(R.id.window_video_awards).view());
                }
            } else {
                if (!BaseUtilsKt.isAdmin(iRouter.getLiveRoom())) {
                    return;
                }
                callback.onAwardTvClicked(getUserModel(), availableAward.key);
            }
        });
    }

    public LPConstants.MediaSourceType getMediaSourceType() {
        return mediaModel.getMediaSourceType();
    }

    public boolean isScreenShare() {
        return mediaModel.isScreenShare();
    }

    /**
     * Shows or hides the bottom bar holding the name and icons.
     */
    public void setBottomVisibility(int visibility) {
        clBottom.setVisibility(visibility);
    }

    public interface IVideoWindowCallback {
        void onAwardTvClicked(IUserModel userModel, String key);
    }

    /**
     * Registers the loading listener on the first call only, then animates five bars. Each call
     * adds another update listener, and hideLoading removes all of them.
     */
    private void showLoading() {
        if (loadingListener == null) {
            loadingListener = new LoadingListener(this);
            mPlayer.addPlayerListener(loadingListener);
        }
        $.id(R.id.item_speak_speaker_loading_container).visible();

        if (animator == null) {
            // Runs 0.5 to 1 over 500ms, linearly, reversing forever.
            animator = ValueAnimator.ofFloat(0.5f, 1);
            //渐变时间
            animator.setDuration(500);
            //匀速线性
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Each bar is offset by 0.25 and folded back into range. At 0.5 the bars scale 0.5,
            // 0.75, 1, 0.75, 0.5; at 1.0 they scale 1, 0.75, 0.5, 0.75, 1.
            for (int i = 0; i < loadingImgGroup.length; i++) {
                if (value >= 0.5f && value <= 1.5f) {
                    $.id(loadingImgGroup[i]).view().setScaleY(value > 1 ? 2 - value : value);
                } else {
                    $.id(loadingImgGroup[i]).view().setScaleY(value - 1);
                }
                $.id(loadingImgGroup[i]).view().requestLayout();
                //依此赋值
                value += 0.25f;
            }
        });
        //启动
        animator.start();
    }

    private ValueAnimator animator;
    private int[] loadingImgGroup = {
            R.id.item_speak_speaker_loading_img1,
            R.id.item_speak_speaker_loading_img2,
            R.id.item_speak_speaker_loading_img3,
            R.id.item_speak_speaker_loading_img4,
            R.id.item_speak_speaker_loading_img5
    };

    private void hideLoading() {
        // May run during teardown, after the view helper is gone.
        if ($ == null) {
            return;
        }
        $.id(R.id.item_speak_speaker_loading_container).gone();
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        for (int loadingImgId : loadingImgGroup) {
            $.id(loadingImgId).view().clearAnimation();
        }
    }

    /**
     * Stops the loading animation along with the base class's unsubscribe.
     */
    @Override
    protected void unSubscribe() {
        super.unSubscribe();
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    /**
     * Teardown order matters: subscriptions, animation and the resume timer stop first, and
     * closeAV runs while the player and recorder still exist. Only then are they set to null and
     * the queues cleared.
     */
    @Override
    public void onDestroy() {
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().removeObserver(this);
        }
        disposables.clear();
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        RxUtils.dispose(timer);
        closeAV();
        if (mPlayer != null) {
            mPlayer.removePlayerListener(loadingListener);
        }
        if (awardPopupWindow != null) {
            awardPopupWindow.dismiss();
            awardPopupWindow.onDestroy();
            awardPopupWindow = null;
            availableAward = null;
        }
        mPlayer = null;
        mRecorder = null;
        upLossRateQueue.clear();
        downLinkLossRateQueue.clear();
        // Glide cleanup runs only while the activity is alive.
        if (null != simpleTarget && context instanceof Activity && !((Activity) context).isDestroyed()) {
            Glide.with(context).clear(simpleTarget);
        }
        // Base teardown runs last.
        super.onDestroy();
    }

    public boolean isDestroyed() {
        // Derived from the base window's init flag.
        return !isWindowInit;
    }

    /**
     * Local windows have no remote stream. The type is remembered so it can be reapplied when
     * playback becomes ready.
     */
    public void setRemoteVideoStreamType(BJYRtcCommon.DualStreamType type) {
        if (isLocalVideo()) {
            return;
        }
        mPlayer.setRemoteVideoStreamType(getMediaId(), type);
        defaultRemoteStreamType = type;
    }

    public void setResolutionText(int width, int height) {
        // Formats as width*height, e.g. 1280*720, on the watermark hidden in the constructor.
        resolutionTest.setText(width + "*" + height);
    }

    public void setAspectRatio(LPConstants.LPAspectRatio ratio) {
        cameraView.setAspectRatio(ratio);
        videoView.setAspectRatio(ratio);
    }

    private void showPermissionNotGrantedDialog(String tip) {
        // Single-button warning dialog that only dismisses itself.
        new CommonDialog(context, CommonDialog.ChoiceMode.Single_Blue)
                .setIconDrawableId(R.drawable.ic_warning)
                .setMainDisplayText(tip)
                .setPositive(context.getResources().getText(R.string.bjysc_confirm).toString(), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void onVideoSizeChanged(IUserModel localUser, LPVideoSizeModel sizeModel) throws Exception {
        // Updates the watermark only for the given user's own size events.
        if (sizeModel.userId.equals(localUser.getUserId())) {
            setResolutionText(sizeModel.width, sizeModel.height);
        }
    }


    /**
     * Player listener that hides or shows loading for this window's media. It reaches the window
     * through a WeakReference and ignores events for other media ids, a cleared reference, or a
     * window without a view.
     */
    public class LoadingListener implements LPPlayerListener {
        private WeakReference<VideoWindow> videoWindowWeakReference;

        LoadingListener(VideoWindow videoWindow) {
            this.videoWindowWeakReference = new WeakReference<>(videoWindow);
        }

        @Override
        public void onReadyToPlay(String mediaId) {
            LPLogger.d(TAG, "onReadyToPlay mediaId=" + mediaId);
            hideLoading(mediaId);

            // Reapplies the remembered stream quality once the stream is ready.
            setRemoteVideoStreamType(defaultRemoteStreamType);
        }

        @Override
        public void onPlayVideoSuccess(String mediaId) {
        }

        @Override
        public void onPlayAudioSuccess(String mediaId) {
        }

        @Override
        public void onPlayClose(String mediaId) {
        }


        @Override
        public void onStreamConnectionChange(String mediaId, boolean isConnected) {
            VideoWindow videoWindow = videoWindowWeakReference.get();
            if (videoWindow == null || videoWindow.getView() == null || !TextUtils.equals(mediaId, videoWindow.getMediaId())) {
                return;
            }
            // A lost connection brings the loading bars back; reconnecting hides them.
            if (!isConnected) {
                videoWindow.showLoading();
            } else {
                videoWindow.hideLoading();
            }
        }

        private void hideLoading(String mediaId) {
            VideoWindow videoWindow = videoWindowWeakReference.get();
            if (videoWindow == null || videoWindow.getView() == null || !TextUtils.equals(mediaId, videoWindow.getMediaId())) {
                return;
            }
            LPLogger.d(TAG, "hideLoading mediaId=" + mediaId);
            videoWindow.hideLoading();
        }
    }
}
