/*
 * Keeps the row of on-stage video windows for a live class and keeps it in step with the room's
 * speaker, stage and award events. When the room comes online, initView subscribes to the room's
 * view models; each event ends in addVideo, removeVideo or a state update on a
 * VideoContainerWindow. The shared state is mSpeakVideos (user id to window, in display order) and
 * mSpeakList (the media models behind those windows); addVideo and removeVideo change both
 * together and add or remove the child view. onMeasure and onLayout then size and place the
 * children in 1v1, single-row board or grid form, relying on child index order matching the map
 * order. Group, permission and award events only restyle windows that already exist.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.baijiayun.bjyrtcengine.Defines.BJYRtcCommon;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.model.NotifyAwardModel;
import com.baijiayun.groupclassui.model.PlayerViewActionModel;
import com.baijiayun.groupclassui.util.LayoutUtils;
import com.baijiayun.groupclassui.window.video.VideoContainerWindow;
import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.GroupItem;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPAnswerRacerEndModel;
import com.baijiayun.livecore.models.LPAwardUserInfo;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.livecore.models.roomresponse.LPResRoomActiveUserModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel;
import com.baijiayun.liveuibase.base.IWindow;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeatLayer extends BaseLayer {


    /**
     * Log tag passed to LPLogger in this class.
     */
    private static final String TAG = SeatLayer.class.getCanonicalName();

    /**
     * 是否为视频议时画面
     */
    private boolean isBoardLayout = true;
    /**
     * 是否隐藏学生画面
     */
    protected boolean disableOtherStudentVideo = false;

    /**
     * Read from the router in init and again each time the room comes online; onDestroy sets it to
     * null, while measure, layout and every subscription in initView read it.
     */
    protected LiveRoom mLiveRoom;
    /**
     * 麦位窗口列表
     */
    protected LinkedHashMap<String, VideoContainerWindow> mSpeakVideos;
    /**
     * 麦位数据列表
     */
    protected List<IMediaModel> mSpeakList;
    /**
     * 奖励记录,key为userNumber
     */
    private HashMap<String, LPAwardUserInfo> awardRecord = new HashMap<>();

    //最多画面数
    protected int maxSpeakers;
    protected static final int MAX_SPEAKERS_SIZE = 2;
    //自己的媒体信息
    private LPMediaModel mySelfUserActiveModel;
    //媒体信息初始化完成标志
    private boolean isInitActiveUserComplete;

    /**
     * Gap in dp between the two stacked windows in the 1v1 board layout; initView sets it to 8, or
     * to 1 when the 1v1 chat panel is fixed.
     */
    private int margin_1v1 = 8;
    /**
     * Extra height in dp that onMeasure adds below each 1v1 window; initView sets it to 20, or to
     * 0 when the 1v1 chat panel is fixed.
     */
    private int menu_size_1v1 = 20;

    /**
     * True while emptyView is attached as child 0; onMeasure and onLayout count it as one extra
     * slot, and child indexes of real windows shift by one.
     */
    protected boolean hasPlaceHolder;
    /**
     * The teacher-slot placeholder: a bare View in the 1v1 template, an inflated empty-video
     * layout otherwise.
     */
    protected View emptyView;
    /**
     * Created once in init and reused each time the placeholder is added again; addEmptyView
     * resets its margins to 1dp each time.
     */
    private FrameLayout.LayoutParams emptyParams;

    //拖动画面
    private VideoDragLayer videoDragLayer;

    /**
     * User numbers of students who may draw, replaced as a whole by the speak queue's set on each
     * drawing-auth event; addVideo reads it so a window created later starts with the right badge.
     */
    private Set<String> drawingAuthList = new HashSet<>();
    /**
     * User numbers with PPT permission, replaced by each emission; it can hold null after an
     * emission, which is why addVideo checks for null before contains.
     */
    private List<String> pptAuthList = new ArrayList<>();
    /**
     * User numbers with the assist camera on, replaced by each emission and read by addVideo for
     * new windows; it may be null after an emission.
     */
    private List<String> assistCameraList = new ArrayList<>();
    /**
     * User numbers currently screen sharing, replaced by each emission and read by addVideo for
     * new windows; it may be null after an emission.
     */
    private List<String> screenShareList = new ArrayList<>();

    protected LPConstants.StudyRoomMode studyRoomMode = LPConstants.StudyRoomMode.None;

    /**
     * Set after the first user-more batch so requestUpToSeat runs for that batch only; later pages
     * of users do not trigger automatic staging.
     */
    private boolean isOnlineUserCallback;
    /**
     * Height over width of one window, set to 9/16 in initView; onMeasure multiplies the width by
     * it in 1v1 and divides the height by it in board mode.
     */
    private float videoRatio;

    public SeatLayer(@NonNull Context context) {
        super(context);
    }

    public SeatLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SeatLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = 21)
    public SeatLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds the empty window collections and takes the room from the router, then adds the
     * teacher placeholder if allowed, so the router must already be available when this runs.
     */
    @Override
    protected void init() {
        super.init();

        // Wrap-content parameters shared by every placeholder insertion.
        emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mSpeakVideos = new LinkedHashMap<>();
        mSpeakList = new ArrayList<>();

        mLiveRoom = router.getLiveRoom();

        // With the default showTeacherPlaceholder, which returns true while no placeholder exists,
        // a fresh layer always starts with the placeholder in the teacher's slot; subclasses can
        // override that check.
        if (showTeacherPlaceholder()) {
            addEmptyView();
        }
    }

    /**
     * Does nothing if a placeholder is already attached, so at most one exists. It is inserted at
     * index 0 because the teacher's window also goes to index 0, and layout treats child 0 as the
     * placeholder whenever hasPlaceHolder is true.
     */
    protected void addEmptyView() {
        if (hasPlaceHolder) {
            return;
        }
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            emptyView = new View(getContext());
        } else {
            emptyView = View.inflate(getContext(), R.layout.bjysc_layout_video_empty, null);
        }
        // One dp on each side, converted to pixels by UtilsKt.getDp.
        int margin = UtilsKt.getDp(1);
        emptyParams.setMargins(margin, margin, margin, margin);
        addView(emptyView, 0, emptyParams);
        hasPlaceHolder = true;
    }

    /**
     * Clears the flag before detaching, so measure and layout stop counting the slot; calling it
     * with no placeholder attached does nothing.
     */
    protected void removeEmptyView() {
        if (hasPlaceHolder) {
            hasPlaceHolder = false;
            removeView(emptyView);
        }
    }

    /**
     * Hook deciding whether the teacher placeholder may be shown; by default it allows it only
     * when none is attached, and addEmptyView guards against duplicates anyway.
     */
    protected boolean showTeacherPlaceholder() {
        return !hasPlaceHolder;
    }

    /**
     * Acts only when the base class reports a real change. Going online refreshes the room and
     * runs initView; going offline detaches this view from its parent and then destroys it. It
     * returns true whatever the base class returned.
     */
    @Override
    public boolean onRoomStatusChange(boolean roomStatus) {
        boolean flag = super.onRoomStatusChange(roomStatus);
        if (flag) {
            //true 上线，false 下线
            if (roomStatus) {
                LPLogger.d("wtf2", "seatLayer subscribe");
                mLiveRoom = router.getLiveRoom();
                initView();
            } else {
                UtilsKt.removeViewFromParent(this);
                onDestroy();
                LPLogger.d("wtf2", "seatLayer destroy");
            }
        }
        return true;
    }

    /**
     * Sets the size ratio and 1v1 spacing, then subscribes to every room stream this layer reacts
     * to. Some disposables go into compositeDisposable inline and the rest are added together at
     * the end. All subscribers that touch views observe on the Android main thread.
     */
    protected void initView() {

        videoRatio = 9f / 16f;

        // A fixed 1v1 chat panel removes the menu strip under each window and shrinks the gap
        // between the two windows.
        if(!mLiveRoom.enableFixChatPanel1v1()){
            margin_1v1 = 8;
            menu_size_1v1 = 20;
        }else {
            margin_1v1 = 1;
            menu_size_1v1 = 0;
        }

        // Upper bound on stage windows, used by the auto-staging checks in the user-in handler and
        // requestUpToSeat.
        maxSpeakers = mLiveRoom.getMaxActiveUsers();

        LPLogger.d(TAG, "maxSpeakers=" + maxSpeakers);
        // Handles the snapshot of active speakers. It rebuilds mSpeakList from the snapshot,
        // appends this client's own model if the stage-add event already came, then adds windows
        // by role, replays board positions, and loads more users, which in turn drives
        // requestUpToSeat.
        Disposable activeUsersdisposable = router.getLiveRoom().getSpeakQueueVM().getObservableOfActiveUsers()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaModels -> {
                    //初始化麦位列表
                    mSpeakList.clear();
                    mSpeakList.addAll(iMediaModels);

                    // For a non-teacher outside 1v1, a main screen-share stream marks the camera
                    // model as video on. For example, camera off with screen share on makes
                    // isVideoOn true, so the window below is created with video shown.
                    for (IMediaModel iMediaModel : iMediaModels) {
                        //非老师且非1v1时，将屏幕共享流的视频状态合并到相机流
                        if (iMediaModel.getExtraStreams() != null &&
                                iMediaModel.getUser().getType() != LPConstants.LPUserType.Teacher &&
                                router.getLiveRoom().getSmallClassTemplateType() != LPConstants.SmallClassTemplateType.ONEONONE) {
                            List<? extends IMediaModel> extraStreams = iMediaModel.getExtraStreams();
                            if (extraStreams != null && !extraStreams.isEmpty()) {
                                for (IMediaModel extMediaModel : extraStreams) {
                                    if (extMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare) {
                                        iMediaModel.setVideoOn(iMediaModel.isVideoOn() || extMediaModel.isVideoOn());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The stage-add handler builds this model and stops early while the snapshot
                    // is not yet handled, so appending it here is how this client's own window
                    // gets created in that case.
                    if (mySelfUserActiveModel != null) {
                        mSpeakList.add(mySelfUserActiveModel);
                    }

                    // From now on the stage-add handler adds this client's window directly instead
                    // of waiting for this snapshot.
                    isInitActiveUserComplete = true;
                    LPLogger.d(TAG, "active users=" + iMediaModels.size() + "....speak list=" + mSpeakList.size());
                    // A teacher without its own window asks the server to add itself to the active
                    // users; the window then arrives through the stage-add handler.
                    if (mLiveRoom.getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
                        LPLogger.d(TAG, "active users : teacher init...");
                        if (!mSpeakVideos.containsKey(router.getLiveRoom().getCurrentUser().getUserId())) {
                            router.getLiveRoom().getOnlineUserVM().requestAddActiveUser(router.getLiveRoom().getCurrentUser());
                        }
                        // When the online active list is longer than the room maximum, the
                        // teacher's own window is added here directly, with audio off, video on
                        // only after class start, and keepAlive so media-off events keep it.
                        if (router.getLiveRoom().getMaxActiveUsers() < router.getLiveRoom().getOnlineUserVM().getActiveUserList().size()) {
                            LPMediaModel mediaModel = new LPMediaModel();
                            mediaModel.user = (LPUserModel) router.getLiveRoom().getCurrentUser();
                            mediaModel.audioOn = false;
                            mediaModel.videoOn = router.getLiveRoom().isClassStarted();
                            mediaModel.keepAlive = true;
                            mSpeakList.add(mediaModel);
                            addVideo(mediaModel, router.getLiveRoom().isClassStarted());
                        }
                        // Teacher and assistant clients skip their own entry and add only users
                        // the online view model still reports as active. The second argument shows
                        // the window when video or audio is on; otherwise addVideo turns both off.
                        for (IMediaModel iMediaModel : mSpeakList) {
                            if (!iMediaModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())
                                    && router.getLiveRoom().getOnlineUserVM().isActiveUser(iMediaModel.getUser())) {
                                addVideo(iMediaModel, iMediaModel.isVideoOn() || iMediaModel.isAudioOn());
                            }
                        }
                    } else if (mLiveRoom.getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
                        LPLogger.d(TAG, "active users : assistant init...");
                        for (IMediaModel iMediaModel : mSpeakList) {
                            if (!iMediaModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())
                                    && router.getLiveRoom().getOnlineUserVM().isActiveUser(iMediaModel.getUser())) {
                                addVideo(iMediaModel, iMediaModel.isVideoOn() || iMediaModel.isAudioOn());
                            }
                        }
                    } else {
                        LPLogger.d(TAG, "active users : student init... " + mSpeakList.size());
                        // Students add every model in the snapshot without the active check;
                        // addVideo skips any user who already has a window.
                        for (IMediaModel iMediaModel : mSpeakList) {
                            addVideo(iMediaModel, iMediaModel.isVideoOn() || iMediaModel.isAudioOn());
                        }
                    }
                    // Replays the current blackboard positions so windows already on the board get
                    // their seat placeholder; this must follow the addVideo calls because
                    // sendSyncPlayView looks users up in mSpeakList.
                    sendSyncPlayView(mLiveRoom.getMediaVM().getPlayerViewUpdate());
                    // Asks for the next page of online users; its reply reaches the user-more
                    // subscription below, whose first batch is passed to requestUpToSeat.
                    router.getLiveRoom().getOnlineUserVM().loadMoreUser();


                });


        // Sent after the subscription above exists so that the reply is delivered to it.
        router.getLiveRoom().getSpeakQueueVM().requestActiveUsers();

        // The guard flag makes only the first user list trigger the join-time staging pass.
        Disposable disposableOfUserMore = router.getLiveRoom().getOnlineUserVM().getObservableOfUserMore().observeOn(AndroidSchedulers.mainThread())
                .subscribe(iUserModels -> {
                    //上麦流程
                    if (!isOnlineUserCallback) {
                        requestUpToSeat(iUserModels);
                        isOnlineUserCallback = true;
                    }
                });

        /*
         * 上课时，若自己在台上但没有窗口则新增窗口，并由本地视频窗口发流
         * */
        Disposable classStartDisposable = router.getLiveRoom().getObservableOfClassStart()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(integer -> integer == 0)
                .subscribe(integer -> {
                    // Runs for class-start values of 0 only. If this client is active but has no
                    // window, it creates one with video on, audio off and keepAlive, and addVideo
                    // publishes it because it is local.
                    if (router.getLiveRoom().getOnlineUserVM().isActiveUser(router.getLiveRoom().getCurrentUser())
                            && !mSpeakVideos.containsKey(router.getLiveRoom().getCurrentUser().getUserId())) {
                        LPMediaModel mediaModel = new LPMediaModel();
                        mediaModel.user = (LPUserModel) router.getLiveRoom().getCurrentUser();
                        mediaModel.audioOn = false;
                        mediaModel.videoOn = true;
                        mediaModel.keepAlive = true;
                        mSpeakList.add(mediaModel);
                        addVideo(mediaModel, true);
                    }
                    //如果有本地视频窗口则自动发流
                    for (final VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        // Publishes from the first local window found and stops there; a local
                        // window made just above has already published inside addVideo.
                        if (videoContainerWindow.getVideoWindow().isLocalVideo()) {
                            videoContainerWindow.getVideoWindow().publishLocalStream();
                            break;
                        }
                    }
                });

        // Only a teacher client auto-stages arriving users, never assistants, and only while
        // mSpeakVideos.size() <= maxSpeakers and autoOnStage allows it. For example, with
        // maxSpeakers 6, a seventh request is still sent at 6 windows and stops at 7.
        Disposable userInDisposable = mLiveRoom.getOnlineUserVM().getObservableOfUserIn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iUserInModel -> {
                    //1.只有发起人是老师
                    if (router.getLiveRoom().getCurrentUser().getType() != LPConstants.LPUserType.Teacher) {
                        return;
                    }
                    //2.助教不自动上台
                    if (iUserInModel.getUser().getType() == LPConstants.LPUserType.Assistant) {
                        return;
                    }
                    //3.如果当前发言流数量已经超过最大发言数 则不上台
                    if (!(mSpeakVideos.size() <= maxSpeakers)) {
                        return;
                    }
                    if (!autoOnStage()) {
                        return;
                    }
                    router.getLiveRoom().getOnlineUserVM().requestAddActiveUser(iUserInModel.getUser());

                });
        //用户出去
        Disposable userOutDisposable = mLiveRoom.getOnlineUserVM().getObservableOfUserOut()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(userModel -> {
                    LPLogger.d(TAG, "user out");
                    // Users who leave without a window need no cleanup.
                    if (mSpeakVideos.get(userModel.getUserId()) == null) {
                        return;
                    }
                    LPLogger.d(TAG, "user out" + mSpeakVideos.get(userModel.getUserId()).getMediaModel().getUser().getName());
                    // removeVideo changes mSpeakVideos inside this loop, and the break right after
                    // keeps the iterator from advancing over the changed map.
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        if (videoContainerWindow.getVideoWindow().getUserId().equals(userModel.getUserId())) {
                            removeVideo(videoContainerWindow.getMediaModel());
                            break;
                        }
                    }


                });

        // Teacher streams and all 1v1 streams pass only for the main camera; other users' main
        // camera and main screen-share streams both pass. The map step blanks mediaId on the two
        // known model classes before the switch to the main thread, and other implementations pass
        // unchanged.
        Disposable mediaStateDisposable = mLiveRoom.getSpeakQueueVM().getObservableOfMediaPublish()
                .filter(iMediaModel -> {
                    // 老师或1v1只处理主摄像头流
                    if (iMediaModel.getUser().getType() == LPConstants.LPUserType.Teacher
                            || router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
                        return iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera;
                    } else {
                        return iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera ||
                                iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare;
                    }
                })
                .map(iMediaModel -> {
                    if (iMediaModel instanceof LPMediaModel) {
                        ((LPMediaModel) iMediaModel).mediaId = "";
                    } else if (iMediaModel instanceof LPResRoomActiveUserModel) {
                        ((LPResRoomActiveUserModel) iMediaModel).mediaId = "";
                    }
                    return iMediaModel;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        iMediaModel -> {
                            // Screen-share models, main or extra, are flagged so the window can
                            // show them as shares.
                            iMediaModel.setScreenShareFlag(iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare ||
                                    iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.ExtScreenShare);
                            IUserModel modelUser = iMediaModel.getUser();
                            VideoContainerWindow videoContainerWindow = mSpeakVideos.get(modelUser.getUserId());
                            LPLogger.d(TAG, "media_publish: " +
                                    "...name=" + modelUser.getName() +
                                    "...uid=" + modelUser.getUserId() +
                                    "....video_on=" + iMediaModel.isVideoOn() +
                                    "....audio_on=" + iMediaModel.isAudioOn() +
                                    "......keep_alive=" + iMediaModel.isKeepAlive()
                            );
                            //音视频都不存在，也不用保持画面显示时删除列表中对应用户信息&&窗口信息
                            if (!iMediaModel.isAudioOn() && !iMediaModel.isVideoOn() && !iMediaModel.isKeepAlive()) {
                                // A model with audio off, video off and no keepAlive removes its
                                // user's window, if there is one, together with its mSpeakList
                                // entry.
                                if (videoContainerWindow != null) {
                                    removeVideo(videoContainerWindow.getMediaModel());
                                }
                                return;
                            } else {
                                //该媒体不存在，则新增列表信息及窗口
                                if (videoContainerWindow == null) {
                                    // First media for a user creates both the list entry and the
                                    // window, shown when either audio or video is on.
                                    mSpeakList.add(iMediaModel);
                                    addVideo(iMediaModel, iMediaModel.isAudioOn() || iMediaModel.isVideoOn());
                                } else {
                                    //本地流用户跳过
                                    if (videoContainerWindow.getVideoWindow().getUserId().equals(mLiveRoom.getCurrentUser().getUserId())) {
                                        // This client's own window is left alone here; its audio
                                        // icon is driven by the mic-on subscription and its video
                                        // by local publishing.
                                        return;
                                    }
                                    //该媒体存在，更新状态信息
                                    iMediaModel.setScreenShareFlag(iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare ||
                                            iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.ExtScreenShare);
                                    // The window adopts the new model before the state push, so
                                    // later lookups through getMediaModel see the updated flags.
                                    videoContainerWindow.setMediaModel(iMediaModel);
                                    videoContainerWindow.getVideoWindow().changeVideoState(iMediaModel);
                                    //更新麦克风状态
                                    videoContainerWindow.getVideoWindow().setAudioOn(iMediaModel.isAudioOn());
                                    //更新摄像头状态
                                    videoContainerWindow.getVideoWindow().setVideoOn(iMediaModel.isVideoOn());
                                }
                            }

                        }
                );

        // Only non-teacher clients follow the room's hide-other-students switch. A reminder is
        // shown only for live events, not cached replays, and admins never hide anything. The
        // hidden state is the room flag or the local HideOtherStudentVideo value, and the view is
        // laid out again only when that result changes.
        if (!BaseUtilsKt.isTeacher(router.getLiveRoom().getCurrentUser())) {
            //监听禁用其他学生摄像头的通知
            compositeDisposable.add(
                    mLiveRoom.getObservableOfDisableOtherStudentVideo()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(model -> {
                                if (!model.isFromCache()) {
                                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext()
                                            .getString(model.isDisable() ? R.string.bjysc_disable_other_student_video_tint :
                                                            R.string.bjysc_enable_other_student_video_tint
                                            )
                                    );
                                }
                                if (!BaseUtilsKt.isAdmin(mLiveRoom)) {
                                    boolean hideVideo = model.isDisable() || router.getSubjectValueByKey(EventKey.HideOtherStudentVideo, Boolean.class, false);
                                    if (disableOtherStudentVideo == hideVideo) {
                                        return;
                                    }
                                    disableOtherStudentVideo = hideVideo;
                                    requestLayout();
                                }
                            })
            );
            // The local toggle overwrites the flag with its own value alone, without combining it
            // with the room flag; onLayout reads the flag to hide other students in board layout.
            compositeDisposable.add(
                    router.getSubjectByKey(EventKey.HideOtherStudentVideo)
                            .ofType(Boolean.class)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isDisable -> {
                                if (!BaseUtilsKt.isAdmin(mLiveRoom)) {
                                    disableOtherStudentVideo = isDisable;
                                    requestLayout();
                                }
                            })
            );
        }

        // Initial hidden state from the room's current data for every non-admin viewer, teachers
        // included, followed by a layout pass so onLayout applies it.
        if (!BaseUtilsKt.isAdmin(mLiveRoom)) {
            disableOtherStudentVideo = mLiveRoom.getDisableOtherStudentVideoData().isDisable();
            requestLayout();
        }

        // Subscribed without observeOn, so it runs on whatever thread the view model emits on. A
        // non-empty list clears old colors and applies the new grouping; an empty list clears
        // colors and resets each window to group 0.
        Disposable groupInfoDisposable = mLiveRoom.getOnlineUserVM().getObservableOfOnGroupItem()
                .subscribe(lpGroupItems -> {
                    if (lpGroupItems.size() > 0) {
                        cancelGroup();
                        setGroup(lpGroupItems);
                    } else {
                        cancelGroup();
                        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                            videoContainerWindow.getVideoWindow().setGroupItem(new GroupItem(0));
                        }
                    }
                });

        //接收学生的举手信息
        Disposable speakApplyDisposable = mLiveRoom.getSpeakQueueVM()
                .getObservableOfSpeakApply()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaModel -> {

                    // The hand-raise reminder is shown before the window lookup, so it appears
                    // even when the applicant has no seat window; the icon is shown only on an
                    // existing window.
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(
                            getContext().getString(R.string.bjysc_hans_up_from_student));
                    VideoContainerWindow videoContainerWindow = mSpeakVideos.get(iMediaModel.getUser().getUserId());
                    if (null == videoContainerWindow) {
                        return;
                    }
                    videoContainerWindow.getVideoWindow().showHandsUpIcon(true);
                });

        //监听老师的举手许可
        Disposable speakResponseDisposable = mLiveRoom.getSpeakQueueVM()
                .getObservableOfSpeakResponse()
                .mergeWith(mLiveRoom.getSpeakQueueVM()
                        .getObservableOfMediaControl().filter(iMediaControlModel ->
                                iMediaControlModel.isAudioOn() && iMediaControlModel.isVideoOn())
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaControlModel -> {
                    // Combines speak responses with media-control events that turn both audio and
                    // video on, and acts only on agreed ones for this client. An existing window
                    // just attaches audio; otherwise a hand-up model is built and shown as a new
                    // window.
                    LPLogger.d(TAG, "speak response: " + iMediaControlModel.isApplyAgreed());
                    if (!iMediaControlModel.isApplyAgreed()) {
                        return;
                    }
                    IUserModel iUserModel = iMediaControlModel.getUser();
                    if (iUserModel == null) return;
                    if (!iUserModel.getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())) {
                        return;
                    }
                    VideoContainerWindow targetUserWindow = mSpeakVideos.get(iUserModel.getUserId());
                    if (targetUserWindow != null) {

                        targetUserWindow.getVideoWindow().attachAudio();
                    } else {
                        LPMediaModel mediaModel = new LPMediaModel();
                        mediaModel.user = (LPUserModel) iUserModel;
                        mediaModel.audioOn = iMediaControlModel.isAudioOn();
                        mediaModel.videoOn = iMediaControlModel.isVideoOn();
                        // isHandUp travels through addVideo into publishLocalStream for the new
                        // local window.
                        mediaModel.isHandUp = true;
                        addVideo(mediaModel, true);
                        mSpeakList.add(mediaModel);
                        // handsAutoAttachAudio is a hook and defaults to true, so by default the
                        // recorder's audio is attached right after the window is created.
                        if (handsAutoAttachAudio()) {
                            mLiveRoom.getRecorder().attachAudio();
                        }
                    }

                });
        //监听老师对学生举手的驳回
        Disposable speakApplyDenyDisposable = mLiveRoom.getSpeakQueueVM()
                .getObservableOfSpeakApplyDeny()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaModel -> {
                    // A denied application only produces the limit reminder; no window changes.
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(
                            getResources().getString(R.string.bjysc_speak_apply_deny_limit)
                    );
                });


        //监听奖励事项
        Disposable awardDisposable = mLiveRoom.getObservableOfAward()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpInteractionAwardModel -> {
                    // Award counts are merged into awardRecord first, so addVideo can show counts
                    // on windows created later. A cached result only sets counts on seated
                    // windows. A target of "-1" updates every window, and when toStudents is null
                    // or empty it emits a whole-class ShowAward once for each window in the loop.
                    HashMap<String, LPAwardUserInfo> awardMap = lpInteractionAwardModel.value.getRecordAward();
                    awardRecord.putAll(awardMap);
                    //说明是查询缓存的奖励
                    if (lpInteractionAwardModel.isFromCache) {
                        Iterator iterator = awardMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            // Cached entries are keyed by user number, so each one is resolved to
                            // an online user before the window is looked up by user id.
                            IUserModel userModel = getSpeakModelWithUserNumber((String) entry.getKey());
                            if (userModel == null) continue;
                            VideoContainerWindow videoContainerWindow = mSpeakVideos.get(userModel.getUserId());
                            if (videoContainerWindow != null) {
                                videoContainerWindow.getVideoWindow().setAwardCount(((LPAwardUserInfo) entry.getValue()).count);
                            }
                        }

                        return;
                    }
                    if ("-1".equals(lpInteractionAwardModel.value.to)) {
                        Iterator iterator = mSpeakVideos.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            VideoWindow videoWindow = ((VideoContainerWindow) entry.getValue()).getVideoWindow();
                            LPAwardUserInfo awardUserInfo = awardMap.get(videoWindow.getUserModel().getNumber());
                            if (awardUserInfo != null) {
                                videoWindow.setAwardCount(awardUserInfo.count);
                            }
                            if (lpInteractionAwardModel.value.toStudents == null || lpInteractionAwardModel.value.toStudents.size() == 0) {
                                router.getSubjectByKey(EventKey.ShowAward).onNext(new NotifyAwardModel(true));
                                continue;
                            }
                        }

                        return;
                    }

                    // Single-user award: the target number must belong to an online user and
                    // appear in the award map, or nothing is shown.
                    IUserModel userModel = getSpeakModelWithUserNumber(lpInteractionAwardModel.value.to);
                    if (userModel == null) {
                        return;
                    }

                    VideoContainerWindow videoContainerWindow = mSpeakVideos.get(userModel.getUserId());


                    if (awardMap.get(lpInteractionAwardModel.value.to) == null) {
                        return;
                    }

                    LPAwardUserInfo awardUserInfo = awardMap.get(lpInteractionAwardModel.value.to);
                    if (awardUserInfo == null) {
                        return;
                    }

                    // The location stays (0,0) unless the window is seated. For a seated window at
                    // screen (100,40) measured 160x90, the animation point is its centre (180,85).
                    int[] location = new int[2];
                    if (videoContainerWindow != null && !videoContainerWindow.isJoinedBlackboard()) {
                        videoContainerWindow.getVideoWindow().setAwardCount(awardUserInfo.count);
                        videoContainerWindow.getView().getLocationOnScreen(location);
                        location[0] += videoContainerWindow.getView().getMeasuredWidth() / 2;
                        location[1] += videoContainerWindow.getView().getMeasuredHeight() / 2;
                        if (awardMap.containsKey(lpInteractionAwardModel.value.to)) {
                            String url = lpInteractionAwardModel.value.awardType;
                            router.getSubjectByKey(EventKey.ShowAward).onNext(
                                    new NotifyAwardModel(userModel, false, location, url));

                        }
                    } else {
                        if (awardMap.containsKey(lpInteractionAwardModel.value.to)) {
                            String url = lpInteractionAwardModel.value.awardType;
                            router.getSubjectByKey(EventKey.ShowAwardTransfer).onNext(
                                    new NotifyAwardModel(userModel, awardUserInfo.count, location, url));

                        }
                    }


                });

        compositeDisposable.add(
                router.getLiveRoom().getToolBoxVM().getObservableOfGroupAward()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lpGroupAwardModel -> {
                            // Group 0 is a whole-class award shown as type 3 under a fixed display
                            // name; any other group is forwarded on GroupAward and shown as type 2
                            // under the group name. Both use location (0,0).
                            int[] location = new int[2];
                            if (lpGroupAwardModel.group == 0) {
                                LPUserModel userModel = new LPUserModel();
                                userModel.name = "全体奖励";
                                // 3: 全体奖励
                                router.getSubjectByKey(EventKey.ShowAward).onNext(
                                        new NotifyAwardModel(3, userModel, location));
                            } else {
                                LPUserModel userModel = new LPUserModel();
                                userModel.name = lpGroupAwardModel.groupName;
                                router.getSubjectByKey(EventKey.GroupAward).onNext(lpGroupAwardModel);
                                // 2: 分组奖励
                                router.getSubjectByKey(EventKey.ShowAward).onNext(
                                        new NotifyAwardModel(2, userModel, location));
                            }
                        })
        );

        compositeDisposable.add(
                mLiveRoom.getToolBoxVM().getObservableOfAnswerRacerEnd()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lpAnswerRacerEndModel -> {
                            // The winner's name is rewritten for display as quoted text plus the
                            // success string, with names longer than 3 characters cut to 3. For
                            // example, "Alexander" becomes "Ale..." in quotes, followed by the
                            // success text.
                            LPAnswerRacerEndModel answerRacerEndModel = new LPAnswerRacerEndModel(lpAnswerRacerEndModel);
                            if (answerRacerEndModel.winner != null) {
                                if (answerRacerEndModel.winner.name.length() > 3) {
                                    answerRacerEndModel.winner.name = "\""
                                            + answerRacerEndModel.winner.name.substring(0, 3)
                                            + "...\""
                                            + getResources().getString(R.string.base_responder_success);
                                } else {
                                    answerRacerEndModel.winner.name = "\""
                                            + answerRacerEndModel.winner.name
                                            + "\""
                                            + getResources().getString(R.string.base_responder_success);
                                }
                            }
                            // Revoked races and races without a winner show nothing. A winner who
                            // is not online, or has no seated window, gets the "praise" transfer
                            // animation; a seated window gets type 4 at its centre.
                            if (!answerRacerEndModel.isRevoke && answerRacerEndModel.winner != null) {
                                IUserModel userModel = getSpeakModelWithUserNumber(
                                        answerRacerEndModel.winner.getNumber()
                                );
                                int[] location = new int[2];
                                if (userModel == null) {
                                    router.getSubjectByKey(EventKey.ShowAwardTransfer).onNext(
                                            new NotifyAwardModel(answerRacerEndModel.winner,
                                                    false, location, "praise")
                                    );
                                    return;
                                }
                                VideoContainerWindow videoContainerWindow = mSpeakVideos.get(userModel.getUserId());
                                if (videoContainerWindow != null && !videoContainerWindow.isJoinedBlackboard()) {
                                    videoContainerWindow.getView().getLocationOnScreen(location);

                                    location[0] += videoContainerWindow.getView().getMeasuredWidth() / 2;
                                    location[1] += videoContainerWindow.getView().getMeasuredHeight() / 2;
                                    // 4: 抢答奖励
                                    router.getSubjectByKey(EventKey.ShowAward).onNext(
                                            new NotifyAwardModel(4,
                                                    answerRacerEndModel.winner,
                                                    location)
                                    );
                                } else {
                                    router.getSubjectByKey(EventKey.ShowAwardTransfer).onNext(
                                            new NotifyAwardModel(answerRacerEndModel.winner, false, location, "praise")
                                    );
                                }
                            }
                        })
        );

        // 监听麦克风开关事件
        Disposable micOnDisposable = router
                .getLiveRoom()
                .getRecorder()
                .getObservableOfMicOn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isMicOn -> {
                    // Mic changes update only the first local window's audio icon.
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        if (videoContainerWindow.getVideoWindow().isLocalVideo()) {
                            videoContainerWindow.getVideoWindow().setAudioOn(isMicOn);
                            break;
                        }
                    }
                });

        // 监听学生画笔权限
        Disposable drawAuthDisposable = mLiveRoom.getSpeakQueueVM()
                .getPublishSubjectOfDrawingAuth()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(isAuth -> {
                    // The whole set is fetched again on each event and every window is set by
                    // membership of its user number, so revoked permissions are cleared as well.
                    drawingAuthList = mLiveRoom.getSpeakQueueVM().getStudentsDrawingAuthSet();
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        videoContainerWindow.getVideoWindow().setDrawAuthOn(
                                drawingAuthList.contains(videoContainerWindow.getVideoWindow().getUserModel()
                                        .getNumber()));
                    }
                });

        //监听学生ppt权限
        Disposable pptAuthDisposable = mLiveRoom.getDocListVM()
                .getPublishSubjectOfStudentPPTAuth()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pptAuthList -> {
                    // The field is assigned before the null check, so it may hold null afterwards.
                    // A null or empty list turns the badge off everywhere; otherwise each window
                    // is set by whether its user number is listed.
                    this.pptAuthList = pptAuthList;
                    if (pptAuthList == null || pptAuthList.isEmpty()) {
                        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                            videoContainerWindow.getVideoWindow().setPPTAuthOn(false);
                        }
                        return;
                    }
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        videoContainerWindow.getVideoWindow().setPPTAuthOn(
                                pptAuthList.contains(videoContainerWindow.getVideoWindow().getUserModel()
                                        .getNumber()));
                    }
                });

        Disposable assistCameraDisposable = mLiveRoom.getDocListVM()
                .getPublishSubjectOfStudentExtCamera()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(assistCameraList -> {
                    // Same pattern as PPT permission, for the assist camera badge.
                    this.assistCameraList = assistCameraList;
                    if (assistCameraList == null || assistCameraList.isEmpty()) {
                        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                            videoContainerWindow.getVideoWindow().setAssistCameraOn(false);
                        }
                        return;
                    }
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        videoContainerWindow.getVideoWindow().setAssistCameraOn(assistCameraList.contains(videoContainerWindow.getVideoWindow().getUserModel()
                                .getNumber()));
                    }
                });

        Disposable screenShareDisposable = mLiveRoom.getDocListVM()
                .getPublishSubjectOfStudentScreenShare()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(screenShareList -> {
                    // Same pattern again for the screen-share badge; UtilsKt.isEmptyList replaces
                    // the explicit null-or-empty test.
                    this.screenShareList = screenShareList;
                    if (UtilsKt.isEmptyList(screenShareList)) {
                        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                            videoContainerWindow.getVideoWindow().setScreenShareOn(false);
                        }
                        return;
                    }
                    for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                        videoContainerWindow.getVideoWindow().setScreenShareOn(screenShareList.contains(videoContainerWindow.getVideoWindow().getUserModel()
                                .getNumber()));
                    }
                });


        // The filter runs before the switch to the main thread, so the window is looked up again
        // here in case it was removed in between.
        Disposable playerViewRemoveDisposable = router.getSubjectByKey(EventKey.PlayerViewRemove)
                .ofType(VideoWindow.class)
                .filter(blackboardVideoWindow -> null != mSpeakVideos.get(blackboardVideoWindow.getUserId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(blackboardVideoWindow -> {
                            VideoContainerWindow videoContainerWindow = mSpeakVideos.get(blackboardVideoWindow.getUserId());
                            if (videoContainerWindow == null) {
                                return;
                            }
                            // A window leaving the blackboard goes back beneath other surfaces,
                            // and in board layout it drops to the low stream. It returns to its
                            // seat only for main-camera or screen-share windows.
                            videoContainerWindow.getVideoWindow().setZOrderMediaOverlay(false);
                            if (isBoardLayout()) {
                                videoContainerWindow.getVideoWindow().setRemoteVideoStreamType(
                                        BJYRtcCommon.DualStreamType.VIDEO_STREAM_LOW);
                            }
                            if (blackboardVideoWindow.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera
                                    || blackboardVideoWindow.isScreenShare()) {
                                videoContainerWindow.backToSeat(blackboardVideoWindow);  //缩回座位
                            }
                        }
                );

        //监听上台
        Disposable subscriptionOfUpToSeatContainer = router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAdd()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(lpResRoomUserInModel -> {
                    // Handles a stage addition. Inactive or invisible users are ignored. For this
                    // client, the model is stored with video on after class start and default
                    // audio by role; it stops early if the active-user snapshot has not yet been
                    // handled, because that handler appends the model itself.
                    LPUserModel userModel = (LPUserModel) lpResRoomUserInModel.getUser();
                    if (!router.getLiveRoom().getOnlineUserVM().isActiveUser(userModel)) {
                        return;
                    }
                    if (userModel.status == LPConstants.LPUserState.Invisible) {
                        return;
                    }
                    if (userModel.equals(router.getLiveRoom().getCurrentUser())) {
                        mySelfUserActiveModel = new LPMediaModel();
                        mySelfUserActiveModel.user = userModel;
                        mySelfUserActiveModel.videoOn = router.getLiveRoom().isClassStarted();
                        mySelfUserActiveModel.keepAlive = true;

                        //老师上课后默认打开麦克风，助教默认关闭，学生按配置决定
                        boolean defAudioOn = router.getLiveRoom().getCurrentUser().getType()
                                == LPConstants.LPUserType.Teacher
                                ? router.getLiveRoom().isClassStarted()
                                : router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant
                                ? false
                                : router.getLiveRoom().isClassStarted() && router.getLiveRoom().getPartnerConfig().liveStudentDefaultAudioOn == 1;

                        mySelfUserActiveModel.audioOn = defAudioOn;
                        if (!isInitActiveUserComplete) {
                            return;
                        }
                    }
                    if (mSpeakVideos.get(userModel.getUserId()) == null) {
                        if (userModel.equals(router.getLiveRoom().getCurrentUser())) {
                            mSpeakList.add(mySelfUserActiveModel);
                            addVideo(mySelfUserActiveModel, router.getLiveRoom().isClassStarted());
                        } else {
                            // Another user's window starts with audio and video off but keepAlive,
                            // and it is shown only if class has started.
                            LPMediaModel mediaModel = new LPMediaModel();
                            mediaModel.user = userModel;
                            mediaModel.audioOn = false;
                            mediaModel.videoOn = false;
                            mediaModel.keepAlive = true;
                            mSpeakList.add(mediaModel);
                            addVideo(mediaModel, router.getLiveRoom().isClassStarted());
                        }
                    }
                    // Media state is refreshed and a reminder shown even when the user already had
                    // a window.
                    router.getLiveRoom().getOnlineUserVM().updateMediaState();
                    // The reminder text takes the user's name passed through
                    // UtilsKt.getEncodePhoneNumber.
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getResources().getString(R.string.bjysc_seat_up_tips, UtilsKt.getEncodePhoneNumber(lpResRoomUserInModel.getUser().getName())));
                });

        //监听离台
        Disposable subscriptionOfDownFromSeatContainer = router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserRemove()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(lpResRoomUserInModel -> {
                    // Handles a stage removal. On a teacher client, every paint color assigned to
                    // the leaving user's number is copied into the cached color map, and the map
                    // is stored back. The window's audio and video are closed before it is
                    // destroyed, and this client's own model is cleared when it is the one
                    // leaving.
                    LPLogger.d(TAG, "user_active_remove: " + lpResRoomUserInModel.getUser().getName());
                    IUserModel iUserModel = lpResRoomUserInModel.getUser();
                    VideoContainerWindow videoContainerWindow = mSpeakVideos.get(lpResRoomUserInModel.getUser().getUserId());
                    if (videoContainerWindow != null) {

                        if (router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
                            Map<String, String> authPaintColors = router.getLiveRoom().getAuthPaintColor();
                            Map<String, String> cachePaintColors = router.getMapValueByKey(EventKey.CachePaintColorMap, String.class, String.class);
                            // A null auth map is treated as empty, so the loop below simply does
                            // nothing.
                            if (authPaintColors == null) {
                                authPaintColors = new HashMap<>();
                            }
                            for (String color : authPaintColors.keySet()) {
                                if (authPaintColors.get(color).equals(videoContainerWindow.getVideoWindow().getUserModel().getNumber())) {
                                    cachePaintColors.put(color, videoContainerWindow.getVideoWindow().getUserModel().getNumber());
                                    router.setObjectByKey(EventKey.CachePaintColorMap, cachePaintColors);
                                }
                            }
                        }

                        videoContainerWindow.getVideoWindow().closeAV();
                        removeVideo(videoContainerWindow.getMediaModel());
                    }
                    if (iUserModel.equals(router.getLiveRoom().getCurrentUser())) {
                        mySelfUserActiveModel = null;
                    }

                    // The stage-down reminder is shown even when the user had no window.
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getResources().getString(R.string.bjysc_seat_down_tips, UtilsKt.getEncodePhoneNumber(lpResRoomUserInModel.getUser().getName())));

                });

        Disposable userAddDenyDisposable = router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAddDeny()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(lpResRoomUserInModel -> {

                    // Delegates to an overridable hook; the default shows a seat-full error.
                    onActiveUserDeny(lpResRoomUserInModel);

                });

        // Acts only on ADD actions for users with a seat window. The seat shows its placeholder,
        // and PlayerViewAdd carries a copy of the update model so that receivers do not share the
        // view model's instance.
        Disposable playerViewUpdateDisposable = mLiveRoom.getMediaVM().getObservableOfPlayerViewUpdate()
                .filter(viewUpdateModel -> viewUpdateModel.action != null && !mSpeakVideos.isEmpty())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(viewUpdateModel -> {
                    if (viewUpdateModel.action == LPConstants.LPPlayerAction.ADD) {
                        VideoContainerWindow videoContainerWindow = mSpeakVideos.get(viewUpdateModel.id);
                        if (null == videoContainerWindow) {
                            return;
                        }
                        videoContainerWindow.showPlaceholder();
                        router.getSubjectByKey(EventKey.PlayerViewAdd).onNext(
                                new PlayerViewActionModel(videoContainerWindow.getMediaModel().getUser().getNumber(),
                                        videoContainerWindow.getVideoWindow(),
                                        LPPlayerViewUpdateModel.copy(viewUpdateModel)));
                    }


                });
        Disposable videoResumeButtonDisposable = router.getSubjectByKey(EventKey.ResumeButton)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isShowResumeButton -> {
                    // Only a teacher client's own window shows or hides the resume button.
                    if (BaseUtilsKt.isTeacher(router.getLiveRoom().getCurrentUser())) {
                        VideoContainerWindow teacherWindow = mSpeakVideos.get(mLiveRoom.getCurrentUser().getUserId());
                        if (teacherWindow != null) {
                            if (isShowResumeButton) {
                                teacherWindow.showResumeButton();
                            } else {
                                teacherWindow.hideResumeButton();
                            }
                        }
                    }
                });

        // These subscriptions and the ones added inline above all live in compositeDisposable,
        // owned by the base layer.
        compositeDisposable.add(playerViewUpdateDisposable);
        compositeDisposable.add(classStartDisposable);
        compositeDisposable.add(disposableOfUserMore);
        compositeDisposable.add(activeUsersdisposable);

        compositeDisposable.add(userInDisposable);
        compositeDisposable.add(userOutDisposable);
        compositeDisposable.add(mediaStateDisposable);

        compositeDisposable.add(groupInfoDisposable);
        compositeDisposable.add(speakApplyDisposable);
        compositeDisposable.add(speakResponseDisposable);
        compositeDisposable.add(speakApplyDenyDisposable);
        compositeDisposable.add(awardDisposable);
        compositeDisposable.add(micOnDisposable);
        compositeDisposable.add(drawAuthDisposable);
        compositeDisposable.add(playerViewRemoveDisposable);
        compositeDisposable.add(subscriptionOfUpToSeatContainer);
        compositeDisposable.add(subscriptionOfDownFromSeatContainer);
        compositeDisposable.add(userAddDenyDisposable);
        compositeDisposable.add(pptAuthDisposable);
        compositeDisposable.add(assistCameraDisposable);
        compositeDisposable.add(screenShareDisposable);
        compositeDisposable.add(videoResumeButtonDisposable);

    }

    /**
     * Subclass hook; returning false stops an agreed hand-raise from attaching recorder audio.
     */
    protected boolean handsAutoAttachAudio() {
        return true;
    }

    @SuppressWarnings("unused")
    protected void onActiveUserDeny(LPResRoomUserInModel lpResRoomUserInModel) {
        router.getSubjectByKey(EventKey.ReminderErrorMessage).onNext(
                getContext().getString(R.string.bjy_group_seat_full_tip)
        );
    }

    /**
     * 进入教室上麦
     * 非老师：为老师预留座位；老师：在不超过最大发言数的前提下请求学生上台
     */
    private void requestUpToSeat(List<IUserModel> iUserModels) {
        //如果是非老师，需要默认把老师所占的座位给预留出来
        if (router.getLiveRoom().getCurrentUser().getType() != LPConstants.LPUserType.Teacher) {
            // A non-teacher client reserves the teacher's slot. The first teacher in the batch who
            // has no window gets a placeholder model with audio and video off and keepAlive, shown
            // only after class start, and the method then returns without staging anyone.
            for (IUserModel user : iUserModels) {
                if (user.getType() == LPConstants.LPUserType.Teacher) {
                    if (mSpeakVideos.containsKey(user.getUserId()))
                        continue;
                    LPMediaModel mediaModel = new LPMediaModel();
                    mediaModel.user = (LPUserModel) user;
                    mediaModel.audioOn = false;
                    mediaModel.videoOn = false;
                    mediaModel.keepAlive = true;
                    mSpeakList.add(mediaModel);
                    addVideo(mediaModel, router.getLiveRoom().isClassStarted());
                    break;
                }
            }
            return;
        }
        // A teacher client auto-stages only when autoOnStage allows it and mSpeakVideos.size()
        // does not exceed maxSpeakers.
        if (!autoOnStage()) {
            return;
        }

        // 不能超过最大发言数量
        if (mSpeakVideos.size() > maxSpeakers) {
            return;
        }
        // 需要上台的人数
        int userCount = iUserModels.size();
        // Example: maxSpeakers 6, 10 users in the batch and 2 windows give maxCount = min(10, 6) -
        // 2 + 1 = 5. The check below runs before count increases, so requests continue while count
        // is 0..4, which is up to maxCount = 5 students.
        int maxCount = Math.min(userCount, maxSpeakers) - mSpeakVideos.size() + 1;
        int count = 0;
        for (int i = 0; i < userCount; i++) {
            IUserModel iUserModel = iUserModels.get(i);
            // Only students without a window count toward maxCount; teachers, assistants and users
            // already seated are skipped.
            if (iUserModel.getType() == LPConstants.LPUserType.Student
                    && !mSpeakVideos.containsKey(iUserModel.getUserId())) {
                if (count >= maxCount) {
                    break;
                }
                router.getLiveRoom().getOnlineUserVM().requestAddActiveUser(iUserModel);
                count++;
                LPLogger.d(TAG, "requestUpToSeat: " + iUserModel.getName());
            }
        }
    }

    /**
     * When the room has backup seats, the room's own autoOnStage setting decides; with no backup
     * seats, auto-staging is always on.
     */
    protected boolean autoOnStage() {
        if (router.getLiveRoom().getMaxBackUpUsers() > 0) {
            return router.getLiveRoom().autoOnStage();
        }
        return true;
    }

    /**
     * Stores every board position under AllPlayerViewList, which switchLayoutMode replays later; a
     * null update becomes an empty set so the stored value is never null. Each position whose user
     * is in mSpeakList gets a window, created with video off if missing, and in board layout a
     * PlayerViewAdd carrying that user's id. Nothing happens when mSpeakList is empty.
     */
    private void sendSyncPlayView(LPPlayerViewUpdateModel viewUpdateModel) {
        if (mSpeakList.isEmpty()) {
            return;
        }
        if (viewUpdateModel == null) {
            viewUpdateModel = new LPPlayerViewUpdateModel();
            viewUpdateModel.all = new HashSet<>();
        }
        Set<LPPlayerViewUpdateModel.PlayerPosition> allSet = viewUpdateModel.all;
        router.setObjectByKey(EventKey.AllPlayerViewList, allSet);
        if (viewUpdateModel.all.size() > 0) {
            for (LPPlayerViewUpdateModel.PlayerPosition playerPosition : viewUpdateModel.all) {
                if (getIUserModel(playerPosition.id) == null) {
                    continue;
                }
                if (mSpeakVideos.get(playerPosition.id) == null) {
                    IMediaModel model = getIUserModel(playerPosition.id);
                    addVideo(model, false);
                }
                VideoContainerWindow videoContainerWindow = mSpeakVideos.get(playerPosition.id);
                if (null != videoContainerWindow) {
                    if(isBoardLayout){
                        LPPlayerViewUpdateModel lpPlayerViewUpdateModel = LPPlayerViewUpdateModel.copy(viewUpdateModel);
                        lpPlayerViewUpdateModel.id = playerPosition.id;
                        videoContainerWindow.showPlaceholder();
                        router.getSubjectByKey(EventKey.PlayerViewAdd).onNext(
                                new PlayerViewActionModel(videoContainerWindow.getMediaModel().getUser().getNumber(),
                                        videoContainerWindow.getVideoWindow(),
                                        lpPlayerViewUpdateModel));
                    }
                }
            }
        }

    }

    /**
     * Linear search of mSpeakList by user id that returns the first matching media model, or null.
     */
    private IMediaModel getIUserModel(String uid) {
        for (IMediaModel iMediaModel : mSpeakList) {
            if (iMediaModel.getUser().getUserId().equals(uid)) {
                return iMediaModel;
            }
        }
        return null;
    }

    /**
     * Takes the full size offered, then measures the children per mode. In 1v1 the child limits
     * are AT_MOST; in other modes they are EXACTLY. Children are fetched by index from 0, with the
     * placeholder counted first when it is attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childCount = mSpeakVideos.values().size();
        if (mLiveRoom.getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            // 1v1 never measures more than two slots: the placeholder counts only when fewer than
            // two windows exist.
            if (hasPlaceHolder && childCount < 2) {
                childCount++;
            }
            int menuSize = UtilsKt.getDp(menu_size_1v1);

            // Example: width 320 with ratio 9/16 gives 180, plus the menu strip converted from dp.
            height = (int) (width * videoRatio + menuSize);

            width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            for (int i = 0; i < childCount; i++) {
                View childAt = getChildAt(i);
                childAt.measure(width, height);
            }
        } else {
            if (hasPlaceHolder) {
                childCount++;
            }
            if (isBoardLayout) {
                if (childCount <= 6) {
                    // Up to six slots use the height for the width at 16:9; a height of 90 gives
                    // each slot a width of 160.
                    width = (int) (height / videoRatio);
                } else {
                    // Seven or more slots share the width evenly; a width of 1400 with 7 slots
                    // gives 200 each.
                    width = width / childCount;
                }
            } else {
                // Grid sizing counts the placeholder plus each window that is local, in the
                // viewer's group, or visible because media grouping is off or the viewer is not a
                // student. LayoutUtils turns that count into columns per line and number of lines,
                // and a count of 0 measures children at 0x0.
                int validChildCount = hasPlaceHolder ? 1 : 0;
                Object[] videoContainers = mSpeakVideos.values().toArray();
                for (Object videoContainerObj : videoContainers) {
                    boolean isLocalVideo = ((VideoContainerWindow) videoContainerObj).getVideoWindow().isLocalVideo();
                    // By operator precedence, the condition is local-or-same-group, and the
                    // ternary only restates it.
                    boolean shouldShow = isLocalVideo
                            || ((VideoContainerWindow) videoContainerObj).getMediaModel().getUser().getGroup() ==
                            router.getLiveRoom().getCurrentUser().getGroup() ? true : false;
                    if (!shouldShow) {
                        shouldShow = !router.getLiveRoom().getOnlineUserVM().isMediaGroup() ||
                                router.getLiveRoom().getCurrentUser().getType() != LPConstants.LPUserType.Student;
                    }
                    if (shouldShow) {
                        validChildCount++;
                    }
                }
                if (validChildCount == 0) {
                    height = 0;
                    width = 0;
                } else {
                    width = width / LayoutUtils.getMaxNumPerLine(validChildCount);
                    height = height / LayoutUtils.getLineCount(validChildCount);
                }
            }
            width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            for (int i = 0; i < childCount; i++) {
                View childAt = getChildAt(i);
                childAt.measure(width, height);
            }
        }
    }

    /**
     * Places the children in the order measured. 1v1 uses a two-slot stack or split; the other
     * templates use a centred single row in board layout or a grid otherwise. Windows of hidden
     * students or other groups get a zero-width or empty rectangle instead of being removed. After
     * every pass it emits RepositionVideoMenu so that menus follow the windows.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count;
        Object[] videoContainers = mSpeakVideos.values().toArray();
        count = videoContainers.length;
        if (mLiveRoom.getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            if (hasPlaceHolder) {
                if (count < 2) {
                    count++;
                }
            }
            int margin = UtilsKt.getDp(margin_1v1);

            if (isBoardLayout) {
                for (int i = 0; i < count; i++) {
                    View childAt = getChildAt(i);
                    // The 1v1 board stacks the slots vertically, and the second slot is pushed
                    // down by the margin.
                    int cTop = top + i * childAt.getMeasuredHeight();
                    int cBottom = top + (i + 1) * childAt.getMeasuredHeight();
                    if (i != 0) {
                        cTop += margin;
                        cBottom += margin;
                    }
                    childAt.layout(left, cTop, right, cBottom);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    View childAt = getChildAt(i);
                    // Non-board 1v1: a single slot spans the width and is vertically centred; two
                    // slots split the width. With right at 800, slot 0 spans 0 to 400 and slot 1
                    // spans 400 to 800.
                    switch (count) {
                        case 1:
                            childAt.layout(left,
                                    top + (getMeasuredHeight() - childAt.getMeasuredHeight()) / 2,
                                    right,
                                    bottom);
                            break;
                        case 2:
                            childAt.layout(left + right * i / 2,
                                    top + (getMeasuredHeight() - childAt.getMeasuredHeight()) / 2 + margin,
                                    right * (i + 1) / 2,
                                    bottom + margin);
                            break;
                    }
                }
            }
        } else {
            // Counts the slots actually shown. Other students' windows are hidden only in board
            // layout, because shouldShow is forced true otherwise. Other groups' windows are
            // dropped for a student viewer under media grouping, and the placeholder adds one.
            int validChildCount = 0;
            int placeCount = hasPlaceHolder ? 1 : 0;
            for (Object videoContainerObj : videoContainers) {
                boolean currentTeacher = ((VideoContainerWindow) videoContainerObj).getMediaModel().getUser().getType() == LPConstants.LPUserType.Teacher ||
                        ((VideoContainerWindow) videoContainerObj).getMediaModel().getUser().getType() == LPConstants.LPUserType.Assistant;
                boolean isLocalVideo = ((VideoContainerWindow) videoContainerObj).getVideoWindow().isLocalVideo();
                boolean sameGroup = isLocalVideo
                        || ((VideoContainerWindow) videoContainerObj).getMediaModel().getUser().getGroup() ==
                        router.getLiveRoom().getCurrentUser().getGroup() ? true : false;
                if (!sameGroup) {
                    sameGroup = !router.getLiveRoom().getOnlineUserVM().isMediaGroup() ||
                            router.getLiveRoom().getCurrentUser().getType() != LPConstants.LPUserType.Student;
                }
                boolean shouldShow = !disableOtherStudentVideo || currentTeacher || isLocalVideo || BaseUtilsKt.isAdmin(router.getLiveRoom()) || !isBoardLayout;
                if (shouldShow && sameGroup) {
                    validChildCount++;
                }
            }
            validChildCount += placeCount;
            // 已排布的窗口数
            int groupCount = 0;
            // 被隐藏的其他分组窗口数
            int disableCount = 0;
            for (int i = 0; i < videoContainers.length + placeCount; i++) {
                int cLeft = 0;
                int cRight = 0;
                int cTop = 0;
                int cBottom = 0;
                View childAt = getChildAt(i);
                boolean self = false;
                boolean isGroup = false;

                // Child 0 is the placeholder when placeCount is 1, so window data is read at index
                // i - placeCount. self marks a student window hidden by the switch, and isGroup
                // marks another group's window.
                if (placeCount == 0 || i != 0) {
                    boolean currentTeacher = ((VideoContainerWindow) (videoContainers[(i - placeCount)])).getMediaModel().getUser().getType() == LPConstants.LPUserType.Teacher ||
                            ((VideoContainerWindow) (videoContainers[(i - placeCount)])).getMediaModel().getUser().getType() == LPConstants.LPUserType.Assistant;
                    boolean isLocalVideo = ((VideoContainerWindow) (videoContainers[(i - placeCount)])).getVideoWindow().isLocalVideo();
                    self = this.disableOtherStudentVideo && !currentTeacher && !isLocalVideo;

                    if (router.getLiveRoom().getOnlineUserVM().isMediaGroup()) {
                        if (router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                            if (((VideoContainerWindow) (videoContainers[(i - placeCount)])).getMediaModel().getUser().getGroup()
                                    != router.getLiveRoom().getCurrentUser().getGroup()) {
                                isGroup = true;
                            }
                        }
                    }
                }

                if (isBoardLayout) {
                    if (!self && !isGroup) {
                        // Shown slots sit side by side, centred as a block. With width 1000, child
                        // width 160 and 3 shown, they start at 260, 420 and 580. Hidden slots get
                        // left and right of 0 and take no space.
                        cLeft = (getMeasuredWidth() - childAt.getMeasuredWidth() * validChildCount) / 2 + childAt.getMeasuredWidth() * groupCount;
                        cRight = cLeft + childAt.getMeasuredWidth();
                        groupCount++;
                    }
                    cTop = top;
                    cBottom = bottom;
                } else if (isGroup) {
                    // Skipped other-group windows are counted so that later windows close the gap
                    // in the grid index.
                    disableCount++;
                } else if (validChildCount != 0) {
                    // currentLine is columns per row and col is actually the row index. Rows share
                    // the height equally, the last row is centred, and non-last rows and columns
                    // lose 1px for a separator. For example, with 3 per row and 5 windows there
                    // are two rows, and the second row of two starts half a cell in.
                    int currentLine = LayoutUtils.getMaxNumPerLine(validChildCount);
                    int col = (i - disableCount) / currentLine;
                    int itemHeight = (int) (getMeasuredHeight() / Math.ceil((double) validChildCount / currentLine));
                    cTop = top + col * itemHeight;
                    cBottom = cTop + itemHeight - ((col + 1) * currentLine >= validChildCount ? 0 : 1);
                    int itemLeft = 0;
                    int itemWidth = getMeasuredWidth() / currentLine;
                    int nextLineCount = Math.min(validChildCount - (currentLine * col), currentLine);
                    itemLeft = (currentLine - nextLineCount) * itemWidth / 2;
                    cLeft = itemLeft + ((i - disableCount) - currentLine * col) * itemWidth;
                    cRight = cLeft + itemWidth - (((i - disableCount) + 1) / currentLine != col ? 0 : 1);
                }
                childAt.layout(cLeft, cTop, cRight, cBottom);
            }
        }


        router.getSubjectByKey(EventKey.RepositionVideoMenu).onNext(0);
    }


    /**
     * Keeps the child order teacher, assistants, students, which matches the mSpeakVideos order
     * built by addVideo and which onLayout relies on. The teacher goes to index 0, replacing the
     * placeholder. An assistant takes the teacher's place when 1v1 teacher-off-stage is enabled
     * and the teacher is not active; otherwise it goes before the first student view, or last.
     */
    @Override
    public void addWindow(IWindow window) {
        VideoContainerWindow videoContainerWindow = (VideoContainerWindow) window;
        if (videoContainerWindow.getMediaModel().getUser().getType() == LPConstants.LPUserType.Teacher) {
            removeEmptyView();
            addView(window.getView(), 0);
        } else if (videoContainerWindow.getMediaModel().getUser().getType() == LPConstants.LPUserType.Assistant) {
            //如果1v1老师不在台上，则把助教窗口画面，放至到老师位置(最前面)
            if (router.getLiveRoom().getOnlineUserVM().enable1v1TeacherOffStage()
                    && !router.getLiveRoom().getOnlineUserVM().isActiveUser(router.getLiveRoom().getTeacherUser())) {
                removeEmptyView();
                addView(window.getView(), 0);
                return;
            }

            int childCount = getChildCount();
            int index = -1;
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof Boolean && (Boolean) tag) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                addView(window.getView());
            } else {
                addView(window.getView(), index);
            }
        } else {
            View view = window.getView();
            // Student views are tagged true so the assistant branch can find the first student
            // view.
            view.setTag(true);
            addView(view);
        }
    }

    /**
     * 奖励用户
     */
    private void awardUser(IUserModel userModel, String key) {
        // Click handler for a window's award button, ignored before class starts. A user without a
        // record starts at count 1, with every enabled type at 0 and this type at 1. An existing
        // record with count 2 and like 1, given "like", becomes count 3 and like 2. The whole
        // record map is sent with the request.
        final String userNumber = userModel.getNumber();
        if (!router.getLiveRoom().isClassStarted()) {
            return;
        }

        LPAwardUserInfo userInfo = awardRecord.get(userNumber);
        if (userInfo == null) {
            Map<String, Integer> typeCount = getTypeCount();
            typeCount.put(key, 1);
            userInfo = new LPAwardUserInfo(1, typeCount);
        } else {
            userInfo.count++;
            if (userInfo.typeCount == null) {
                userInfo.typeCount = getTypeCount();
            }
            Integer keyCount = userInfo.typeCount.get(key);
            if (keyCount == null) {
                userInfo.typeCount.put(key, 1);
            } else {
                userInfo.typeCount.put(key, userInfo.typeCount.get(key) + 1);
            }
        }
        userInfo.name = userModel.getName();
        awardRecord.put(userNumber, userInfo);
        router.getLiveRoom().requestAward(userNumber, key, awardRecord);
    }

    /**
     * 获取奖励类别
     */
    private Map<String, Integer> getTypeCount() {
        // Zero counters for every award type whose config has isEnable equal to 1.
        Map<String, Integer> map = new HashMap<>();
        LPAwardConfig[] awardConfigs = router.getLiveRoom().getAwardConfigs();
        for (LPAwardConfig lpAwardConfig : awardConfigs) {
            if (lpAwardConfig.isEnable == 1) {
                map.put(lpAwardConfig.key, 0);
            }
        }
        return map;
    }

    /**
     * 新增音视频窗口，老师在首位
     */
    protected void addVideo(IMediaModel iMediaModel, boolean video_on) {

        // Ignores null models and users who already have a window, so each user id maps to at most
        // one window.
        if (iMediaModel == null || mSpeakVideos.containsKey(iMediaModel.getUser().getUserId())) {
            return;
        }
        IUserModel iUserModel = iMediaModel.getUser();
        VideoContainerWindow videoContainerWindow =
                new VideoContainerWindow(getContext(), VideoWindow.newInstance(getContext(), router), false);
        videoContainerWindow.initMediaModel(iMediaModel);
        videoContainerWindow.bindToSeat(this);
        videoContainerWindow.getVideoWindow().setAwardClickListener(this::awardUser);
        if (iUserModel.getType() == LPConstants.LPUserType.Teacher) {
            // LinkedHashMap keeps insertion order, so rebuilding the map puts the teacher first:
            // {s1, s2} becomes {t, s1, s2}.
            LinkedHashMap<String, VideoContainerWindow> temp = new LinkedHashMap<>(mSpeakVideos);
            mSpeakVideos.clear();
            mSpeakVideos.put(iUserModel.getUserId(), videoContainerWindow);
            mSpeakVideos.putAll(temp);
            LPLogger.d(TAG, "addVideo: type= teacher"
                    + "..." + iUserModel.getName()
                    + "...userId=" + iUserModel.getUserId()
                    + "...videoOn=" + iMediaModel.isVideoOn()
                    + "....audioOn=" + iMediaModel.isAudioOn()
            );
        } else {
            if (iUserModel.getType() == LPConstants.LPUserType.Assistant) {
                LinkedHashMap<String, VideoContainerWindow> temp = new LinkedHashMap<>();
                boolean hasInsert = false;
                for (VideoContainerWindow videoWindow : mSpeakVideos.values()) {
                    // The assistant is inserted before the first student, so {t, s1} plus a
                    // becomes {t, a, s1}; with no students it is appended.
                    if (!hasInsert && videoWindow.getMediaModel().getUser().getType() == LPConstants.LPUserType.Student) {
                        temp.put(iUserModel.getUserId(), videoContainerWindow);
                        hasInsert = true;
                    }
                    temp.put(videoWindow.getMediaModel().getUser().getUserId(), videoWindow);
                }
                if (!hasInsert) {
                    temp.put(iUserModel.getUserId(), videoContainerWindow);
                }
                mSpeakVideos.clear();
                mSpeakVideos.putAll(temp);
            } else {
                mSpeakVideos.put(iUserModel.getUserId(), videoContainerWindow);
            }
            // Permission badges and award counts are restored from cached state only for
            // non-teacher windows.
            if (drawingAuthList != null && drawingAuthList.contains(iUserModel.getNumber())) {
                videoContainerWindow.getVideoWindow().setDrawAuthOn(true);
            }
            if (pptAuthList != null && pptAuthList.contains(iUserModel.getNumber())) {
                videoContainerWindow.getVideoWindow().setPPTAuthOn(true);
            }
            if (assistCameraList != null && assistCameraList.contains(iUserModel.getNumber())) {
                videoContainerWindow.getVideoWindow().setAssistCameraOn(true);
            }
            if (screenShareList != null && screenShareList.contains(iUserModel.getNumber())) {
                videoContainerWindow.getVideoWindow().setScreenShareOn(true);
            }
            if (awardRecord.get(iUserModel.getNumber()) != null) {
                videoContainerWindow.getVideoWindow().setAwardCount(awardRecord.get(iUserModel.getNumber()).count);
            }

            LPLogger.d(TAG, "addVideo: type= student"
                    + "..." + iUserModel.getName()
                    + "...userId=" + iUserModel.getUserId()
                    + "...videoOn=" + iMediaModel.isVideoOn()
                    + "....audioOn=" + iMediaModel.isAudioOn()
            );
        }
        addWindow(videoContainerWindow);
        // A window added with video off turns both icons off, and when the window pulls audio only
        // it also marks remote video closed. A local window otherwise publishes, passing the
        // hand-up flag; a remote one applies the model's state.
        if (!video_on) {
            if (videoContainerWindow.getVideoWindow().getEnablePullAudioOnly()) {
                videoContainerWindow.getVideoWindow().setVideoRemoteClose(1);
            }
            videoContainerWindow.getVideoWindow().setVideoOn(false);
            videoContainerWindow.getVideoWindow().setAudioOn(false);
        } else if (videoContainerWindow.getVideoWindow().isLocalVideo()) {
            mSpeakVideos.get(router.getLiveRoom().getCurrentUser().getUserId()).getVideoWindow().publishLocalStream(iMediaModel.isHandUp());
            LPLogger.d(TAG, "addVideo: has permissions,publish......");
        } else {
            videoContainerWindow.getVideoWindow().changeVideoState(iMediaModel);
        }
        // Group lookup falls back to group 0. The color is applied only for a real group id, and
        // the group item only under media grouping.
        SparseArray<LPGroupItem> groupMap = router.getLiveRoom().getOnlineUserVM().getGroupMap();
        LPGroupItem lpGroupItem = groupMap.get(iUserModel.getGroup());
        if (lpGroupItem == null) {
            lpGroupItem = new LPGroupItem(0);
        }
        if (lpGroupItem.groupItemModel == null) {
            lpGroupItem.groupItemModel = new GroupItem(0);
        }
        if (lpGroupItem.id != 0) {
            videoContainerWindow.getVideoWindow().setGroupColor(lpGroupItem.groupItemModel.color);
        }
        if (router.getLiveRoom().getOnlineUserVM().isMediaGroup()) {
            videoContainerWindow.getVideoWindow().setGroupItem(lpGroupItem.groupItemModel);
        }
    }

    /**
     * 删除窗口
     *
     * @param iMediaModel 媒体模型
     */
    protected void removeVideo(IMediaModel iMediaModel) {
        // Removes by the user id in the given model, but takes mSpeakList's entry from the
        // window's own model, which equals the stored one. A departing teacher brings back the
        // placeholder when allowed, unless 1v1 teacher-off-stage is on and the first remaining
        // speaker is an assistant with a window. HideVideoMenu is emitted even when there was no
        // window.
        String uid = iMediaModel.getUser().getUserId();
        VideoContainerWindow videoContainerWindow = mSpeakVideos.get(uid);
        if (videoContainerWindow != null) {
            mSpeakList.remove(videoContainerWindow.getMediaModel());
            mSpeakVideos.remove(uid);
            videoContainerWindow.onDestroy();
            removeWindow(videoContainerWindow);
            if(iMediaModel.getUser().getType() == LPConstants.LPUserType.Teacher && showTeacherPlaceholder()){
                boolean addEmptyView = true;
                if(!mSpeakList.isEmpty()){
                    if(router.getLiveRoom().getOnlineUserVM().enable1v1TeacherOffStage()){
                        IMediaModel model = mSpeakList.get(0);
                        //如果第一个用户是助教且已有窗口，则不需要显示老师占位图
                        if(model.getUser().getType() == LPConstants.LPUserType.Assistant){
                            VideoContainerWindow containerWindow = mSpeakVideos.get(model.getUser().getUserId());
                            if(containerWindow != null) {
                                addEmptyView = false;
                            }
                        }
                    }
                }
                if(addEmptyView) {
                    // Through addEmptyView: a study room outside Tutor mode at its start never made the placeholder.
                    addEmptyView();
                }
            }
        }
        router.getSubjectByKey(EventKey.HideVideoMenu).onNext(iMediaModel.getUser());
    }

    /**
     * True only if every listed permission is granted; an empty array gives true.
     */
    private boolean hasPermissions(String[] perms) {
        for (String perm : perms) {
            if (ActivityCompat.checkSelfPermission(getContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * Maps each window by user number and resets all windows to group 0 when the groups hold no
     * members. Otherwise, each listed member still in the map is removed from it as it is styled,
     * so the first group that lists it wins. Windows left over belong to no group and are reset.
     */
    private void setGroup(List<LPGroupItem> group) {
        // <number, container>
        Map<String, VideoContainerWindow> speakNums = new HashMap<>();
        for (Map.Entry<String, VideoContainerWindow> entry : mSpeakVideos.entrySet()) {
            VideoContainerWindow videoContainerWindow = entry.getValue();
            speakNums.put(videoContainerWindow.getMediaModel().getUser().getNumber(), videoContainerWindow);
        }

        int totalCount = 0;
        for (LPGroupItem lpGroupItem : group) {
            totalCount += lpGroupItem.count;
        }
        if (totalCount == 0) {
            //如果分组总人数为0，则清除所有人的组别
            for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
                videoContainerWindow.getVideoWindow().setGroupItem(new GroupItem(0));
            }
            requestLayout();
            return;
        }

        //遍历组别信息
        for (LPGroupItem lpGroupItem : group) {
            List<LPUserModel> userModelList = lpGroupItem.userModelList;
            //遍历组别内的成员信息
            for (LPUserModel lpUserModel : userModelList) {
                //如果存在该成员信息
                if (speakNums.containsKey(lpUserModel.number)) {
                    GroupItem groupItemModel = lpGroupItem.groupItemModel;
                    if (groupItemModel != null) {
                        VideoContainerWindow videoContainerWindow = speakNums.remove(lpUserModel.number);
                        if (videoContainerWindow != null) {
                            videoContainerWindow.getVideoWindow().setGroupColor(groupItemModel.color);
                            if (router.getLiveRoom().getOnlineUserVM().isMediaGroup()) {
                                videoContainerWindow.getVideoWindow().setGroupItem(groupItemModel);
                            } else {
                                // Without media grouping, only group 0 items are set on the
                                // window, and other groups show only their color.
                                if (groupItemModel.id == 0) {
                                    videoContainerWindow.getVideoWindow().setGroupItem(groupItemModel);
                                }
                            }
                        }
                    }

                }
            }
        }
        //不在任何分组中的成员清除组别
        for (VideoContainerWindow videoContainerWindow : speakNums.values()) {
            if (videoContainerWindow != null) {
                videoContainerWindow.getVideoWindow().setGroupItem(new GroupItem(0));
            }
        }
        requestLayout();
    }

    /**
     * Clears only the group colors; group items are reset separately by the callers.
     */
    private void cancelGroup() {
        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
            videoContainerWindow.getVideoWindow().clearGroupColor();
        }
    }

    /**
     * @param videoDragLayer 带有拖动功能的viewGroup,用于视频布局和可拖动布局的管理
     */
    public void setVideoDragLayer(VideoDragLayer videoDragLayer) {
        // When the drag layer resets a window, it goes back to its seat if the user still has one.
        this.videoDragLayer = videoDragLayer;
        videoDragLayer.setOnVideoResetListener((uid, videoWindow) -> {
            if (mSpeakVideos.containsKey(uid)) {
                mSpeakVideos.get(uid).backToSeat(videoWindow);
            }
        });
    }

    public VideoDragLayer getDragLayer() {
        return videoDragLayer;
    }

    /**
     * 视频布局切换
     */
    public void switchLayoutMode(boolean isBoardLayout) {
        // The flag is stored first so later measure and layout passes use it. Entering board mode
        // replays each stored board position as an ADD, so seats show placeholders again. An empty
        // map returns early and also skips the margin update below, as does a missing position
        // set.
        this.isBoardLayout = isBoardLayout;

        //切换到视频会议模式时，重新发送已上黑板的画面
        if (isBoardLayout) {
            if (router.getValueByKey(EventKey.AllPlayerViewList, Set.class) == null) {
                return;
            }
            Set<LPPlayerViewUpdateModel.PlayerPosition> playerPositionSet = router.getSetByKey(EventKey.AllPlayerViewList, LPPlayerViewUpdateModel.PlayerPosition.class);
            Set<LPPlayerViewUpdateModel.PlayerPosition> playerPositionList = new HashSet<>(playerPositionSet);
            for (LPPlayerViewUpdateModel.PlayerPosition playerPosition : playerPositionList) {
                LPPlayerViewUpdateModel model = new LPPlayerViewUpdateModel();
                model.action = LPConstants.LPPlayerAction.ADD;
                model.all = playerPositionList;
                model.id = playerPosition.id;
                model.mediaId = playerPosition.mediaId;

                if (mSpeakVideos.isEmpty()) {
                    return;
                }
                VideoContainerWindow videoContainerWindow = mSpeakVideos.get(model.id);
                if (null == videoContainerWindow) {
                    continue;
                }
                videoContainerWindow.showPlaceholder();
                router.getSubjectByKey(EventKey.PlayerViewAdd).onNext(
                        new PlayerViewActionModel(videoContainerWindow.getMediaModel().getUser().getNumber(),
                                videoContainerWindow.getVideoWindow(),
                                model));
            }
        }


        // Board layout uses no margin around each window's video view, while drag layout leaves a
        // 1px border; only FrameLayout parameters are changed.
        for (int i = 0; i < mSpeakVideos.size(); i++) {
            View bgView = ((VideoContainerWindow) mSpeakVideos.values().toArray()[i]).getVideoWindow().getView();
            if (bgView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams bgParams = (FrameLayout.LayoutParams) bgView.getLayoutParams();
                if (isBoardLayout) {
                    bgParams.setMargins(0, 0, 0, 0);
                } else {
                    bgParams.setMargins(1, 1, 1, 1);
                }
                bgView.setLayoutParams(bgParams);
            }
        }
    }

    /**
     * 返回视频显示模式
     *
     * @return true:视频会议模式， false:拖动布局模式
     */
    public boolean isBoardLayout() {
        return isBoardLayout;
    }

    @Override
    public void onDestroy() {
        // Destroys every seat window, clears the award record and drops the drag-layer and room
        // references; mSpeakList is not cleared here.
        super.onDestroy();
        clearSpeakVideo();
        if (awardRecord != null) {
            awardRecord.clear();
        }
        videoDragLayer = null;
        mLiveRoom = null;
    }

    /**
     * Destroys each window and empties the map; a null or empty map does nothing.
     */
    private void clearSpeakVideo() {
        if (mSpeakVideos == null || mSpeakVideos.isEmpty()) {
            return;
        }
        for (VideoContainerWindow videoContainerWindow : mSpeakVideos.values()) {
            videoContainerWindow.onDestroy();
        }
        mSpeakVideos.clear();
    }


    //根据number查找在线用户
    public IUserModel getSpeakModelWithUserNumber(final String number) {
        // Checks the current user first, then scans the online users in order, returning the first
        // whose number matches, or null.
        if (router.getLiveRoom().getCurrentUser().getNumber().equals(number)) {
            return router.getLiveRoom().getCurrentUser();
        }
        int userCount = mLiveRoom.getOnlineUserVM().getUserCount();
        for (int i = 0; i < userCount; i++) {
            if (number.equals(mLiveRoom.getOnlineUserVM().getUser(i).getNumber())) {
                return mLiveRoom.getOnlineUserVM().getUser(i);
            }
        }

        return null;
    }
}
