/*
 * Builds and drives the bottom toolbar of a live classroom: recording, layout or study-mode
 * switching, hand raising, mic, camera, speaker, eye care, user list, chat, homework, bonus
 * points, study-room questions, idle (hang) mode and a handwriting-board status button. The
 * constructor only positions the panel and sets which buttons show, from the room template, the
 * user role and partner config. Listeners and subscriptions are wired in initView, which runs when
 * onRoomStatusChange reports the room active. Button clicks go to the presenter or are posted as
 * events on the router's subjects. The presenter calls back through the show* methods to update
 * icons, labels, popups and red dots. The collapse/expand button animates the panel, and the
 * shared AnimationSetListener flips its visibility at animation start and end.
 */
package com.baijiayun.groupclassui.window.bottommenu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.dialog.HandsUpRemindPopupWindow;
import com.baijiayun.groupclassui.dialog.StudyHangDialog;
import com.baijiayun.groupclassui.dialog.StudyRankDialog;
import com.baijiayun.groupclassui.dialog.TimerNoteDialog;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.user.UserStatus;
import com.baijiayun.groupclassui.widget.ToggleSpeakerVolumeView;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.study.DisplayStudyQuestion;
import com.baijiayun.groupclassui.window.study.QuestionNewWindow;
import com.baijiayun.groupclassui.window.study.QuestionSelectWindow;
import com.baijiayun.groupclassui.window.study.StudyModeWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livebase.widgets.dialog.NoteDialog;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.listener.OnCountDownListener;
import com.baijiayun.livecore.models.LPCloudRecordModel;
import com.baijiayun.livecore.models.LPStudyReEnterInfo;
import com.baijiayun.livecore.models.LPStudyRoomTutorAnswerModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorModel;
import com.baijiayun.livecore.models.LPStudyUserStatus;
import com.baijiayun.liveuibase.toolbox.bonuspoints.BonusPointsPopupWindow;
import com.baijiayun.liveuibase.toolbox.zxyb.WritingBoardWrapper;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.baijiayun.liveuibase.utils.ShadowUtil;
import com.baijiayun.liveuibase.utils.ToastUtil;
import com.baijiayun.liveuibase.widgets.common.DotProgressView;
import com.baijiayun.liveuibase.widgets.common.ProgressCircleView;
import com.zxyb.zxybbaselib.ble.entity.BleDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as the View side of the bottom-menu contract. Most state lives in the router subjects and
 * the live room, so fields here mostly hold popups, dialogs and timers that must be replaced or
 * released later.
 */
public class BottomMenuWindow extends InteractiveBaseWindow implements BottomMenuContract.View {

    /**
     * Created in initView, not in the constructor, so it is null until the room first becomes
     * active. Any show* callback that touches it, such as showCloudRecordHint, relies on that
     * having happened.
     */
    private BottomMenuContract.Presenter presenter;
    /**
     * Reused for every collapse/expand. Its single AnimationSetListener is attached once in the
     * constructor. onDestroy sets it to null.
     */
    private AnimatorSet animatorSet;
    /**
     * Together with isFloatChatWindowShowing, this suppresses the chat red dot while either chat
     * surface is open. Updated only by the presenter callbacks.
     */
    private boolean isChatDialogShowing = false;
    private boolean isFloatChatWindowShowing;
    /**
     * A selected state on these image views means the device is off. showMicStatus and
     * showCameraStatus store the inverse of the on flag.
     */
    private ImageView ivMic, ivCamera;
    /**
     * Stays true until the first status callback that reports status 1. While it is true, no
     * recording toast is shown.
     */
    private boolean isFirstCallRecordStatus = true;
    /**
     * A local mirror of the eye-care state. It is seeded from the DisplayEyeCare subject in
     * initView and then flipped on each click.
     */
    private boolean eyeCareIsEnable = false;
    private StudyModeWindow studyModeWindow;
    private HandsUpRemindPopupWindow handsUpRemindPopupWindow;
    /**
     * Kept only so onDestroy can dismiss the recording hint popup if it is still open.
     */
    private PopupWindow recordTipPopupWindow;
    /**
     * Kept so a second click while the dialog is still attached does not stack another hang
     * dialog.
     */
    private StudyHangDialog studyHangDialog;
    /**
     * Subscription waiting for re-enter info after a study-mode switch. It is disposed before each
     * new one and again in unSubscribe and onDestroy.
     */
    private Disposable disposableOfReEnter;
    /**
     * Latest "new answer" popup. A new text answer dismisses the previous one before creating a
     * replacement.
     */
    private QuestionNewWindow questionNewWindow;
    /**
     * Five-second auto-dismiss timer for questionNewWindow. It is disposed whenever that window is
     * closed or replaced, so an old timer cannot close a newer window early.
     */
    private Disposable disposableOfTimer;
    /**
     * Owns the handwriting-board button state and connection. It must receive onDestroy when this
     * window is destroyed.
     */
    private WritingBoardWrapper writingboardWrapper;
    /**
     * Latest bonus-points popup, with disposableOfBonusPointsTimer as its two-second auto-dismiss
     * timer. Dismissing the popup also disposes the timer.
     */
    private BonusPointsPopupWindow bonusPointsPopupWindow;
    private Disposable disposableOfBonusPointsTimer;

    /**
     * Runs before any room status is known. It only sets layout, icon sizes and which buttons are
     * visible. No listeners are attached here, so clicks do nothing until initView runs.
     */
    public BottomMenuWindow(Context context) {
        super(context);
        animatorSet = new AnimatorSet();
        // Listens to the real container, not the copy. It hides the container after a collapse and
        // shows it before an expand.
        animatorSet.addListener(new AnimationSetListener($.id(R.id.window_bottom_menu_container).view()));
        // Only a null or DEFAULT template repositions the window. Other templates keep whatever
        // layout params the parent assigns.
        if(iRouter.getLiveRoom().getSmallClassTemplateType()==null||
                iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.DEFAULT){
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            // The margin is the navigation bar height plus a dimension. For example, a 126 px bar
            // plus a 24 px dimension puts the panel 150 px above the bottom edge. The cast assumes
            // the context is an AppCompatActivity.
            lp.bottomMargin = (int) (DisplayUtils.getNavigationBarHeight((AppCompatActivity) context) +
                    context.getResources().getDimension(R.dimen.bjysc_bottom_menu_window_margin_bottom));
            view.setLayoutParams(lp);
        }

        // Each text button's left icon is resized to the shared toolbar item size, because the
        // layout's own drawable size is not used once changeTextDrawableSize sets explicit bounds.
        changeTextDrawableSize($.id(R.id.window_bottom_menu_record).view(), R.drawable.ic_interactive_cloud_record_normal);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_mute_all_student).view(), R.drawable.ic_close_all_stu_mic);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_unmute_all_student).view(), R.drawable.ic_open_all_stu_mic);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_forbid_hands_up).view(), R.drawable.ic_interactive_forbid_handsup_off);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_user_list).view(), R.drawable.ic_interactive_user_list_off);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_homework_enter).view(), R.drawable.base_ic_homework_enter);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_bonus_points).view(), R.drawable.bjy_group_ic_bonus_points);
        changeTextDrawableSize($.id(R.id.window_bottom_menu_user_chat).view(), R.drawable.bjy_group_ic_chat_off);

        // Study rooms drop recording and the mute-all pair and show the study rank. The gallery
        // button then acts as a study-mode selector with the self-study icon as its default.
        if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
            $.id(R.id.window_bottom_menu_record).gone();
            $.id(R.id.window_bottom_menu_mute_all_student).gone();
            $.id(R.id.window_bottom_menu_unmute_all_student).gone();
            $.id(R.id.window_bottom_menu_study_rank).visible();

            changeTextDrawableSize($.id(R.id.window_bottom_menu_study_rank).view(), R.drawable.bjysc_ic_study_rank);
            changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.bjysc_ic_mode_study);
            // Text labels are set only on pads. Phones keep the layout's label.
            if (DisplayUtils.isPad(getView().getContext())){
                $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_study_room_mode_study));
            }
            // Only students and visitors get the hang and quick-question buttons. Teachers and
            // assistants in a study room do not.
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student ||
                    iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Visitor) {
                $.id(R.id.window_bottom_menu_study_hang).visible();
                changeTextDrawableSize($.id(R.id.window_bottom_menu_quick_question).view(), R.drawable.bjysc_ic_study_quick_question);
                changeTextDrawableSize($.id(R.id.window_bottom_menu_study_hang).view(), R.drawable.bjysc_ic_study_hang);
            }
        } else {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.ic_interactive_gallery);
        }

        // These partner-config checks run after the study-room branch, so they can still hide a
        // button that branch left visible. For example, the gallery button is gone whenever
        // enableSwitchRoomLayout is false, even in a study room.
        if (iRouter.getLiveRoom().getPartnerConfig().disableRecordStatus()) {
            $.id(R.id.window_bottom_menu_record).gone();
        }
        if (!iRouter.getLiveRoom().getPartnerConfig().enableOperateAllMic) {
            $.id(R.id.window_bottom_menu_mute_all_student).gone();
            $.id(R.id.window_bottom_menu_unmute_all_student).gone();
        }
        if (!iRouter.getLiveRoom().getPartnerConfig().enableSwitchRoomLayout) {
            $.id(R.id.window_bottom_menu_gallery).gone();
        }
        if (!iRouter.getLiveRoom().getPartnerConfig().enableForbidRaiseHand) {
            $.id(R.id.window_bottom_menu_forbid_hands_up).gone();
        }

        // Bonus points are the one button here that is explicitly shown or hidden both ways, so
        // its visibility follows the toolbox setting rather than the layout default.
        if(iRouter.getLiveRoom().getToolBoxVM().enableUseBonusPoints()){
            $.id(R.id.window_bottom_menu_bonus_points).visible();
        }else{
            $.id(R.id.window_bottom_menu_bonus_points).gone();
        }
    }

    @SuppressLint("NewApi")
    private void initView() {
        // The presenter is built here, so every subscription below can call it. It is registered
        // with the base class through setBasePresenter.
        presenter = new BottomMenuPresenter(this, context);
        setBasePresenter(presenter);
        ShadowUtil.setViewBoundShadow(view.findViewById(R.id.window_bottom_menu_container_copy));
        // The three role checks are independent. A visitor matches none of them and keeps the
        // layout defaults plus whatever the constructor set.
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            showStudentView();
        }
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
            showTeacherView();
        }
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
            showAssistantView();
        }
        // The board button appears only when the feature is enabled. Under BLE it also needs at
        // least one recent device. Otherwise it can still appear later through the connect-state
        // callback.
        if (iRouter.getLiveRoom().getZXYBVM().enableUseHandWritingBoard()) {
            // ble：connect_type为ble并且设备为空时，不显示手写板
            if ((iRouter.getLiveRoom().getZXYBVM().getConnectType() != LPConstants.ZXYBConnectType.TYPE_BLE) ||
                    !iRouter.getLiveRoom().getZXYBVM().getRecentBleDevices().isEmpty()) {
                $.id(R.id.window_bottom_writingboard_container).visible();
            }
        }

        // 手写板
        //noinspection ConstantConditions
        writingboardWrapper = new WritingBoardWrapper((AppCompatActivity) context, iRouter.getLiveRoom(), $.id(R.id.window_bottom_writingboard).view());
        // Icons for the connected, disconnected and sleep states, for both BLE and USB links. They
        // are handed to the wrapper, which swaps them itself.
        WritingBoardWrapper.Config config = new WritingBoardWrapper.Config();
        config.setBleConnectResId(R.drawable.bjy_group_ic_ble_connected);
        config.setBleDisconnectResId(R.drawable.bjy_group_ic_ble_disconnected);
        config.setBleSleepResId(R.drawable.bjy_group_ic_ble_sleep);
        config.setUsbConnectResId(R.drawable.bjy_group_ic_usb_connected);
        config.setUsbDisconnectResId(R.drawable.bjy_group_ic_usb_disconnected);
        config.setUsbSleepResId(R.drawable.bjy_group_ic_usb_sleep);
        writingboardWrapper.setConfig(config);
        // Scanning only toggles the dot progress view. invalidate restarts its drawing when it is
        // made visible.
        writingboardWrapper.setDeviceScanCallback(new WritingBoardWrapper.DeviceScanCallback() {
            @Override
            public void onStartScan() {
                $.id(R.id.window_bottom_writingboard_progress).visible();
                DotProgressView dotProgressView = $.id(R.id.window_bottom_writingboard_progress).view();
                dotProgressView.invalidate();
            }

            @Override
            public void onScanDevice(@Nullable BleDevice bleDevice) {

            }

            @Override
            public void onStopScan() {
                $.id(R.id.window_bottom_writingboard_progress).gone();
            }
        });
        // A successful connection shows the board container even if the BLE empty-device rule
        // above hid it. The progress dots show only while the state is CONNECTING and are hidden
        // for every other state.
        writingboardWrapper.setConnectStateCallback(connectState -> {
            if (connectState == LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS) {
                $.id(R.id.window_bottom_writingboard_container).visible();
            }
            if (connectState == LPConstants.ZXYBConnectStatus.CONNECT_STATUS_CONNECTING) {
                $.id(R.id.window_bottom_writingboard_progress).visible();
                DotProgressView dotProgressView = $.id(R.id.window_bottom_writingboard_progress).view();
                dotProgressView.invalidate();
            } else {
                $.id(R.id.window_bottom_writingboard_progress).gone();
            }
        });
        // Only true values open the BLE dialog. A false emission on DisPlayBleDialog is filtered
        // out and does nothing.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.DisPlayBleDialog).ofType(Boolean.class)
                .filter(aBoolean -> aBoolean)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(display -> {
                    if (writingboardWrapper != null) {
                        writingboardWrapper.showBleDialogWithPermission();
                    }
                }));
        // Throttled to one click per 500 ms. Study rooms open the mode picker, and only when
        // discuss or tutor mode is enabled. Other rooms switch between gallery and board layout.
        compositeDisposable.add($.id(R.id.window_bottom_menu_gallery).clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
                        if (iRouter.getLiveRoom().getStudyRoomVM().enableDiscussMode() ||
                                iRouter.getLiveRoom().getStudyRoomVM().enableTutorMode()) {
                            // A new picker is built on each click, and the previous instance is
                            // not reused.
                            studyModeWindow = new StudyModeWindow(context, iRouter);
                            studyModeWindow.setOutsideTouchable(true);
                            studyModeWindow.setFocusable(true);
                            studyModeWindow.setItemClickListener(studyRoomMode -> {
                                boolean enableSingleTutor = iRouter.getLiveRoom().getStudyRoomVM().enableSingleTutor();
                                List<LPStudyRoomTutorModel> tutorModels = iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomCurrentTutorGroup();
                                // With single-tutor mode on and at least one tutor session
                                // running, the switch goes through a confirmation that ends those
                                // sessions first. An empty group switches directly.
                                if (enableSingleTutor && !tutorModels.isEmpty()) {
                                    endTutorHelp(tutorModels, studyRoomMode);
                                } else {
                                    switchStudyRoomMode(studyRoomMode);
                                }
                            });
                            studyModeWindow.show($.id(R.id.window_bottom_menu_gallery).view());
                        }
                    } else {
                        // While a media courseware is playing, switching layout needs
                        // confirmation. Confirming switches the layout and then asks the media
                        // player window to close.
                        if (presenter.isMediaCoursewarePlaying()) {
                            new CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                                    .setMainDisplayText(context.getString(R.string.bjy_group_switch_layout_tips))
                                    .setSubtitleDisplayText(context.getString(R.string.bjy_group_switch_layout_detail))
                                    .setPositive(context.getString(R.string.bjysc_confirm), (closeDialog, v1) -> {
                                        presenter.navigateToGalleryMode();
                                        iRouter.getSubjectByKey(EventKey.closeMediaPlayerWindow).onNext(true);
                                        closeDialog.dismiss();
                                    }).setNegative(context.getString(R.string.bjysc_cancel), (closeDialog, v12) -> closeDialog.dismiss()).show();
                        } else {
                            presenter.navigateToGalleryMode();
                        }
                    }
                }));

        compositeDisposable.add($.id(R.id.window_bottom_question_container).clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    // The selector is told whether the question red dot is showing, so it can mark
                    // the record entry.
                    QuestionSelectWindow questionSelectWindow = new QuestionSelectWindow(context, iRouter, $.id(R.id.red_point_iv_question).view().getVisibility() == View.VISIBLE);
                    questionSelectWindow.setOutsideTouchable(true);
                    questionSelectWindow.setFocusable(true);
                    questionSelectWindow.setItemClickListener(position -> {
                        // Position 0 opens the quick question. Any other position opens the
                        // question record.
                        if (position == 0) {
                            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Open);
                        } else {
                            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Question_Record_Open);
                        }
                    });
                    questionSelectWindow.show($.id(R.id.window_bottom_question_container).view());
                }));

        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).ofType(DisplayStudyQuestion.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(displayStudyQuestion -> {
                    // Opening the question record from any source clears the red dot that a new
                    // text answer set.
                    if (displayStudyQuestion == DisplayStudyQuestion.Question_Record_Open) {
                        $.id(R.id.red_point_iv_question).gone();
                    }
                }));

        // Throttled to one click per second. Before class starts, the toast text differs for
        // teachers and others, and the presenter is not called.
        compositeDisposable.add($.id(R.id.window_bottom_menu_record).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    boolean isClassStarted = iRouter.getLiveRoom().isClassStarted();
                    if (!isClassStarted) {
                        showToastMessage(BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser()) ? "请先点击开始上课按钮" : "课程未开始");
                        return;
                    }
                    presenter.changeRecordStatus();
                }));
        // The presenter decides the new forbid state and reports it back through
        // showForbidHandsUpStatus.
        compositeDisposable.add($.id(R.id.window_bottom_menu_forbid_hands_up).clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> presenter.changeForbidHandsUpStatus()));
        // 申请发言
        compositeDisposable.add($.id(R.id.window_bottom_speak_wrapper).clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    // See canHandsUp. For an active user in a gallery-layout study mode with no
                    // tutor, the click is dropped.
                    if (!canHandsUp()) {
                        return;
                    }
                    presenter.speakApply();
                }));
        // 自习室模式切换
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.StudyRoomSwitch).ofType(LPConstants.StudyRoomMode.class)
                .subscribe(studyRoomMode -> {
                    // 学生切换自习室模式
                    if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                        // Re-running showStudentView refreshes the homework button, whose
                        // visibility depends on whether the room's current study mode uses a
                        // gallery layout. This subscription has no observeOn, so it runs on the
                        // emitting thread.
                        showStudentView();
                    }
                    // Updates the mode icon for every role, not only students.
                    showStudyGalleryModel(studyRoomMode);
                }));
        // 回答了
        compositeDisposable.add(iRouter.getLiveRoom().getStudyRoomVM().getObservableOfTutorAnswer()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(answer -> {
                    // 回答了文字:answerType=1
                    if (answer.answerType == 1) {
                        // A text answer lights the question red dot and pops a notice over the
                        // question button. Clicking the notice opens the record, closes the notice
                        // and cancels its timer.
                        $.id(R.id.red_point_iv_question).visible();
                        // Any earlier notice is dismissed before the field is overwritten, so at
                        // most one is on screen.
                        if (questionNewWindow != null) {
                            questionNewWindow.dismiss();
                        }
                        questionNewWindow = new QuestionNewWindow(context, iRouter);
                        questionNewWindow.setItemClickListener(position -> {
                            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Question_Record_Open);
                            questionNewWindow.dismiss();
                            RxUtils.dispose(disposableOfTimer);
                        });
                        questionNewWindow.show($.id(R.id.window_bottom_question_container).view());
                        // The old timer is disposed before the new one starts. For example, two
                        // answers 3 s apart leave the second notice up for the full 5 s.
                        RxUtils.dispose(disposableOfTimer);
                        disposableOfTimer = Observable.timer(5, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(timer -> questionNewWindow.dismiss());
                        // 1对1接入, answerType=2
                    } else if (answer.answerType == 2) {
                        // A one-to-one tutor answer shows a countdown dialog. Pressing the button
                        // or letting the countdown run out both post the answer's studentCode to
                        // StudyReEnterRoom.
                        TimerNoteDialog timerNoteDialog = new TimerNoteDialog();
                        timerNoteDialog.setHasTimer(true);
                        timerNoteDialog.setMainText(getString(R.string.bjysc_study_room_question_enter_1v1_tutor));
                        timerNoteDialog.setAssistantText(getString(R.string.bjysc_study_room_question_enter_1v1_tutor_assistant_tip));
                        // The initial button text uses 5, and onTimeCountDown then rewrites it as
                        // the countdown advances.
                        timerNoteDialog.setPositiveText(context.getString(R.string.bjysc_study_room_question_enter_1v1_tutor_countdown, 5));
                        timerNoteDialog.setOnPositiveClickListener((v1, checked) -> {
                            timerNoteDialog.dismissAllowingStateLoss();
                            iRouter.getSubjectByKey(EventKey.StudyReEnterRoom).onNext(answer.studentCode);
                        });

                        timerNoteDialog.setCountDownListener(new OnCountDownListener() {
                            @Override
                            public void onTimeOut() {
                                timerNoteDialog.dismissAllowingStateLoss();
                                iRouter.getSubjectByKey(EventKey.StudyReEnterRoom).onNext(answer.studentCode);
                            }

                            @Override
                            public void onTimeCountDown(int counter, int timeOut) {
                                // Remaining seconds are timeOut minus counter. For example,
                                // timeOut 5 and counter 2 show 3.
                                timerNoteDialog.setText(context.getString(R.string.bjysc_study_room_question_enter_1v1_tutor_countdown, (timeOut - counter)));
                            }
                        });
                        timerNoteDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_width));
                        timerNoteDialog.setHeight(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_height));
                        // The dialog is shown only when the context is a FragmentActivity.
                        // Otherwise the answer is ignored.
                        if (context instanceof FragmentActivity) {
                            FragmentActivity activity = (FragmentActivity) context;
                            timerNoteDialog.show(activity.getSupportFragmentManager(), "enter1v1");
                        }
                    }
                }));
        ivMic = $.id(R.id.window_bottom_mic).view();
        ivCamera = $.id(R.id.window_bottom_camera).view();
        // Both devices start shown as off until the presenter reports their real state through
        // showMicStatus or showCameraStatus.
        ivMic.setSelected(true);
        ivCamera.setSelected(true);
        // Opening the user list also hides the hands-up count badge.
        $.id(R.id.window_bottom_menu_user_list).clicked(v -> {
            presenter.navigateToUserList();
            $.id(R.id.window_bottom_menu_user_count).invisible();
        });
        // The chat red dot is cleared before navigating, independent of what
        // showChatWindowRedPoint later decides.
        $.id(R.id.window_bottom_menu_user_chat).clicked(v -> {
            $.id(R.id.red_point_iv).visibility(View.INVISIBLE);
            presenter.navigateToChat();
        });
        $.id(R.id.window_bottom_menu_homework_enter).clicked(v -> presenter.navigateToHomework());
        $.id(R.id.window_bottom_menu_bonus_points).clicked(v -> presenter.navigateToBonusPoints());
        // On pads the bonus button label depends on role: a ranking label for admins, a personal
        // points label for others.
        if (DisplayUtils.isPad(context)){
            if (isAdmin()){
                $.id(R.id.window_bottom_menu_bonus_points).text(getString(R.string.base_bonus_points_rank));
            }else{
                $.id(R.id.window_bottom_menu_bonus_points).text(getString(R.string.base_my_bonus_points));
            }
        }
        // The original and the copy button both toggle the same panel. The copy sits in a
        // container that stays visible while the panel is collapsed.
        $.id(R.id.window_bottom_menu_btn).clicked(v -> changeBottomMenuVisibility());
        $.id(R.id.window_bottom_menu_btn_copy).clicked(v -> changeBottomMenuVisibility());
        // Mute-all and unmute-all share one presenter call with the flag set to true or false.
        // Each is throttled to one click per second.
        compositeDisposable.add($.id(R.id.window_bottom_menu_mute_all_student).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> presenter.quickMuteAllStudentMic(true)));
        compositeDisposable.add($.id(R.id.window_bottom_menu_unmute_all_student).clicks().throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> presenter.quickMuteAllStudentMic(false)));
        // The rank list is a snapshot of the StudyRankList subject's current value. The dialog is
        // not updated afterwards, and a null value leaves the dialog's list unset.
        $.id(R.id.window_bottom_menu_study_rank).clicked(v -> {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                StudyRankDialog studyRankDialog = new StudyRankDialog();
                BehaviorSubject<List<LPStudyUserStatus>> subjectByKey = iRouter.getSubjectByKey(EventKey.StudyRankList);
                List<LPStudyUserStatus> userStatuses = subjectByKey.getValue();
                if (userStatuses != null) {
                    studyRankDialog.setStudyRankList(userStatuses);
                }
                studyRankDialog.show(activity.getSupportFragmentManager(), studyRankDialog.getClass().getSimpleName());
            }
        });
        $.id(R.id.window_bottom_menu_study_hang).clicked(v -> {
            if (context instanceof FragmentActivity) {
                // A dialog that is still added to its fragment manager means the user is already
                // in hang mode, so the click is ignored.
                if (studyHangDialog != null) {
                    if (studyHangDialog.isAdded()) {
                        return;
                    }
                }
                // Hang mode is refused while the student is asking for help or has a tutor. The
                // defaults false and "" are used when those subjects hold no value.
                boolean isForHelping = iRouter.getSubjectValueByKey(EventKey.StudyStatusForHelping, Boolean.class, false);
                String tutorId = iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
                if (isForHelping || !TextUtils.isEmpty(tutorId)) {
                    LPLogger.e("在求助中,辅导中...不能挂机");
                    return;
                }
                FragmentActivity activity = (FragmentActivity) context;
                // A fresh dialog is created each time. The end-hang listener runs the steps of
                // entering hang mode in reverse.
                studyHangDialog = new StudyHangDialog();
                studyHangDialog.setRouter(iRouter);
                // Leaving hang mode dismisses the dialog, clears the hang flag, asks for the
                // default stream to be published again and tells the server the user has stopped
                // hanging.
                studyHangDialog.setEndHangListener(hangUpView -> {
                    if (studyHangDialog != null) {
                        studyHangDialog.dismissAllowingStateLoss();
                    }
                    iRouter.setObjectByKey(EventKey.StudyStatusHangUp, false);
                    iRouter.getPublishSubjectByKey(EventCode.PublishDefaultStream).onNext(true);
                    iRouter.getLiveRoom().getStudyRoomVM().requestHangUp(false, iRouter.getLiveRoom().getCurrentUser().getNumber());
                });
                // The dialog is shown before the hang flag is set and the server request is sent.
                studyHangDialog.show(activity.getSupportFragmentManager(), studyHangDialog.getClass().getSimpleName());
                iRouter.setObjectByKey(EventKey.StudyStatusHangUp, true);
                iRouter.getLiveRoom().getStudyRoomVM().requestHangUp(true, iRouter.getLiveRoom().getCurrentUser().getNumber());
            }
        });
        initDrawable();
        // Each click builds a new volume slider popup, 148 by 20 dp and raised 60 dp above the
        // speaker button. Slider changes redraw the speaker icon through showSpeakerIcon.
        $.id(R.id.window_bottom_speaker).clicked(v -> {
            ToggleSpeakerVolumeView volumeView = new ToggleSpeakerVolumeView(getView().getContext());
            volumeView.setListener(this::showSpeakerIcon);
            PopupWindow popupWindow = new PopupWindow(volumeView, UtilsKt.getDp(148), UtilsKt.getDp(20));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown($.id(R.id.window_bottom_speaker).view(), 0, -UtilsKt.getDp(60));
        });

        // 进入课堂时护眼模式的开启状态
        eyeCareIsEnable = iRouter.<Boolean>getSubjectByKey(EventKey.DisplayEyeCare).getValue();
        // Reads the DisplayEyeCare subject's current value once. Later changes come only from this
        // button.
        $.id(R.id.ct_eye_care).view().setSelected(eyeCareIsEnable);
        // 点击护眼模式
        $.id(R.id.ct_eye_care).clicked(v -> {
            // The presenter receives the new value before the local flag is flipped, so the flag
            // and the button's selected state always end up matching what was requested.
            presenter.navigateToEyeCare(!eyeCareIsEnable);
            eyeCareIsEnable = !eyeCareIsEnable;
            $.id(R.id.ct_eye_care).view().setSelected(eyeCareIsEnable);
        });

        // Throttled to one click per second. Users who are not active (not on a seat) only get a
        // reminder whose text depends on whether class has started.
        compositeDisposable.add($.id(R.id.window_bottom_mic).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    if (!iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom().getCurrentUser())) {
                        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(iRouter.getLiveRoom().isClassStarted() ? R.string.bjysc_microphone_not_up_seat : R.string.bjysc_microphone_class_not_not_start));
                        return;
                    }
                    // 自习室 状态判断
                    if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                        // In a study room, the gate applies only when the student has no tutor and
                        // the mode is Tutor or SelfStudy. Other modes, or having a tutor, let the
                        // toggle through.
                        if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
                            String tutorId = iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
                            if (TextUtils.isEmpty(tutorId)) {
                                if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Tutor ||
                                        iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.SelfStudy) {
                                    // Selected means the mic is off. A student may turn the mic
                                    // off freely but must raise a hand to turn it on.
                                    if (ivMic.isSelected()) {
                                        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(R.string.bjysc_hands_up_pls));
                                        return;
                                    }
                                }
                            }
                        } else {
                            // 普通直播间
                            if (ivMic.isSelected()) {
                                iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(R.string.bjysc_hands_up_pls));
                                return;
                            }
                        }
                    }
                    // Requests the opposite of the recorder's current audio state, so each allowed
                    // click toggles the mic.
                    iRouter.getPublishSubjectByKey(EventCode.AttachAudio).onNext(!iRouter.getLiveRoom().getRecorder().isAudioAttached());
                }));

        compositeDisposable.add($.id(R.id.window_bottom_camera).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(click -> {
                    // The same seat check as the mic. An active user before class start is refused
                    // by the next check.
                    if (!iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom().getCurrentUser())) {
                        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(iRouter.getLiveRoom().isClassStarted() ? R.string.bjysc_camera_not_up_seat : R.string.bjysc_camera_class_not_start));
                        return;
                    }
                    if (!iRouter.getLiveRoom().isClassStarted()) {
                        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(R.string.bjysc_camera_class_not_start));
                        return;
                    }
                    // Toggles video the same way the mic toggles audio, with no role-based gate.
                    iRouter.getPublishSubjectByKey(EventCode.AttachVideo).onNext(!iRouter.getLiveRoom().getRecorder().isVideoAttached());
                }));
        // Each update of the help flag or the tutor id greys the hang button or restores it.
        // Whichever subject emits last decides the look.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.StudyStatusForHelping).observeOn(AndroidSchedulers.mainThread()).ofType(Boolean.class).subscribe(isForHelping -> {
            showStudyHangUpState(!isForHelping);
        }));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.StudyStatusTutor).observeOn(AndroidSchedulers.mainThread()).ofType(String.class).subscribe(tutorId -> {
            showStudyHangUpState(TextUtils.isEmpty(tutorId));
        }));
    }

    @SuppressLint("NewApi")
    private void showStudyHangUpState(boolean isEnable) {
        if (!isEnable) {
            TextView textView = $.id(R.id.window_bottom_menu_study_hang).view();
            textView.setTextColor(Color.GRAY);
            Context context = textView.getContext();
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bjysc_ic_study_hang);
            if (drawable != null) {
                int size = context.getResources().getDimensionPixelSize(R.dimen.bjysc_toolbar_item_width);
                drawable.setTint(Color.GRAY);
                // Bounds must be set because setCompoundDrawables uses them as given. The drawable
                // is fetched fresh each time, so the tint applies only to this instance.
                drawable.setBounds(0, 0, size, size);
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        } else {
            TextView textView = $.id(R.id.window_bottom_menu_study_hang).view();
            textView.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(textView.getContext(), R.attr.base_theme_bottom_menu_text_color));
            Context context = textView.getContext();
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bjysc_ic_study_hang);
            if (drawable != null) {
                int size = context.getResources().getDimensionPixelSize(R.dimen.bjysc_toolbar_item_width);
                drawable.setTint(0xFF9FA8B5);
                drawable.setBounds(0, 0, size, size);
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    /**
     * Switching into Tutor always marks that the room must be re-entered. Switching out of Tutor
     * does so only for a teacher. In both cases the re-enter code from the VM is forwarded to
     * StudyReEnterRoom.
     */
    private void switchStudyRoomMode(LPConstants.StudyRoomMode studyRoomMode) {
        if (studyRoomMode == LPConstants.StudyRoomMode.Tutor) {
            // 标记需要重进房间
            iRouter.setObjectByKey(EventKey.StudyReEnterRoom, true);
            RxUtils.dispose(disposableOfReEnter);
            // Any previous wait is disposed first, so only one re-enter subscription exists.
            // Errors are swallowed, which leaves the flag set with no code forwarded.
            disposableOfReEnter = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfReEnterInfo()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(reEnterInfo -> {
                        iRouter.getSubjectByKey(EventKey.StudyReEnterRoom).onNext(reEnterInfo.code);
                    }, throwable -> {
                    });
        } else {
            // 老师从辅导模式切换到其他模式时，也需要重进房间
            if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
                // Checks the current mode before the switch request below, so it still sees Tutor
                // when leaving it.
                if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Tutor) {
                    iRouter.setObjectByKey(EventKey.StudyReEnterRoom, true);
                    RxUtils.dispose(disposableOfReEnter);
                    disposableOfReEnter = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfReEnterInfo()
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(reEnterInfo -> {
                                iRouter.getSubjectByKey(EventKey.StudyReEnterRoom).onNext(reEnterInfo.code);
                            }, throwable -> {
                            });
                }
            }
        }
        // 当前自习室模式切换
        iRouter.getLiveRoom().getStudyRoomVM().switchStudyRoomMode(studyRoomMode);
    }

    /**
     * Confirms with the user before ending every listed tutor session and then switching mode.
     * Cancelling leaves both the sessions and the mode as they were. The cast assumes the context
     * is a FragmentActivity.
     */
    private void endTutorHelp(List<LPStudyRoomTutorModel> lpStudyRoomTutorModels, LPConstants.StudyRoomMode studyRoomMode) {
        NoteDialog noteDialog = new NoteDialog();
        noteDialog.setMainText(context.getString(R.string.bjysc_study_switch_mode_tutor_end_tip));
        noteDialog.setHideAssistantText(true);
        noteDialog.setOnPositiveClickListener((v1, checked) -> {
            if (lpStudyRoomTutorModels != null && !lpStudyRoomTutorModels.isEmpty()) {
                for (LPStudyRoomTutorModel lpStudyRoomTutorModel : lpStudyRoomTutorModels) {
                    // One end request per tutor id, sent before the mode switch.
                    iRouter.getLiveRoom().getStudyRoomVM().requestTutorEnd(lpStudyRoomTutorModel.tutorId);
                }
            } else {
                LPLogger.e("lpStudyRoomTutorModels == null or empty");
            }
            switchStudyRoomMode(studyRoomMode);
            v1.dismissAllowingStateLoss();
        });
        noteDialog.setOnNegativeClickListener((v1, checked) -> v1.dismissAllowingStateLoss());
        noteDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_width));
        noteDialog.setHeight(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_height));
        FragmentActivity activity = (FragmentActivity) context;
        noteDialog.show(activity.getSupportFragmentManager(), "endTutorHelp");
    }

    /**
     * Both the real panel and its collapsed copy get the same rounded, stroked background from the
     * theme's brand container color.
     */
    private void initDrawable() {
        view.findViewById(R.id.window_bottom_menu_container).setBackground(
                new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                        .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke_10))
                        .strokeWidth(UtilsKt.getDp(1))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
        view.findViewById(R.id.window_bottom_menu_container_copy).setBackground(
                new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                        .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke_10))
                        .strokeWidth(UtilsKt.getDp(1))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
    }

    /**
     * Hands-up is allowed unless all three hold: the study mode uses a gallery layout, there is no
     * tutor, and the user is active. For example, an active student in a gallery study mode
     * without a tutor gets false.
     */
    private boolean canHandsUp() {
        String tutorId = iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
        return !iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout() ||
                !TextUtils.isEmpty(tutorId) ||
                !iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom().getCurrentUser());
    }

    /**
     * Picks one of four speaker icons from the slider value. With min 0 and max 100, avgValue is
     * 34: 0 gives icon 0, 1 to 34 icon 1, 35 to 68 icon 2, and 69 to 100 icon 3.
     */
    private void showSpeakerIcon(int res, int min, int max) {
        if ($ == null) {
            return;
        }
        // The thresholds are measured from zero, not from min, so they line up with the thirds of
        // the range only when min is 0.
        int avgValue = (max - min) / 3 + 1;
        if (res == min) {
            $.id(R.id.window_bottom_speaker).image(R.drawable.ic_interactive_speaker_normal_0);
        } else if (res <= avgValue) {
            $.id(R.id.window_bottom_speaker).image(R.drawable.ic_interactive_speaker_normal_1);
        } else if (res <= avgValue * 2) {
            $.id(R.id.window_bottom_speaker).image(R.drawable.ic_interactive_speaker_normal_2);
        } else {
            $.id(R.id.window_bottom_speaker).image(R.drawable.ic_interactive_speaker_normal_3);
        }
    }

    @Override
    protected View onCreateView(Context context) {
        // Inflated without a parent, so the root element's layout_ attributes are not applied
        // here. The constructor sets layout params itself for the default template.
        return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_bottom_menu, null);
    }

    @Override
    public void showStudentView() {
        $.id(R.id.window_bottom_menu_record).gone();
        $.id(R.id.window_bottom_menu_forbid_hands_up).gone();
        // Homework is considered only when enableUseHomeWork is 1, and even then it is hidden in
        // gallery-layout study modes. Any other value leaves the layout's visibility unchanged.
        if (iRouter.getLiveRoom().getPartnerConfig().enableUseHomeWork == 1) {
            if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
                $.id(R.id.window_bottom_menu_homework_enter).gone();
            } else {
                $.id(R.id.window_bottom_menu_homework_enter).visible();
            }
        }
        if (iRouter.getLiveRoom().getStudyRoomVM().enableTutorOutside()) {
            $.id(R.id.window_bottom_question_container).visible();
        }
        if (!iRouter.getLiveRoom().getPartnerConfig().enableStudentShowUserList) {
            $.id(R.id.window_bottom_menu_user_list).gone();
            $.id(R.id.window_bottom_menu_user_container).gone();
        }
        $.id(R.id.window_bottom_menu_gallery).gone();
        $.id(R.id.window_bottom_menu_mute_all_student).gone();
        $.id(R.id.window_bottom_menu_unmute_all_student).gone();
    }

    @Override
    public void showTeacherView() {
        // Teachers and assistants do not apply to speak, so the whole hand-raise wrapper is
        // removed.
        $.id(R.id.window_bottom_speak_wrapper).gone();
    }

    @Override
    public void showAssistantView() {
        $.id(R.id.window_bottom_speak_wrapper).gone();
    }

    @Override
    public void showRecordingStatus(LPCloudRecordModel.LPRecordValueModel recordStatus) {
        if (!isFirstCallRecordStatus) {
            String needShow = getNeedShowMessage(iRouter.getLiveRoom(), recordStatus);
            if (!TextUtils.isEmpty(needShow)) {
                new ToastUtil(context).setText(needShow).show();
            }
        }
        // 首次回调且录制已开启时，之后的状态变化才提示
        if (isFirstCallRecordStatus && recordStatus.status == 1) {
            isFirstCallRecordStatus = false;
        }
        // Unlike the constructor, a null template type does not match DEFAULT here, so the icon
        // changes only for the DEFAULT template.
        CloudRecordStatus nowRecordStatus = CloudRecordStatus.getCloudRecordStatus(recordStatus);
        if(iRouter.getLiveRoom().getSmallClassTemplateType()==LPConstants.SmallClassTemplateType.DEFAULT){
            if (nowRecordStatus != CloudRecordStatus.Stopped) {
                changeTextDrawableSize($.id(R.id.window_bottom_menu_record).view(), R.drawable.ic_interactive_cloud_record_recording);
            } else {
                changeTextDrawableSize($.id(R.id.window_bottom_menu_record).view(), R.drawable.ic_interactive_cloud_record_normal);
            }
        }

        // On pads with the default template, the label and its color follow the state. Paused and
        // Recording use the live product color, and Stopped goes back to the normal text color.
        switch (nowRecordStatus) {
            case Paused:
                if (DisplayUtils.isPad(getView().getContext())&&iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT){
                    ((TextView) $.id(R.id.window_bottom_menu_record).text(R.string.bjysc_record_paused)
                            .view()).setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(view.getContext(),
                            R.attr.base_theme_live_product_color));
                }
                break;
            case Stopped:
                if (DisplayUtils.isPad(getView().getContext())&&iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT){
                    ((TextView) $.id(R.id.window_bottom_menu_record).text(R.string.bjysc_record)
                            .view()).setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(view.getContext(),
                            R.attr.base_theme_bottom_menu_text_color));
                }
                break;
            case Recording:
                if (DisplayUtils.isPad(getView().getContext())&&iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT){
                    ((TextView) $.id(R.id.window_bottom_menu_record).text(R.string.bjysc_record_recording)
                            .view()).setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(view.getContext(),
                            R.attr.base_theme_live_product_color));
                }
                break;
        }
    }

    @Override
    public void showForbidHandsUpStatus(boolean isForbidden) {
        if (isForbidden) {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_forbid_hands_up).view(), R.drawable.ic_interactive_forbid_handsup_on);
            if (iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT&&DisplayUtils.isPad(getView().getContext())){
                $.id(R.id.window_bottom_menu_forbid_hands_up).text(R.string.bjysc_un_forbid_hands_up);
            }
        } else {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_forbid_hands_up).view(), R.drawable.ic_interactive_forbid_handsup_off);
            if (iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT&&DisplayUtils.isPad(getView().getContext())){
                $.id(R.id.window_bottom_menu_forbid_hands_up).text(R.string.bjysc_forbid_hands_up);
            }
        }
        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(isForbidden ? getString(R.string.bjysc_toast_hands_up_forbidden) : getString(R.string.bjysc_toast_hands_up_allowed));
        // Admins never get an enabled speak button. Other users get it disabled while hands-up is
        // forbidden, otherwise showSpeakApplyNormal applies its own canHandsUp check.
        if (isAdmin() || isForbidden) {
            showSpeakApplyDisable();
        } else {
            showSpeakApplyNormal();
        }
    }

    @Override
    public void showUserListWindowShowingStatus(boolean isShowing) {
        if (isShowing) {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_user_list).view(), R.drawable.ic_interactive_user_list_on);
        } else {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_user_list).view(), R.drawable.ic_interactive_user_list_off);
        }
    }

    @Override
    public void showChatWindowShowingStatus(boolean isShowing) {
        // The flag is stored before the context check, so the chat red-dot rule stays correct even
        // when the icon update is skipped.
        this.isChatDialogShowing = isShowing;
        if (view.getContext()==null){
            return;
        }
        // Only the default template swaps the chat icon. Other templates keep their icon but still
        // track the flag.
        if(iRouter.getLiveRoom().getSmallClassTemplateType()== LPConstants.SmallClassTemplateType.DEFAULT){
            if (isShowing) {
                changeTextDrawableSize($.id(R.id.window_bottom_menu_user_chat).view(), R.drawable.ic_interactive_chat_on);
            } else {
                changeTextDrawableSize($.id(R.id.window_bottom_menu_user_chat).view(), R.drawable.bjy_group_ic_chat_off);
            }
        }
    }

    @Override
    public void showFloatChatWindowShowingStatus(boolean isShowing) {
        this.isFloatChatWindowShowing = isShowing;
    }

    @Override
    public void showGalleryModel(boolean isOn) {
        if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()){
            return;
        }
        if (isOn) {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.ic_interactive_gallery);
            if (DisplayUtils.isPad(getView().getContext())){
                $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_gallery_layout));
            }
        } else {
            changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.ic_interactive_board);
            if (DisplayUtils.isPad(getView().getContext())){
                $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_board_layout));
            }
        }
    }

    @Override
    public void showStudyGalleryModel(LPConstants.StudyRoomMode studyRoomMode) {
        if (!iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
            return;
        }
        switch (studyRoomMode) {
            case SelfStudy:
                changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.bjysc_ic_mode_study);
                if (DisplayUtils.isPad(getView().getContext())){
                    $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_study_room_mode_study));
                }
                break;
            case Discuss:
                changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.bjysc_ic_mode_discuss);
                if (DisplayUtils.isPad(getView().getContext())){
                    $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_study_room_mode_discuss));
                }
                break;
            default:
                changeTextDrawableSize($.id(R.id.window_bottom_menu_gallery).view(), R.drawable.bjysc_ic_mode_tutor);
                if (DisplayUtils.isPad(getView().getContext())){
                    $.id(R.id.window_bottom_menu_gallery).text(view.getContext().getString(R.string.bjysc_study_room_mode_tutor));
                }
                break;
        }
    }

    @Override
    public void showChatWindowRedPoint(boolean isVisible) {
        // The dot shows only if asked for and neither chat surface is open. For example, a new
        // message while the float chat is up leaves it invisible.
        $.id(R.id.red_point_iv).visibility(isVisible && !isChatDialogShowing && !isFloatChatWindowShowing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showShortTermClassAlreadyHasPlayback() {
        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(R.string.bjysc_record_short_term));
    }

    @Override
    public void showCloudRecordHint() {
        // Delayed by one second. The runnable checks again that the view still exists and the
        // window is not destroyed, then asks the presenter whether the hint is still wanted.
        getView().postDelayed(() -> {
            if (getView() == null || isDestroy()) {
                return;
            }
            if(!presenter.showCloudRecord()){
                return;
            }

            String hint = getView().getContext().getString(R.string.bjysc_record_on) + "\n" + getView().getContext().getString(R.string.bjysc_record_hint);
            TextView textView = new TextView(getView().getContext());
            textView.setText(hint);
            textView.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(view.getContext(),
                    R.attr.base_theme_bottom_menu_text_color));
            textView.setLineSpacing(UtilsKt.getDp(10), 1.0f);
            // Wraps the text in a shadow container. If the helper returns null, no popup is shown.
            ShadowUtil.ShadowGroup shadowGroup = ShadowUtil.initShadowView(context, textView);
            if (shadowGroup == null) {
                return;
            }

            ShadowUtil.setViewBoundShadow(shadowGroup.getShadowContainer());
            textView.setPadding(UtilsKt.getDp(10), UtilsKt.getDp(10), UtilsKt.getDp(10), UtilsKt.getDp(10));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackground(new DrawableBuilder()
                    .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                    .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                    .build());
            // Fixed at 376 by 116 dp, placed 180 dp left of the record button with a vertical
            // offset from resources. The popup is kept so onDestroy can dismiss it.
            recordTipPopupWindow = new PopupWindow(shadowGroup.getContentView(), UtilsKt.getDp(376), UtilsKt.getDp(116));
            recordTipPopupWindow.setOutsideTouchable(true);
            recordTipPopupWindow.setFocusable(true);
            recordTipPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            recordTipPopupWindow.showAsDropDown($.id(R.id.window_bottom_menu_record).view(), -UtilsKt.getDp(180), (int) getView().getContext().getResources().getDimension(R.dimen.bjysc_bottom_menu_record_pupup_offset));
        }, 1000);
    }

    @Override
    public void showCloudRecordRestartDialog() {
        // Offers to continue the previous cloud recording or start a new one. Neither button
        // dismisses the dialog itself.
        new CommonDialog(getView().getContext(), CommonDialog.ChoiceMode.Double_Blue)
                .setMainDisplayText(getString(R.string.bjysc_record_restart_hint))
                .setPositive(getString(R.string.bjysc_record_continue), (closeDialog, v1) -> presenter.continueCloudRecord())
                .setNegative(getString(R.string.bjysc_record_new), (closeDialog, v12) -> presenter.startNewCloudRecord()).show();
    }

    @Override
    public void showMicStatus(boolean isMicOn) {
        if (ivMic != null) {
            ivMic.setSelected(!isMicOn);
        }
    }

    @Override
    public void showCameraStatus(boolean isCameraOn) {
        if (ivCamera != null) {
            ivCamera.setSelected(!isCameraOn);
        }
    }

    @Override
    public void showUserListStatus(boolean isShow) {
        // Hides or shows the whole user-list container, including the button and its hands-up
        // count badge.
        $.id(R.id.window_bottom_menu_user_container).visibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSpeakApplyCountDown(int countDownTime, int total) {
        $.id(R.id.window_bottom_hand_countdown).visible();
        ((ProgressCircleView) $.id(R.id.window_bottom_hand_countdown).view()).setRatio((float) countDownTime / total);
        $.id(R.id.window_bottom_speak_apply).view().setEnabled(true);
        $.id(R.id.window_bottom_speak_apply).view().setSelected(true);
    }

    @Override
    public void showSpeakApplyNormal() {
        // When hands-up is not allowed, the button keeps whatever state it had. The countdown ring
        // is hidden either way.
        if (canHandsUp()) {
            $.id(R.id.window_bottom_speak_apply).view().setEnabled(true);
            $.id(R.id.window_bottom_speak_apply).view().setSelected(false);
        }
        $.id(R.id.window_bottom_hand_countdown).invisible();
    }

    @Override
    public void showSpeakApplyDisable() {
        $.id(R.id.window_bottom_speak_apply).view().setEnabled(false);
        $.id(R.id.window_bottom_speak_apply).view().setSelected(false);
        $.id(R.id.window_bottom_hand_countdown).invisible();
    }

    @Override
    public void showHandsUpRemind(int count, String userName) {
        View users = $.id(R.id.window_bottom_menu_user_container).view();
        if (DisplayUtils.isPad(getView().getContext())){
            $.id(R.id.window_bottom_menu_user_count).text(String.valueOf(count));
        }
        $.id(R.id.window_bottom_menu_user_count).visible();
        if (handsUpRemindPopupWindow == null) {
            handsUpRemindPopupWindow = new HandsUpRemindPopupWindow.Builder(getView().getContext()).build().setHandsUpCount(count, userName).getPopupWindow();
        } else {
            handsUpRemindPopupWindow.setRemindText(count, userName);
        }
        // The popup has not been laid out yet, so it is measured with no constraints to get its
        // height before it is placed.
        handsUpRemindPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int offsetX = -UtilsKt.getDp(6);
        // showAsDropDown places the popup below the anchor, so a negative y lifts it above. A
        // popup 80 px tall over a 40 px container, with 6 dp at 18 px, gives y = -(80 + 40 - 18) =
        // -102.
        int offsetY = -(handsUpRemindPopupWindow.getContentView().getMeasuredHeight() + users.getMeasuredHeight() - UtilsKt.getDp(6));
        // The click listener is reset on every call. It opens the user list at the hands-up tab,
        // hides the badge and closes the popup.
        handsUpRemindPopupWindow.getContentView().setOnClickListener(v -> {
            // 显示在线名单并打开当前举手的人
            iRouter.getSubjectByKey(EventKey.DisplayUserList).onNext(UserStatus.HandsupList);
            // 隐藏举手人数
            $.id(R.id.window_bottom_menu_user_count).invisible();
            if (handsUpRemindPopupWindow != null && handsUpRemindPopupWindow.isShowing()) {
                handsUpRemindPopupWindow.dismiss();
            }
        });
        handsUpRemindPopupWindow.showAsDropDown(users, offsetX, offsetY);
    }

    @Override
    public void hideHandsUpCount() {
        $.id(R.id.window_bottom_menu_user_count).invisible();
        if (handsUpRemindPopupWindow != null && handsUpRemindPopupWindow.isShowing()) {
            handsUpRemindPopupWindow.dismiss();
        }
    }

    @Override
    public void showCloudRecordButton(boolean cloudRecord) {
        // Only sets visibility. A later config or role call can hide the button again.
        $.id(R.id.window_bottom_menu_record).view().setVisibility(cloudRecord ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMuteAllStateChange(boolean mute) {
        if (mute) {
            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_mute_all_tip));
        } else {
            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_unmute_all_tip));
        }
    }

    @Override
    public void showBonusPointsAdd(Integer integer) {
        if (bonusPointsPopupWindow!=null){
            bonusPointsPopupWindow.dismiss();
        }
        bonusPointsPopupWindow = new BonusPointsPopupWindow(context,integer);
        bonusPointsPopupWindow.setOnDismissListener(() -> RxUtils.dispose(disposableOfBonusPointsTimer));
        bonusPointsPopupWindow.show($.id(R.id.window_bottom_menu_bonus_points).view());
        // The old timer is disposed before the new one starts, so it cannot close the replacement
        // popup early.
        RxUtils.dispose(disposableOfBonusPointsTimer);
        disposableOfBonusPointsTimer = Observable.timer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(timer -> {
                    if (bonusPointsPopupWindow!=null){
                        bonusPointsPopupWindow.dismiss();
                    }
        });
    }

    /**
     * Collapses or expands the panel with a 300 ms scale-and-fade. The listener hides the panel at
     * the end of a collapse and shows it at the start of an expand.
     */
    private void changeBottomMenuVisibility() {
        View bottomMenu = $.id(R.id.window_bottom_menu_container).view();
        // Pivoting at the right edge makes the panel shrink toward its right side, where the
        // toggle button sits.
        bottomMenu.setPivotX(bottomMenu.getWidth());
        // Cancelling first fires the listener's end callback for any running animation. An
        // interrupted collapse therefore sets the panel to GONE before the check below, so the
        // next step is an expand.
        animatorSet.cancel();
        ObjectAnimator animatorTranslation;
        ObjectAnimator animatorAlpha;
        // A visible panel shrinks to 20% width and fades out, and the collapsed copy with its own
        // toggle button appears.
        if (bottomMenu.getVisibility() == View.VISIBLE) {
            animatorTranslation = ObjectAnimator.ofFloat(bottomMenu, "scaleX", bottomMenu.getScaleX(), 0.2f);
            animatorAlpha = ObjectAnimator.ofFloat(bottomMenu, "alpha", bottomMenu.getAlpha(), 0);
            $.id(R.id.window_bottom_menu_btn).image(R.drawable.ic_interactive_bottom_menu_off);
            $.id(R.id.window_bottom_menu_container_copy).visible();
            $.id(R.id.window_bottom_menu_btn_copy).image(R.drawable.ic_interactive_bottom_menu_off);
        } else {
            animatorTranslation = ObjectAnimator.ofFloat(bottomMenu, "scaleX", bottomMenu.getScaleX(), 1);
            animatorAlpha = ObjectAnimator.ofFloat(bottomMenu, "alpha", bottomMenu.getAlpha(), 1);
            $.id(R.id.window_bottom_menu_btn).image(R.drawable.ic_interactive_bottom_menu_on);
            $.id(R.id.window_bottom_menu_container_copy).invisible();
            $.id(R.id.window_bottom_menu_btn_copy).image(R.drawable.ic_interactive_bottom_menu_on);
        }
        // The translation variable actually animates scaleX. Both animators run together from the
        // panel's current values, so a reversed toggle starts where the last one stopped.
        animatorSet.play(animatorTranslation).with(animatorAlpha);
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    @Override
    public void setPresenter(BottomMenuContract.Presenter presenter) {

    }

    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        boolean isWindowInit = super.onRoomStatusChange(isActive);
        if (isWindowInit) {
            if (isActive) {
                initView();
            } else {
                onDestroy();
            }
        }
        return true;
    }

    @Override
    protected void unSubscribe() {
        super.unSubscribe();
        RxUtils.dispose(disposableOfReEnter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
        if (recordTipPopupWindow != null) {
            recordTipPopupWindow.dismiss();
            recordTipPopupWindow = null;
        }
        RxUtils.dispose(disposableOfReEnter);
        RxUtils.dispose(disposableOfTimer);
        RxUtils.dispose(disposableOfBonusPointsTimer);
        // 销毁手写板
        if (writingboardWrapper != null) {
            writingboardWrapper.onDestroy();
        }
    }

    @Override
    protected boolean onTouchEvent(View v, MotionEvent event) {
        return false;
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as given, so they are set to the toolbar
     * item size. It also replaces all four compound drawables with just the left one.
     */
    private void changeTextDrawableSize(TextView textView, @DrawableRes int drawableId) {
        Context context = textView.getContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable != null) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.bjysc_toolbar_item_width);
            drawable.setBounds(0, 0, size, size);
            textView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Static and holding only a weak reference, so the animator set does not keep the panel view
     * alive.
     */
    private static class AnimationSetListener implements Animator.AnimatorListener {

        private WeakReference<View> weakReferenceView;
        /**
         * True by default, meaning the end callback should hide the view. An expand that starts
         * from GONE sets it to false so its own end callback leaves the view visible.
         */
        private boolean needToChangeVisibility = true;

        AnimationSetListener(View view) {
            this.weakReferenceView = new WeakReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (weakReferenceView.get() == null) {
                return;
            }
            View view = weakReferenceView.get();
            // Only an expand starts from GONE. A collapse starts from VISIBLE and leaves the flag
            // true.
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
                needToChangeVisibility = false;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (weakReferenceView.get() == null) {
                return;
            }
            View view = weakReferenceView.get();
            // After a collapse, the visible view with the flag still true is hidden. After an
            // expand the flag is false and nothing changes.
            if (view.getVisibility() == View.VISIBLE && needToChangeVisibility) {
                view.setVisibility(View.GONE);
            }
            // Reset for the next run, so each animation decides only from its own start.
            needToChangeVisibility = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Animator.cancel on a running animation calls onAnimationCancel and then
            // onAnimationEnd. The flag is kept as this run set it, so the end callback that
            // follows a cancel hides the view only if this run was a collapse.
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Returns "" for non-admins, so showRecordingStatus shows no toast. For admins, status 1 picks
     * the started messages and any other status the stopped ones.
     */
    private String getNeedShowMessage(LiveRoom liveRoom, LPCloudRecordModel.LPRecordValueModel nowStatus) {
        String s = "";
        // 仅老师或助教提示
        if (!isAdmin()) {
            return s;
        }
        // 开启
        if (nowStatus.status == 1) {
            s = getString(R.string.bjy_group_bottom_menu_cloud_record_enable);
            // Names the operator only across roles: an admin who is not the teacher sees "teacher
            // started", and the teacher sees "assistant started". In any other case the generic
            // message is kept.
            if (nowStatus.operator == LPConstants.LPUserType.Teacher && !BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                s = getString(R.string.bjy_group_bottom_menu_teacher_started_cloud_record);
            } else if (nowStatus.operator == LPConstants.LPUserType.Assistant && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                s = getString(R.string.bjy_group_bottom_menu_assistant_started_cloud_record);
            }
        } else {
            // Same operator rules as the started branch, with the stopped texts.
            s = getString(R.string.bjy_group_bottom_menu_cloud_record_disable);
            if (nowStatus.operator == LPConstants.LPUserType.Teacher && !BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                s = getString(R.string.bjy_group_bottom_menu_teacher_stopped_cloud_record);
            } else if (nowStatus.operator == LPConstants.LPUserType.Assistant && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) {
                s = getString(R.string.bjy_group_bottom_menu_assistant_stopped_cloud_record);
            }
        }
        return s;
    }
}
