/*
 * Study-room video tile built on VideoWindow: it shows each user's study status, a running
 * study-duration timer, rank badges and leave state, and it drives the one-to-one tutor help flow.
 * setMediaModel binds the tile to a user. initStudyStatus paints the labels and replays the
 * current tutor pairs, then the tile re-subscribes to router subjects and study-room view-model
 * streams, most of them handled on the main thread. Tutor start and end events pass through
 * handleTutorHelpStart and handleTutorHelpEnd. These update lpStudyRoomTutorModel, isTutorHelping
 * and isSelfTutor, close or reopen remote streams, and refresh labels through showLabelChange.
 * Help requests go from startForHelp to requestTutorApply with a countdown, and end in endForHelp
 * or showEndForHelp; tiles coordinate through the shared StudyStatusForHelping subject.
 */
package com.baijiayun.groupclassui.window.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.util.KUtilsKt;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.widgets.dialog.NoteDialog;
import com.baijiayun.livecore.listener.OnCountDownListener;
import com.baijiayun.livecore.models.LPStudyRoomTutorModel;
import com.baijiayun.livecore.models.LPStudyUserStatus;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Study-room mode, leave state and tutor state decide this tile's placeholders, audio attachment,
 * touchability and local publishing, on top of the base window's behaviour.
 */
public class StudyVideoWindow extends VideoWindow {
    /**
     * True when the shown user has left or hung up, according to the latest active-user status. It
     * is only written for student tiles. It blocks touch, skips republishing on a mode switch, and
     * switches the labels and placeholder to the leave state.
     */
    private boolean isLeave = false;

    /**
     * Study time from the latest active-user status. It is the offset startStudyTimer adds to its
     * per-second tick, so it is counted in the same unit the timer increments each second.
     */
    private long selfStudyDuration = 0;

    /**
     * Every subscription is kept in its own field so that a later setMediaModel can dispose the
     * previous binding before subscribing again for the new user.
     */
    private Disposable disposableOfStudyRoomSwitch;
    private Disposable disposableOfPublishDefaultStream;
    private Disposable disposableOfStudyRank;
    private Disposable disposableOfActiveUserStatus;
    private Disposable disposableOfTutorApplyReq;
    private Disposable disposableOfTutorApplyRes;
    private Disposable disposableOfTutorStart;
    private Disposable disposableOfTutorEnd;
    private Disposable disposableOfTutorGroup;
    private Disposable disposableOfForHelp;
    private Disposable disposableOfUserAdd;
    private Disposable disposableOfUserRemove;


    /**
     * The duration timer is not added to the shared disposables. Each startStudyTimer call
     * replaces it, and onDestroy disposes it separately.
     */
    private Disposable disposableOfDurationTimer;

    /**
     * These three views are looked up only when single tutoring is enabled at construction;
     * otherwise they stay null, which is why the icon methods null-check them.
     */
    private TextView tvTutorAgree;
    private TextView tvTutorDisagree;
    private ImageView ivTutorHelp;

    /**
     * enableSingleTutor returns false when iRouter is null, so if the router is not yet set here
     * the tutor views are never wired.
     */
    protected StudyVideoWindow(Context context) {
        super(context);
        if (enableSingleTutor())
            initSingleTutorViews();
    }

    private void initSingleTutorViews() {
        tvTutorAgree = $.id(R.id.window_video_tutor_agree).view();
        tvTutorDisagree = $.id(R.id.window_video_tutor_disagree).view();

        ivTutorHelp = $.id(R.id.window_video_tutor_help_him).view();
        // The help icon is a two-step control: tapping it hides the icon and reveals the agree and
        // disagree buttons.
        ivTutorHelp.setOnClickListener(v -> {
            showTutorHandleIcon(true);
            showTutorHelpIcon(false);
        });
        // Both answers hide the buttons first and then send the decision for this tile's user id,
        // so a second tap cannot send another answer.
        tvTutorAgree.setOnClickListener(v -> {
            showTutorHandleIcon(false);
            iRouter.getLiveRoom().getStudyRoomVM().agreeTutorApply(getUserId());
        });
        tvTutorDisagree.setOnClickListener(v -> {
            showTutorHandleIcon(false);
            iRouter.getLiveRoom().getStudyRoomVM().disagreeTutorApply(getUserId());
        });


        // The same button toggles the request: while waiting it cancels through endForHelp,
        // otherwise it starts a new request.
        $.id(R.id.window_video_tutor_help).clicked(v -> {
            if (isWaitingHelp) {
                endForHelp();
            } else {
                startForHelp();
            }
        });
        $.id(R.id.window_video_tutor_help_waiting).background(new DrawableBuilder()
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .solidColor(0x66000000)
                .build());
        $.id(R.id.cl_top_left_tutor).background(new DrawableBuilder()
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .solidColor(0xFFFF1F49)
                .build());

        // Closing the tutor label does not end the session directly; endTutorHelp first asks for
        // confirmation in a dialog.
        $.id(R.id.window_tutor_close).clicked(v -> {
            endTutorHelp();
        });

    }

    /**
     * The null check on iRouter matters only in the constructor path; everywhere else the router
     * is dereferenced without a check.
     */
    private boolean enableSingleTutor() {
        return iRouter != null && iRouter.getLiveRoom().getStudyRoomVM().enableSingleTutor();
    }

    /**
     * Order matters here: super runs first so getUserId and mediaModel refer to the new user, and
     * initStudyStatus runs before the streams are subscribed. Each old subscription is disposed so
     * that rebinding a tile does not leave duplicate handlers running for the previous user.
     */
    @Override
    public void setMediaModel(IMediaModel iMediaModel) {
        super.setMediaModel(iMediaModel);
        initStudyStatus(iMediaModel);
        RxUtils.dispose(disposableOfStudyRoomSwitch);
        RxUtils.dispose(disposableOfPublishDefaultStream);
        RxUtils.dispose(disposableOfStudyRank);
        RxUtils.dispose(disposableOfActiveUserStatus);
        RxUtils.dispose(disposableOfTutorApplyReq);
        RxUtils.dispose(disposableOfTutorApplyRes);
        RxUtils.dispose(disposableOfTutorStart);
        RxUtils.dispose(disposableOfTutorEnd);
        RxUtils.dispose(disposableOfTutorGroup);
        RxUtils.dispose(disposableOfForHelp);
        RxUtils.dispose(disposableOfUserAdd);
        RxUtils.dispose(disposableOfUserRemove);
        // On a mode switch, the local tile (unless its user has left) detaches and republishes so
        // that publishLocalStream picks audio for the new mode. It then refreshes the placeholder
        // and labels without restarting the timer.
        disposableOfStudyRoomSwitch = iRouter.getSubjectByKey(EventKey.StudyRoomSwitch)
                .ofType(LPConstants.StudyRoomMode.class)
                .doOnNext(studyRoomMode -> {
                    if (isLocalVideo() && !isLeave) {
                        detachAVideo();
                        publishLocalStream();
                        changePlaceholderState(ivPlaceholder.getVisibility() != View.VISIBLE);
                    }
                })
                .subscribe(studyRoomMode -> updateUserStatus(studyRoomMode, false));

        // handleTutorHelpEnd emits PublishDefaultStream; only the local tile reacts, by
        // republishing with its mode-based audio choice.
        disposableOfPublishDefaultStream = iRouter.getPublishSubjectByKey(EventCode.PublishDefaultStream)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(o -> isLocalVideo())
                .subscribe(o -> publishLocalStream());

        // Each status list is flattened and matched to this tile by user number. isTutorHelping
        // and the duration are overwritten from the server on every match, and the timer is
        // restarted from the new duration.
        disposableOfActiveUserStatus = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfActiveUserStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(Observable::fromIterable)
                .filter(lpStudyUserStatus -> TextUtils.equals(lpStudyUserStatus.userNumber, iMediaModel.getUser().getNumber()))
                .subscribe(lpStudyUserStatus -> {
                    // Teacher and assistant tiles keep isLeave unchanged, so they never show the
                    // leave state from these updates.
                    if (!isAdminWindow()) {
                        isLeave = lpStudyUserStatus.isLeave == 1 || lpStudyUserStatus.isHangUp == 1;
                    }
                    isTutorHelping = lpStudyUserStatus.isTutor == 1;

                    selfStudyDuration = lpStudyUserStatus.duration;
                    updateUserStatus(iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode(), true);
                });

        // Because this is a BehaviorSubject, a newly bound tile receives the latest ranking at
        // once instead of waiting for the next update.
        BehaviorSubject<List<LPStudyUserStatus>> subjectByKey = iRouter.getSubjectByKey(EventKey.StudyRankList);
        disposableOfStudyRank = subjectByKey
                .flatMap(Observable::fromIterable).filter(lpStudyUserStatus -> TextUtils.equals(lpStudyUserStatus.userNumber, iMediaModel.getUser().getNumber()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyUserStatus -> {
                    ImageView imageView = $.id(R.id.window_study_rank).view();
                    int visibility = $.id(R.id.cl_top_left).view().getVisibility();
                    // Example: rank 2 in gallery layout on a student tile whose left label is
                    // visible shows rank_2; rank 4 fails the first test and stays GONE; rank 0
                    // passes the test but the default branch below hides it.
                    imageView.setVisibility(lpStudyUserStatus.rank <= 3
                            && iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()
                            && iMediaModel.getUser().getType() == LPConstants.LPUserType.Student
                            && visibility == View.VISIBLE
                            ? View.VISIBLE : View.GONE);
                    switch (lpStudyUserStatus.rank) {
                        case 1:
                            imageView.setImageResource(R.drawable.uibase_ic_study_rank_1);
                            break;
                        case 2:
                            imageView.setImageResource(R.drawable.uibase_ic_study_rank_2);
                            break;
                        case 3:
                            imageView.setImageResource(R.drawable.uibase_ic_study_rank_3);
                            break;
                        default:
                            imageView.setVisibility(View.GONE);
                            break;

                    }
                });

        // Only applications sent to the current user by this tile's user reveal the help icon, and
        // showTutorHelpIcon itself ignores viewers for whom isAdmin() is false.
        disposableOfTutorApplyReq = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfStuTutorApply()
                .filter(lpStudyRoomTutorModel -> TextUtils.equals(lpStudyRoomTutorModel.to, iRouter.getLiveRoom()
                        .getCurrentUser().getUserId()))
                .filter(lpStudyRoomTutorModel -> TextUtils.equals(lpStudyRoomTutorModel.from, getUserId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorModel -> showTutorHelpIcon(true));

        // A response concerns this tile if its user is either end of the pair. On a non-admin
        // viewer's own tile, state 0 from someone else posts the deny reminder. Admin viewers then
        // hide both icons, and other viewers clear their waiting state.
        disposableOfTutorApplyRes = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfTutorApplyResponse()
                .filter(lpStudyRoomTutorModel -> isTargetVideoWindow(lpStudyRoomTutorModel))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorModel -> {
                    if (lpStudyRoomTutorModel.tutorState == 0 && !isAdmin() && isLocalVideo()) {
                        if (!TextUtils.equals(lpStudyRoomTutorModel.from, iRouter.getLiveRoom().getCurrentUser().getUserId())) {
                            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string
                                    .bjysc_study_room_for_help_deny));
                        }
                    }

                    if (isAdmin()) {
                        showTutorHelpIcon(false);
                        showTutorHandleIcon(false);
                    } else {
                        showEndForHelp();
                    }
                });

        // Start and end events are delivered to every tile; each handler decides from the pair's
        // ids whether this tile is involved.
        disposableOfTutorStart = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfStudyRoomTutorStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorModel -> handleTutorHelpStart(lpStudyRoomTutorModel));

        disposableOfTutorEnd = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfStudyRoomTutorEnd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorModel -> handleTutorHelpEnd(lpStudyRoomTutorModel));

        // Each pair in the current tutor group is handled like a start event, the same way
        // initStudyStatus replays the group.
        disposableOfTutorGroup = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfStudyRoomTutorGroup()
                .flatMap(Observable::fromIterable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorModel -> handleTutorHelpStart(lpStudyRoomTutorModel));

        // The shared flag coordinates tiles. When any tile starts waiting, every other tile hides
        // its help button while the waiting tile keeps its own. A false value re-evaluates the
        // button through canShowTutorHelp.
        disposableOfForHelp = iRouter.getSubjectByKey(EventKey.StudyStatusForHelping)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    if (aBoolean) {
                        if (!isWaitingHelp)
                            hideStuTutorHelpBtn();
                    } else {
                        showStuTutorHelpBtn();
                    }
                });
        // canShowTutorHelp depends on whether the current user is an active user. Teacher and
        // assistant tiles therefore re-evaluate their help button whenever the current user is
        // added to or removed from the active list.
        disposableOfUserAdd = iRouter.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAdd()
                .filter(lpResRoomUserInModel -> isAdminWindow())
                .filter(lpResRoomUserInModel -> TextUtils.equals(lpResRoomUserInModel.getUser().getUserId(), iRouter
                        .getLiveRoom().getCurrentUser().getUserId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((lpResRoomUserInModel -> {
                    showStuTutorHelpBtn();
                }));
        disposableOfUserRemove = iRouter.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserRemove()
                .filter(lpResRoomUserInModel -> isAdminWindow())
                .filter(lpResRoomUserInModel -> TextUtils.equals(lpResRoomUserInModel.getUser().getUserId(), iRouter
                        .getLiveRoom().getCurrentUser().getUserId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((lpResRoomUserInModel -> {
                    showStuTutorHelpBtn();
                }));

        // The fresh subscriptions are also registered in the base window's disposables container,
        // next to its own subscriptions.
        disposables.add(disposableOfTutorStart);
        disposables.add(disposableOfTutorEnd);
        disposables.add(disposableOfTutorGroup);
        disposables.add(disposableOfTutorApplyRes);
        disposables.add(disposableOfTutorApplyReq);
        disposables.add(disposableOfStudyRoomSwitch);
        disposables.add(disposableOfStudyRank);
        disposables.add(disposableOfPublishDefaultStream);
        disposables.add(disposableOfActiveUserStatus);
        disposables.add(disposableOfForHelp);
        disposables.add(disposableOfUserAdd);
        disposables.add(disposableOfUserRemove);
    }

    /**
     * True when this tile's user is either end of the pair. Example: from A to B gives true on B's
     * tile and false on C's tile; a null model gives false.
     */
    private boolean isTargetVideoWindow(LPStudyRoomTutorModel lpStudyRoomTutorModel) {
        if (lpStudyRoomTutorModel == null)
            return false;
        return TextUtils.equals(getUserId(), lpStudyRoomTutorModel.from) || TextUtils.equals(getUserId(),
                lpStudyRoomTutorModel.to);
    }

    /**
     * The same test against the current user's id tells whether the local user is one of the two
     * people in the pair.
     */
    private boolean isSelfSingleTutorHelping(LPStudyRoomTutorModel lpStudyRoomTutorModel) {
        if (lpStudyRoomTutorModel == null)
            return false;
        String selfId = iRouter.getLiveRoom().getCurrentUser().getUserId();
        return TextUtils.equals(selfId, lpStudyRoomTutorModel.from) || TextUtils.equals(selfId, lpStudyRoomTutorModel
                .to);
    }

    /**
     * Uses the stored pair, so it is false before any start event has touched this tile and after
     * an end event has cleared it.
     */
    @Override
    public boolean isSelfSingleTutorHelping() {
        return isSelfSingleTutorHelping(lpStudyRoomTutorModel);
    }

    @Override
    public boolean isSingleTutorHelping() {
        return isTutorHelping;
    }

    /**
     * Last tutor pair involving this tile's user. handleTutorHelpStart sets it and
     * handleTutorHelpEnd clears it; its tutorId is how end events are matched to this tile.
     */
    private LPStudyRoomTutorModel lpStudyRoomTutorModel;

    private boolean isTutorHelping = false;//控制是否真的在辅导
    private boolean isSelfTutor = false;//控制终端描述的状态 当接受辅导和离开辅导要发出提示信息
    /**
     * Example with pair A to B: if the local user is C, tiles A and B switch to the tutoring
     * placeholder and stop streaming. If the local user is A, the pair's tutorId is published and
     * every tile except A and B stops streaming. The local tile is skipped in both cases because
     * closeRemoteStreaming returns early for it.
     */
    private void handleTutorHelpStart(LPStudyRoomTutorModel lpStudyRoomTutorModel) {
        boolean isTargetVideoWindow = isTargetVideoWindow(lpStudyRoomTutorModel);
        if (isTargetVideoWindow) {
            this.lpStudyRoomTutorModel = lpStudyRoomTutorModel;
            isTutorHelping = true;
            // The isSelfTutor guard makes the reminder and the audio/video attach events fire once
            // per session, even when the same pair arrives twice, for example from the group
            // replay and again from the start stream.
            if (isLocalVideo() && !isSelfTutor) {
                isSelfTutor = true;
                iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_study_room_tutor_enter));
                iRouter.getPublishSubjectByKey(EventCode.AttachVideo)
                        .onNext(true);
                iRouter.getPublishSubjectByKey(EventCode.AttachAudio)
                        .onNext(true);
            }
        }

        if (!isSelfSingleTutorHelping(lpStudyRoomTutorModel)) {
            if (isTargetVideoWindow) {
                showTutorPlaceholder();
                closeRemoteStreaming();
            }

        } else {
            // Publishing the tutorId marks the local user as tutoring; updateUserStatus and
            // handleTutorHelpEnd read this value back.
            iRouter.getSubjectByKey(EventKey.StudyStatusTutor).onNext(lpStudyRoomTutorModel.tutorId);
            if (!isTargetVideoWindow) {
                showTutorPlaceholder();
                closeRemoteStreaming();
            }
        }
        // Labels are refreshed on every start event, including on tiles outside the pair, because
        // the help button and tutor label also depend on the local user's state.
        showLabelChange();

    }

    /**
     * Shared refresh after a tutor change: the help button, the status label, then the left label
     * container for the current mode.
     */
    private void showLabelChange() {
        showStuTutorHelpBtn();
        showUserLabel();
        showLeftLabelContainer(iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode());
    }

    /**
     * The image depends on this tile's isTutorHelping. Tiles inside a pair get the tutoring image,
     * and tiles closed only because the local user is tutoring get the studying image. The
     * audio-only icon is always hidden.
     */
    private void showTutorPlaceholder() {
        if (isTutorHelping) {
            ivPlaceholder.setImageResource(R.drawable.base_ic_video_tutoring);
            $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_tutor_helping);
            $.id(R.id.tv_video_placeholder).visible();
        } else {
            ivPlaceholder.setImageResource(R.drawable.base_ic_video_studying);
            $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_tutor_studying);
            $.id(R.id.tv_video_placeholder).visible();
        }
        ivPlaceholderOnlyAudio.setVisibility(View.GONE);
        ivPlaceholder.setVisibility(View.VISIBLE);
    }

    /**
     * The first block runs only on the local tile whose stored pair matches the ended tutorId. It
     * detaches, requests a default republish, posts the exit reminder, and resets isSelfTutor so
     * the next session reminds again.
     */
    private void handleTutorHelpEnd(LPStudyRoomTutorModel lpStudyRoomTutorModel) {
        if (isLocalVideo() && this.lpStudyRoomTutorModel != null && TextUtils.equals(lpStudyRoomTutorModel.tutorId,
                this.lpStudyRoomTutorModel.tutorId)) {
            detachAVideo();
            iRouter.getPublishSubjectByKey(EventCode.PublishDefaultStream)
                    .onNext(true);
            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string
                    .bjysc_study_room_tutor_exit));
            isSelfTutor = false;
        }

        String tutorId = getSelfTutorId();
        // Both tutorIds come from this client. The first branch handles an end of the local user's
        // own session; the else branch handles an end of a session between other users.
        if (TextUtils.equals(lpStudyRoomTutorModel.tutorId, tutorId)) {
            //发给自己的 不管是不是当前的tutor 都要处理辅导状态
            iRouter.getSubjectByKey(EventKey.StudyStatusTutor).onNext("");
            // On the tile that was part of the pair, only the stored model and flag are cleared.
            // On the other tiles, streaming is reopened unless the tile is itself tutoring.
            if (this.lpStudyRoomTutorModel != null && TextUtils.equals(lpStudyRoomTutorModel.tutorId, this
                    .lpStudyRoomTutorModel.tutorId)) {
                //是辅导
                this.lpStudyRoomTutorModel = null;
                isTutorHelping = false;
            } else {
                //可能是同学关闭了
                if (!isTutorHelping) {
                    //没有辅导 同学也没辅导 就打开流
                    openRemoteStreaming();
                    this.lpStudyRoomTutorModel = null;
                }
            }
        } else {
            // A matching stored pair means this tile's user was in the ended session, so it stops
            // counting as tutoring.
            if (this.lpStudyRoomTutorModel != null && TextUtils.equals(lpStudyRoomTutorModel.tutorId, this
                    .lpStudyRoomTutorModel.tutorId)) {
                //可能本人是辅导 或同学离开了
                isTutorHelping = false;
            }
            // Streams reopen only when the local user has no session of their own; otherwise tiles
            // outside that session stay closed.
            if (TextUtils.isEmpty(tutorId)) {
                //同学刚好也没辅导 就打开流
                if (!isTutorHelping) {
                    openRemoteStreaming();
                    this.lpStudyRoomTutorModel = null;
                }
            }
        }
        // Labels refresh on every end event so the help button can reappear once no session is
        // active.
        showLabelChange();
    }


    /**
     * The local tile never stops its own preview. Remote tiles record status 4, show the
     * placeholder, hide the video and stop pulling this media id.
     */
    private void closeRemoteStreaming() {
        if (isLocalVideo()) return;
        remoteVideoStatus = 4;
        placeHolderContainer.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        ivPlaceholderOnlyAudio.setVisibility(View.GONE);
        stopStreaming(getMediaId());

    }

    /**
     * Remote tiles record status 2, show the video, and stop any current stream for the media id
     * before calling streamVideo for it again.
     */
    private void openRemoteStreaming() {
        if (isLocalVideo()) return;

        remoteVideoStatus = 2;
        placeHolderContainer.setVisibility(View.GONE);
        ivPlaceholderOnlyAudio.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        stopStreaming(getMediaId());
        streamVideo(getMediaId());
    }

    /**
     * Outside gallery layout the left label and the rank badge are hidden. The red tutor label
     * replaces both only on a student tile that is tutoring while the local user is in the stored
     * pair.
     */
    private void showLeftLabelContainer(LPConstants.StudyRoomMode studyRoomMode) {
        $.id(R.id.cl_top_left).visibility(studyRoomMode.isGalleryLayout() ? View.VISIBLE : View.GONE);
        if (!studyRoomMode.isGalleryLayout()) $.id(R.id.window_study_rank).gone();
        if (!isAdminWindow() && isTutorHelping && isSelfSingleTutorHelping()) {
            $.id(R.id.cl_top_left_tutor).visible();
            $.id(R.id.cl_top_left).gone();
            $.id(R.id.window_study_rank).gone();
        } else {
            $.id(R.id.cl_top_left_tutor).gone();
        }
    }

    /**
     * startTimer is true only for server status updates, so a mode switch refreshes the labels but
     * leaves the running timer untouched.
     */
    private void updateUserStatus(LPConstants.StudyRoomMode studyRoomMode, boolean startTimer) {
        showLeftLabelContainer(studyRoomMode);
        String tutorId = iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
        // The top-right controls show only to an admin viewer, on a student tile whose user has
        // left, in gallery layout, and only when neither the local user nor this tile is tutoring.
        $.id(R.id.cl_top_right).visibility(TextUtils.isEmpty(tutorId) && !isTutorHelping && isAdmin() && !isAdminWindow() &&
                isLeave && studyRoomMode.isGalleryLayout() ? View.VISIBLE : View.GONE);

        showUserLabel();
        showStuTutorHelpBtn();
        if (startTimer) {
            // The text is set immediately because the interval's first tick comes one second
            // later.
            $.id(R.id.window_study_duration).text(KUtilsKt.convertTime(selfStudyDuration));
            $.id(R.id.window_study_duration_tutor).text(KUtilsKt.convertTime(selfStudyDuration));
            startStudyTimer(selfStudyDuration);
        }

    }

    /**
     * Teacher and assistant tiles use the assistant label. Student tiles show, by priority, leave
     * first, then tutoring, then studying; only the leave branch also changes the placeholder.
     */
    private void showUserLabel() {
        if (mediaModel.getUser().getType() == LPConstants.LPUserType.Teacher || mediaModel.getUser().getType() ==
                LPConstants.LPUserType.Assistant) {
            showAssistantLabel();

        } else {
            if (isLeave) {
                $.id(R.id.window_study_status).text(R.string.bjysc_study_room_status_leave);
                ivPlaceholder.setImageResource(R.drawable.base_ic_video_leave);
                $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_leave);
                $.id(R.id.window_study_status).view().setBackground(new DrawableBuilder()
                        .solidColor(ContextCompat.getColor(context, R.color.base_warning_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
            } else if (isTutorHelping) {
                $.id(R.id.window_study_status).view().setBackground(new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
                $.id(R.id.window_study_status).text(R.string.bjysc_study_room_tutor_status_helping);
            } else {
                $.id(R.id.window_study_status).view().setBackground(new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
                $.id(R.id.window_study_status).text(R.string.bjysc_study_room_status_study);
            }
        }
    }

    /**
     * The duration is hidden for staff. While tutoring, the label wraps its content with 8dp side
     * padding. Otherwise it uses a fixed 36x24dp box with no padding, and the padding reset undoes
     * the tutoring case.
     */
    private void showAssistantLabel() {
        $.id(R.id.window_study_duration).gone();
        TextView tvStatus = $.id(R.id.window_study_status).view();
        RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) tvStatus.getLayoutParams();
        tvStatus.setBackground(new DrawableBuilder()
                .solidColor(0x33FA6400)
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build());
        tvStatus.setTextColor(0xFFFA6400);
        if (isTutorHelping) {
            tvStatus.setTextSize(12);
            tvParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            tvParams.height = UtilsKt.getDp(24);
            tvStatus.setLayoutParams(tvParams);
            int padding = UtilsKt.getDp(8);
            tvStatus.setPadding(padding, 0, padding, 0);
            tvStatus.setText(context.getString(R.string.bjysc_study_room_tutor_assistant_helping));
        } else {
            tvParams.width = UtilsKt.getDp(36);
            tvParams.height = UtilsKt.getDp(24);
            tvStatus.setTextSize(12);
            tvStatus.setPadding(0, 0, 0, 0);
            tvStatus.setLayoutParams(tvParams);
            tvStatus.setText(context.getString(R.string.bjysc_role_assistant));
        }
    }

    /**
     * Placeholder text shows in gallery layout when the video is off, the user has left or the
     * remote video is closed. Leave overrides everything else. A closed remote video shows the
     * tutoring or studying placeholder, and a normal state shows camera-muted. Status 3 is checked
     * last so its text wins over the others.
     */
    @Override
    protected void changePlaceholderState(boolean checked) {
        super.changePlaceholderState(checked);
        $.id(R.id.tv_video_placeholder).visibility(iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout() && (!isVideoOn || isLeave || isRemoteVideoClose()) ? View.VISIBLE : View.GONE);

        if (isLeave) {
            ImageView ivPlaceholder = $.id(R.id.iv_video_placeholder).view();
            ivPlaceholder.setImageResource(R.drawable.base_ic_video_leave);
            $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_leave);
        } else {
            if (isRemoteVideoClose()) {
                //远端视频没开 可能是辅导
                if (!isLocalVideo())
                    showTutorPlaceholder();
            } else if (videoState == LPConstants.MediaState.Normal) {
                ImageView ivPlaceholder = $.id(R.id.iv_video_placeholder).view();
                ivPlaceholder.setImageResource(R.drawable.base_ic_video_camera_mute);
                $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_camera_mute);

            }
            // 3: only audio
            if (remoteVideoStatus == 3 && iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
                $.id(R.id.tv_video_placeholder).text(R.string.bjysc_study_room_study_status_only_audio);
            }
        }

    }

    /**
     * Applied after the base update so the audio-only text overrides whatever text the base left,
     * and only in gallery layout.
     */
    @Override
    public void setRemoteVideoStatus(int remoteVideoStatus) {
        super.setRemoteVideoStatus(remoteVideoStatus);
        // 3: only audio
        if (remoteVideoStatus == 3 && iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
            $.id(R.id.tv_video_placeholder).visible().text(R.string.bjysc_study_room_study_status_only_audio);
        }
    }

    /**
     * Describes the tile's own user as teacher or assistant, regardless of who is viewing.
     */
    private boolean isAdminWindow() {
        return getUserModel().getType() == LPConstants.LPUserType.Assistant ||
                getUserModel().getType() == LPConstants.LPUserType.Teacher;
    }

    /**
     * Example: a student viewer who is active, in gallery layout, not tutoring and with an empty
     * self tutorId sees the help button on teacher and assistant tiles only. Staff viewers never
     * see it.
     */
    private boolean canShowTutorHelp() {
        String tutorId = getSelfTutorId();
        return !isTutorHelping && !isAdmin() && isAdminWindow() && enableSingleTutor() &&
                TextUtils.isEmpty(tutorId) && iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom()
                .getCurrentUser()) && iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout();
    }

    private void showStuTutorHelpBtn() {
        $.id(R.id.window_video_tutor_help).visibility(canShowTutorHelp() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the button without re-checking the conditions; showStuTutorHelpBtn restores it based
     * on canShowTutorHelp.
     */
    private void hideStuTutorHelpBtn() {
        $.id(R.id.window_video_tutor_help).gone();
    }

    /**
     * Returns at once outside a study room, so the labels, click handlers and replay below apply
     * only to study rooms.
     */
    private void initStudyStatus(IMediaModel iMediaModel) {
        if (!iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom())
            return;
        showStuTutorHelpBtn();
        showLeftLabelContainer(iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode());
        if (iMediaModel.getUser().getType() != LPConstants.LPUserType.Teacher &&
                iMediaModel.getUser().getType() != LPConstants.LPUserType.Assistant) {
            $.id(R.id.cl_top_left).view().setBackground(new DrawableBuilder()
                    .solidColor(0x33000000)
                    .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                    .build());
            $.id(R.id.window_study_kickout).view().setBackground(new DrawableBuilder()
                    .solidColor(ContextCompat.getColor(context, R.color.base_warning_color))
                    .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                    .build());
            $.id(R.id.window_study_seat_down).view().setBackground(new DrawableBuilder()
                    .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                    .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                    .build());
            // The kick-out and seat-down handlers capture this model's user, and each new
            // setMediaModel call binds them again.
            $.id(R.id.window_study_kickout).clicked(view -> {
                iRouter.getSubjectByKey(EventKey.KickOutConfirm).onNext(iMediaModel.getUser());
            });
            $.id(R.id.window_study_seat_down).clicked(view -> {
                iRouter.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(iMediaModel.getUser());
            });
        } else {
            showAssistantLabel();
        }

        // Replaying the current tutor group lets a tile bound mid-session pick up existing pairs
        // before the live start and end streams are subscribed.
        List<LPStudyRoomTutorModel> tutorGroup = iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomCurrentTutorGroup();
        for (LPStudyRoomTutorModel lpStudyRoomTutorModel : tutorGroup) {
            handleTutorHelpStart(lpStudyRoomTutorModel);
        }
    }

    /**
     * The confirm action ends the stored pair's session by tutorId, or only logs if none is
     * stored. The context must be a FragmentActivity, otherwise the cast throws
     * ClassCastException.
     */
    private void endTutorHelp() {
        NoteDialog noteDialog = new NoteDialog();
        noteDialog.setMainText(context.getString(R.string.bjysc_study_room_tutor_end_tip));
        noteDialog.setHideAssistantText(true);
        noteDialog.setOnPositiveClickListener((dialog, checked) -> {
            if (lpStudyRoomTutorModel != null) {
                iRouter.getLiveRoom().getStudyRoomVM().requestTutorEnd(lpStudyRoomTutorModel.tutorId);
            } else {
                LPLogger.e("lpStudyRoomTutorModel == null");
            }
            dialog.dismissAllowingStateLoss();
        });
        noteDialog.setOnNegativeClickListener((dialog, checked) -> dialog.dismissAllowingStateLoss());
        noteDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_width));
        noteDialog.setHeight(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_height));
        noteDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "endTutorHelp");
    }

    /**
     * Per-tile waiting flag. The separate StudyStatusForHelping subject is shared, so only one
     * tile can be waiting at a time.
     */
    private boolean isWaitingHelp = false;
    /**
     * Passed to requestTutorApply as the countdown length; onTimeOut then ends the request.
     */
    private static final int TUTOR_HELP_WAITING_DURATION = 30;

    /**
     * There are two guards: this tile is already waiting, or another tile has already set the
     * shared flag. The flag is set before the request so other tiles hide their buttons right
     * away.
     */
    private void startForHelp() {
        if (isWaitingHelp) return;
        boolean isForHelping = iRouter.getSubjectValueByKey(EventKey.StudyStatusForHelping, Boolean.class, false);
        if (isForHelping) return;
        isWaitingHelp = true;
        iRouter.getSubjectByKey(EventKey.StudyStatusForHelping).onNext(true);
        ImageView imageView = $.id(R.id.window_video_tutor_help).view();
        imageView.setImageResource(R.drawable.bjysc_ic_help_waiting);
        $.id(R.id.window_video_tutor_help_waiting).visible();
        iRouter.getLiveRoom().getStudyRoomVM().requestTutorApply(getUserId(), TUTOR_HELP_WAITING_DURATION, new
                OnCountDownListener() {
                    @Override
                    public void onTimeOut() {
                        // The callbacks can arrive after the tile is destroyed, so they return
                        // without touching its views.
                        if (isDestroyed()) return;
                        endForHelp();
                    }

                    @Override
                    public void onTimeCountDown(int leftTimes, int countDownDuration) {
                        if (isDestroyed()) return;
                        // The label shows elapsed time: with countDownDuration 30 and leftTimes 25
                        // it shows 5.
                        $.id(R.id.window_video_tutor_help_waiting).text(context.getString(R.string
                                .bjysc_study_room_tutor_waiting_seconds, countDownDuration - leftTimes));
                    }
                });
    }

    /**
     * Does nothing unless this tile is waiting, so a response reaching a tile that did not ask
     * leaves the shared flag alone. INVISIBLE keeps the waiting label's space in the layout.
     */
    private void showEndForHelp() {
        if (!isWaitingHelp) return;
        isWaitingHelp = false;
        iRouter.getSubjectByKey(EventKey.StudyStatusForHelping).onNext(false);
        ImageView imageView = $.id(R.id.window_video_tutor_help).view();
        imageView.setImageResource(R.drawable.bjysc_ic_help);
        $.id(R.id.window_video_tutor_help_waiting).invisible();
    }

    /**
     * The button toggle and the timeout also cancel the request on the server; the response
     * handler calls showEndForHelp alone, because the request is already settled.
     */
    private void endForHelp() {
        showEndForHelp();
        iRouter.getLiveRoom().getStudyRoomVM().cancelTutorApply(iRouter.getLiveRoom().getCurrentUser().getUserId());
    }

    /**
     * interval emits 0 after the first second, so with startDuration 100 the label reads 100 at
     * once, 100 after one second and 101 after two.
     */
    @SuppressLint("DefaultLocale")
    private void startStudyTimer(long startDuration) {
        RxUtils.dispose(disposableOfDurationTimer);
        disposableOfDurationTimer = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    $.id(R.id.window_study_duration)
                            .text(KUtilsKt.convertTime(aLong + startDuration));
                    $.id(R.id.window_study_duration_tutor)
                            .text(KUtilsKt.convertTime(aLong + startDuration));
                });
    }

    /**
     * Audio is on in Discuss mode and, in Tutor mode, only for a teacher; in any other mode it is
     * off.
     */
    @Override
    public void publishLocalStream() {
        boolean autoAttachAudio = false;
        if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Discuss) {
            autoAttachAudio = true;
        } else if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Tutor) {
            autoAttachAudio = iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher;
        }

        publishLocalStream(autoAttachAudio);
    }

    /**
     * Publishing is skipped while hang-up is set. SelfStudy forces audio off and Discuss forces it
     * on whatever the caller passed; other modes keep the argument.
     */
    @Override
    public void publishLocalStream(boolean autoAttachAudio) {
        Boolean isHangUp = iRouter.getValueByKey(EventKey.StudyStatusHangUp, Boolean.class);
        if ((isHangUp != null && isHangUp.equals(true))) return;
        LPConstants.StudyRoomMode studyRoomMode = iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode();
        if (studyRoomMode == LPConstants.StudyRoomMode.SelfStudy) {
            autoAttachAudio = false;
        }

        if (studyRoomMode == LPConstants.StudyRoomMode.Discuss) {
            autoAttachAudio = true;
        }

        super.publishLocalStream(autoAttachAudio);
    }

    @Override
    public boolean isGalleryLayout() {
        // Any gallery study-room mode counts as gallery layout even when the base does not report
        // one.
        return super.isGalleryLayout() || iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout();
    }

    @Override
    public boolean isTouchAble() {
        // A tile whose user has left is never touchable, whatever the layout.
        return !isLeave && (super.isTouchAble() || iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout());
    }

    @Override
    protected boolean canAttachAudio() {
        // Audio may attach while this tile is tutoring, or in Discuss or Tutor mode, so it is off
        // in other modes unless a session is active.
        return isTutorHelping || iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants
                .StudyRoomMode.Discuss || iRouter
                .getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Tutor;
    }

    @Override
    public void showTutorHelpIcon(boolean isShow) {
        // Only viewers for whom isAdmin() is true handle tutor applications; the icon is null when
        // single tutoring was disabled at construction.
        if (!isAdmin()) return;
        if (ivTutorHelp != null) ivTutorHelp.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTutorHandleIcon(boolean isShow) {
        // Both answer buttons are shown or hidden together so a decision is always offered as a
        // pair.
        if (!isAdmin()) return;
        if (tvTutorAgree != null) tvTutorAgree.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (tvTutorDisagree != null) tvTutorDisagree.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer has to be disposed here because it was never added to the shared disposables.
        RxUtils.dispose(disposableOfDurationTimer);
    }
}
