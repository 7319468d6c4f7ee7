/*
 * Builds the collapsible left-side menu of a group-class live room and acts as the view half of a
 * bottom-menu presenter. The constructor inflates the layout, shows or hides entries by the
 * current user's role and partner config, and wires plain clicks either to the presenter or to
 * router subjects that other windows listen on. The throttled click streams and the writing-board
 * dialog stream are only subscribed once onRoomStatusChange reports the room as ready. After that,
 * the presenter drives icon, red-point, recording and hands-up state back through the View
 * callbacks. onDestroy tears down the animator listener and the writing-board wrapper before the
 * base cleanup.
 */
package com.baijiayun.groupclassui.window.bottommenu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.dialog.HandsUpRemindPopupWindow;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.user.UserStatus;
import com.baijiayun.groupclassui.widget.ToggleSpeakerVolumeView;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPCloudRecordModel;
import com.baijiayun.liveuibase.toolbox.zxyb.WritingBoardWrapper;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.baijiayun.liveuibase.utils.ShadowUtil;
import com.baijiayun.liveuibase.utils.ToastUtil;
import com.baijiayun.liveuibase.widgets.common.DotProgressView;
import com.baijiayun.liveuibase.widgets.common.ProgressCircleView;
import com.zxyb.zxybbaselib.ble.entity.BleDevice;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * 左侧菜单收缩框
 */
public class LeftMenuWindow extends InteractiveBaseWindow implements BottomMenuContract.View {

    /**
     * Created in initView rather than injected; it is only registered with the base window
     * (setBasePresenter) once the room reports ready.
     */
    private BottomMenuContract.Presenter presenter;
    /**
     * Read by showChatWindowRedPoint so the unread dot stays hidden while the chat dialog is open.
     */
    private boolean isChatDialogShowing = false;
    /**
     * Second condition for hiding the unread dot, set only through
     * showFloatChatWindowShowingStatus.
     */
    private boolean isFloatChatWindowShowing;
    /**
     * Icon state is inverted: selected means the device is off (see showMicStatus), so the initial
     * selected=true shows the mic as off.
     */
    private ImageView ivMic;
    private ImageView ivCamera;
    private Context context;
    /**
     * Local copy of the eye-care switch, seeded from the DisplayEyeCare subject and flipped on
     * every click of the eye-care icon.
     */
    private boolean eyeCareIsEnable = false;
    /**
     * Built on the first hands-up reminder and reused afterwards, so later reminders only swap its
     * text.
     */
    private HandsUpRemindPopupWindow handsUpRemindPopupWindow;
    /**
     * Owns the handwriting-board icon, scanning and connection callbacks; released in onDestroy.
     */
    private WritingBoardWrapper writingboardWrapper;

    /**
     * The animator set is created before initView so its visibility listener is attached to the
     * container from the start; the root is pinned top-start and sized to its content.
     */
    public LeftMenuWindow(Context context) {
        super(context);
        this.context = context;
        animatorSet = new AnimatorSet();
        // The listener keeps only a weak reference to the container view.
        animatorSet.addListener(new AnimationSetListener($.id(R.id.ll_bottom_container).view()));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        view.setLayoutParams(lp);

        initView();

        initDrawable();
    }

    private void initDrawable() {

        // Rounded panel background in the theme's brand container colour with a 1dp stroke.
        $.id(R.id.ll_bottom).view().setBackground(new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeWidth(UtilsKt.getDp(1))
                .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke_10))
                .build());

    }

    /**
     * 初始化UI
     */
    private void initView() {
        // Must run before any click handler below, since those lambdas call presenter directly.
        presenter = new BottomMenuPresenter(this, context);

        // The three role checks are independent ifs; a user whose type is none of these three gets
        // no role-specific view changes.
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            showStudentView();

        }
        //老师视角
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
            showTeacherView();
        }
        //助教视角
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant) {
            showAssistantView();
        }
        //如果需要配置公聊模式，则公聊聊天位置不显示聊天框icon
        $.id(R.id.chat_container).visibility(iRouter.getLiveRoom().enableFixChatPanel1v1() ? View.GONE : View.VISIBLE);
        
        // The writing-board entry is shown when the feature is enabled and either the connection
        // is not BLE, or it is BLE with at least one recent device; e.g. BLE with an empty recent
        // list keeps it hidden until a connection succeeds.
        if (iRouter.getLiveRoom().getZXYBVM().enableUseHandWritingBoard()
                && (iRouter.getLiveRoom().getZXYBVM().getConnectType() != LPConstants.ZXYBConnectType.TYPE_BLE
                || !iRouter.getLiveRoom().getZXYBVM().getRecentBleDevices().isEmpty())) {
            $.id(R.id.window_bottom_writingboard_container).visible();
        }

        // The context must be an AppCompatActivity here; any other Context makes this cast throw.
        writingboardWrapper = new WritingBoardWrapper((AppCompatActivity) context, iRouter.getLiveRoom(), (ImageView) $.id(R.id.window_bottom_writingboard).view());
        // One icon per connection type (BLE or USB) and state (connected, disconnected, sleep),
        // handed to the wrapper to pick from.
        WritingBoardWrapper.Config config = new WritingBoardWrapper.Config();
        config.setBleConnectResId(R.drawable.bjy_group_ic_ble_connected);
        config.setBleDisconnectResId(R.drawable.bjy_group_ic_ble_disconnected);
        config.setBleSleepResId(R.drawable.bjy_group_ic_ble_sleep);
        config.setUsbConnectResId(R.drawable.bjy_group_ic_usb_connected);
        config.setUsbDisconnectResId(R.drawable.bjy_group_ic_usb_disconnected);
        config.setUsbSleepResId(R.drawable.bjy_group_ic_usb_sleep);
        writingboardWrapper.setConfig(config);
        // The dot progress view is shown for the duration of a device scan; individual scan
        // results are not used here.
        writingboardWrapper.setDeviceScanCallback(new WritingBoardWrapper.DeviceScanCallback() {
            @Override
            public void onStartScan() {
                $.id(R.id.window_bottom_writingboard_progress).visible();
                DotProgressView dotProgressView = (DotProgressView) $.id(R.id.window_bottom_writingboard_progress).view();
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
        // A successful connection reveals the writing-board entry even if the check above hid it;
        // only the connecting state shows the dots, every other state hides them, and no state
        // hides the entry again.
        writingboardWrapper.setConnectStateCallback(connectState -> {
            if (connectState == LPConstants.ZXYBConnectStatus.CONNECT_STATUS_SUCCESS){
                $.id(R.id.window_bottom_writingboard_container).visible();
            }
            if (connectState == LPConstants.ZXYBConnectStatus.CONNECT_STATUS_CONNECTING){
                $.id(R.id.window_bottom_writingboard_progress).visible();
                DotProgressView dotProgressView = (DotProgressView) $.id(R.id.window_bottom_writingboard_progress).view();
                dotProgressView.invalidate();
            }else{
                $.id(R.id.window_bottom_writingboard_progress).gone();
            }
        });
        ivMic = (ImageView) $.id(R.id.iv_mic).view();
        ivCamera = (ImageView) $.id(R.id.iv_camera).view();
        // Start both icons in the off look until the presenter reports real mic and camera states.
        ivMic.setSelected(true);
        ivCamera.setSelected(true);

        // Assistants always have video detached; for other roles video is attached only if class
        // has already started.
        if (LPConstants.LPUserType.Assistant == iRouter.getLiveRoom().getCurrentUser().getType()) {
            //助教禁止开启视频
            iRouter.getLiveRoom().getRecorder().detachAVideo();
        } else if (iRouter.getLiveRoom().isClassStarted()) {
            iRouter.getLiveRoom().getRecorder().attachAVideo();
        }

        $.id(R.id.iv_userlist).clicked(v -> {
            presenter.navigateToUserList();

        });

        //聊天框
        $.id(R.id.iv_chat).clicked(v -> {
            //小红点 移除
            $.id(R.id.red_point_iv).invisible();
            presenter.navigateToChat();
        });

        //作业
        $.id(R.id.iv_homework).clicked(v -> {
            presenter.navigateToHomework();
        });

        // 护眼
        eyeCareIsEnable = iRouter.getSubjectValueByKey(EventKey.DisplayEyeCare, Boolean.class);
        ((ImageView) $.id(R.id.ct_eye_care).view()).setImageDrawable(ContextCompat.getDrawable(view.getContext(),
                eyeCareIsEnable ? R.drawable.icon_group_eye_care_checked : R.drawable.icon_group_eye_care_normal));
        $.id(R.id.ct_eye_care).clicked(v -> {
            // The presenter receives the new value before the local flag flips; e.g. if enabled is
            // false, true is sent, then the flag becomes true and the checked icon is drawn.
            presenter.navigateToEyeCare(!eyeCareIsEnable);
            eyeCareIsEnable = !eyeCareIsEnable;
            ((ImageView) $.id(R.id.ct_eye_care).view()).setImageDrawable(ContextCompat.getDrawable(view.getContext(),
                    eyeCareIsEnable ? R.drawable.icon_group_eye_care_checked : R.drawable.icon_group_eye_care_normal));
        });

        $.id(R.id.container_status_bar_close).clicked(v -> {
            presenter.exit();
        });

        // A fresh volume popup is built on every click; moving its slider updates the speaker icon
        // through showSpeakerIcon.
        $.id(R.id.iv_speaker).clicked(v -> {
            ToggleSpeakerVolumeView volumeView = new ToggleSpeakerVolumeView(getView().getContext());
            volumeView.setListener((value, min, max) -> {
                showSpeakerIcon(value, min, max);
            });
            // Offset math centres the popup on the icon: shifted right by iconSize, then up by
            // (iconSize + height)/2; e.g. iconSize 40, height 20 gives y = -30, so it spans 10..30
            // below the icon top, centred at 20, when the icon is iconSize tall.
            int iconSize = getView().getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_left_menu_width);
            PopupWindow popupWindow = new PopupWindow(volumeView, UtilsKt.getDp(148), UtilsKt.getDp(20));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            // A background drawable is set so outside touches dismiss the popup; colour 0 keeps it
            // transparent.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown($.id(R.id.iv_speaker).view(), iconSize, -(iconSize + popupWindow.getHeight()) / 2);
        });

        $.id(R.id.iv_courseware).clicked(v -> {
            // Courseware management and the toolbox are opened by other windows listening on these
            // router subjects.
            iRouter.getSubjectByKey(EventKey.CoursewareManageEnable).onNext(true);
        });

        $.id(R.id.activity_toolbar_box_image_1).clicked(v ->{
            iRouter.getSubjectByKey(EventKey.ToolBox).onNext(true);
        });

        // 学生视角时影响布局
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            // Students get an 80dp bottom margin on the media container.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) $.id(R.id.ll_media_container).view().getLayoutParams();
            layoutParams.bottomMargin = UtilsKt.getDp(80);
        }

        // Partner config can hide cloud recording for every role, after role views ran.
        if (iRouter.getLiveRoom().getPartnerConfig().disableRecordStatus()) {
            $.id(R.id.iv_record).gone();
        }
    }

    /**
     * Called from onRoomStatusChange once the room is ready; all subscriptions go into
     * compositeDisposable so the base window can dispose them.
     */
    private void subscribe() {
        // Only true events open the BLE dialog; false values are filtered out.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.DisPlayBleDialog)
                .ofType(Boolean.class)
                .filter(aBoolean -> aBoolean)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    if (writingboardWrapper != null) {
                        writingboardWrapper.showBleDialogWithPermission();
                    }
                }));

        // 云端录制开关
        compositeDisposable.add($.id(R.id.iv_record).clicks().throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
            presenter.changeRecordStatus();
        }));

        compositeDisposable.add($.id(R.id.fl_speak_wrapper).clicks().throttleFirst(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(c -> {
            presenter.speakApply();
        }));

        //麦克风
        compositeDisposable.add($.id(R.id.iv_mic).clicks().throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(o -> {
            if (!iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom().getCurrentUser())) {
                iRouter.getSubjectByKey(EventKey.ReminderMessage)
                        .onNext(getString(iRouter.getLiveRoom().isClassStarted() ? R.string.bjysc_microphone_not_up_seat
                                : R.string.bjysc_microphone_class_not_not_start));
                return;
            }
            iRouter.getPublishSubjectByKey(EventCode.AttachAudio).onNext(!iRouter.getLiveRoom().getRecorder().isAudioAttached());
        }));

        //摄像头
        compositeDisposable.add($.id(R.id.iv_camera).clicks().throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(o -> {
            if (!iRouter.getLiveRoom().getOnlineUserVM().isActiveUser(iRouter.getLiveRoom().getCurrentUser())) {
                iRouter.getSubjectByKey(EventKey.ReminderMessage)
                        .onNext(getString(iRouter.getLiveRoom().isClassStarted() ? R.string.bjysc_camera_not_up_seat
                                : R.string.bjysc_camera_class_not_start));
                return;
            }
            iRouter.getPublishSubjectByKey(EventCode.AttachVideo).onNext(!iRouter.getLiveRoom().getRecorder().isVideoAttached());
        }));
    }

    /**
     * Splits the range into three bands of size level; e.g. min 0, max 100 gives level 34, so 0
     * shows icon 0, 1..34 icon 1, 35..68 icon 2, 69..100 icon 3. Thresholds are compared against
     * the raw value, not value minus min.
     */
    private void showSpeakerIcon(int value, int min, int max) {
        int level = (max - min) / 3 + 1;
        if (value == min) {
            $.id(R.id.iv_speaker).image(R.drawable.ic_interactive_speaker_normal_0);
        } else if (value <= level) {
            $.id(R.id.iv_speaker).image(R.drawable.ic_interactive_speaker_normal_1);
        } else if (value <= level * 2) {
            $.id(R.id.iv_speaker).image(R.drawable.ic_interactive_speaker_normal_2);
        } else {
            $.id(R.id.iv_speaker).image(R.drawable.ic_interactive_speaker_normal_3);
        }
    }

    @Override
    protected View onCreateView(Context context) {
        // Inflated without a parent; layout params are set in the constructor instead.
        return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_menu_left, null);
    }

    /**
     * Hides teacher-only entries (courseware, toolbox, recording) and shows the speak-apply
     * button.
     */
    @Override
    public void showStudentView() {
        //隐藏老师才显示的view
        $.id(R.id.iv_courseware).gone();
        $.id(R.id.activity_toolbar_box_image).gone();
        $.id(R.id.activity_toolbar_box_image_1).gone();
        //隐藏录制
        $.id(R.id.iv_record).gone();
        //根据配置文件显示或者隐藏userlist
        if (!iRouter.getLiveRoom().getPartnerConfig().enableStudentShowUserList) {
            // Both the icon and its wrapper are hidden when students may not see the user list.
            $.id(R.id.iv_userlist).gone();
            $.id(R.id.fl_user).gone();
        }
        $.id(R.id.fl_speak_wrapper).visible();
        // 学生显示作业入口
        if (iRouter.getLiveRoom().getPartnerConfig().enableUseHomeWork == 1) {
            $.id(R.id.iv_homework).visible();
        }
    }

    @Override
    public void showTeacherView() {
        $.id(R.id.fl_speak_wrapper).gone();
    }

    @Override
    public void showAssistantView() {
        // Assistants lose the speak-apply button and both toolbox entries.
        $.id(R.id.fl_speak_wrapper).gone();
        $.id(R.id.activity_toolbar_box_image).gone();
        $.id(R.id.activity_toolbar_box_image_1).gone();
    }

    /**
     * Stays true until a status with status==1 arrives, so toasts are suppressed until recording
     * has been seen on once.
     */
    private boolean isFirstCallRecordStatus = true;

    /**
     * Non-admins get an empty string and so no toast. Admins get a prefix naming the operator only
     * across roles: teacher-operated shown to a non-teacher admin, or assistant-operated shown to
     * a teacher. The prefix is followed by started or stopped per status==1; the text is never
     * empty for admins.
     */
    private String getNeedShowMessage(LiveRoom liveRoom, LPCloudRecordModel.LPRecordValueModel nowStatus) {
        if (!isAdmin()) {
            return "";
        }
        return (nowStatus.operator == LPConstants.LPUserType.Teacher && !(BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) ?
                "老师" : (nowStatus.operator == LPConstants.LPUserType.Assistant && BaseUtilsKt.isTeacher(iRouter.getLiveRoom().getCurrentUser())) ? "助教" : "")
                + "已" + (nowStatus.status == 1 ? "开启" : "停止") + "云端录制";
    }


    /**
     * Trace: status 0 first, so no toast and the flag stays; then status 1, still no toast since
     * the check ran first, and the flag clears; a later status 0 toasts the stopped message.
     */
    @Override
    public void showRecordingStatus(LPCloudRecordModel.LPRecordValueModel recordStatus) {

        if (!isFirstCallRecordStatus) {
            String needShow = getNeedShowMessage(iRouter.getLiveRoom(), recordStatus);
            if (!TextUtils.isEmpty(needShow)) {
                new ToastUtil(context).setText(needShow).show();
            }
        }

        if (isFirstCallRecordStatus && recordStatus.status == 1) {
            isFirstCallRecordStatus = false;
        }

        // Only the Recording state uses the active icon; every other state shows the normal one.
        CloudRecordStatus nowRecordStatus = CloudRecordStatus.getCloudRecordStatus(recordStatus);
        if (nowRecordStatus == CloudRecordStatus.Recording) {
            ((ImageView) $.id(R.id.iv_record).view()).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_interactive_cloud_record_recording));
        } else {
            ((ImageView) $.id(R.id.iv_record).view()).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_interactive_cloud_record_normal));
        }
    }

    /**
     * Admins always see the speak-apply button disabled; other users follow isForbidden.
     */
    @Override
    public void showForbidHandsUpStatus(boolean isForbidden) {
        if (!isAdmin()) {
            if (isForbidden) {
                showSpeakApplyDisable();
            } else {
                showSpeakApplyNormal();
            }
        } else {
            showSpeakApplyDisable();
        }
    }

    @Override
    public void showUserListWindowShowingStatus(boolean isShowing) {
        Drawable drawable;
        if (isShowing) {
            drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_interactive_user_list_on);
        } else {
            drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_interactive_user_list_off);
        }
        ImageView imageView = (ImageView) $.id(R.id.iv_userlist).view();
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void showChatWindowShowingStatus(boolean isShowing) {
        // The flag is stored before the view check so red-point logic sees the latest state even
        // if the view is gone.
        isChatDialogShowing = isShowing;
        if (view == null || view.getContext() == null)
            return;
        Drawable drawable;
        if (isChatDialogShowing) {
            // Opening the chat clears any pending unread dot.
            showChatWindowRedPoint(false);
            drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_interactive_chat_on);
        } else {
            drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.bjy_group_ic_chat_off);
        }
        ImageView imageView = (ImageView) $.id(R.id.iv_chat).view();
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void showFloatChatWindowShowingStatus(boolean isShow) {
        // Only recorded; the effect appears on the next showChatWindowRedPoint call.
        isFloatChatWindowShowing = isShow;
    }

    @Override
    public void showGalleryModel(boolean show) {
    }

    @Override
    public void showStudyGalleryModel(LPConstants.StudyRoomMode value) {
    }

    @Override
    public void showChatWindowRedPoint(boolean isVisible) {
        // The dot shows only when requested and neither chat surface is open.
        $.id(R.id.red_point_iv).visibility(isVisible && !isChatDialogShowing && !isFloatChatWindowShowing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showShortTermClassAlreadyHasPlayback() {
        // Routed through the shared reminder subject instead of a local toast.
        iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(getString(R.string.bjysc_record_short_term));
    }

    @Override
    public void showCloudRecordHint() {
        // Delayed 1s, and presenter.showCloudRecord() is checked when it fires, not when it is
        // scheduled.
        getView().postDelayed(() -> {
            if (!presenter.showCloudRecord()) {
                return;
            }

            String hint = getView().getContext().getString(R.string.bjysc_record_on) + "\n" + getView().getContext().getString(R.string.bjysc_record_hint);

            TextView textView = new TextView(getView().getContext());
            textView.setText(hint);
            textView.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(view.getContext(), R.attr.base_theme_bottom_menu_text_color));
            textView.setLineSpacing(UtilsKt.getDp(10), 1);
            // If the shadow wrapper cannot be built the hint is silently skipped.
            ShadowUtil.ShadowGroup shadowGroup = ShadowUtil.initShadowView(context, textView);
            if (shadowGroup == null) return;
            ShadowUtil.setViewBoundShadow(shadowGroup.getShadowContainer());
            textView.setPadding(UtilsKt.getDp(10), UtilsKt.getDp(10), UtilsKt.getDp(10), UtilsKt.getDp(10));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setBackground(new DrawableBuilder()
                    .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                    .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                    .build());

            // The shadow content view, not the bare TextView, is the popup content; it is placed
            // beside the record icon with the same centring offsets as the speaker popup.
            PopupWindow window = new PopupWindow(shadowGroup.getContentView(), UtilsKt.getDp(376), UtilsKt.getDp(116));
            window.setOutsideTouchable(true);
            window.setFocusable(true);
            window.setBackgroundDrawable(new ColorDrawable(0));
            int iconSize = getView().getContext().getResources().getDimensionPixelSize(R.dimen.bjysc_left_menu_width);
            window.showAsDropDown($.id(R.id.iv_record).view(), iconSize, -(iconSize + window.getHeight()) / 2);
        }, 1000);
    }

    @Override
    public void showCloudRecordRestartDialog() {
        // Two choices: continue the previous recording or start a new one, each delegated to the
        // presenter.
        CommonDialog commonDialog = new CommonDialog(getView().getContext(), CommonDialog.ChoiceMode.Double_Blue);
        commonDialog.setMainDisplayText(getString(R.string.bjysc_record_restart_hint))
                .setPositive(getString(R.string.bjysc_record_continue), (dialog, which) -> {
                    presenter.continueCloudRecord();
                })
                .setNegative(getString(R.string.bjysc_record_new), (dialog, which) -> {
                    presenter.startNewCloudRecord();
                })
                .show();
    }

    @Override
    public void showMicStatus(boolean isMicOn) {
        if (ivMic != null) {
            // Inverted: selected means the mic is off.
            ivMic.setSelected(!isMicOn);
        }
    }

    @Override
    public void showCameraStatus(boolean isCameraOn) {
        if (ivCamera != null) {
            // Inverted like the mic icon.
            ivCamera.setSelected(!isCameraOn);
        }
    }

    @Override
    public void showUserListStatus(boolean userListEnable) {
        $.id(R.id.window_bottom_menu_user_list).visibility(userListEnable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSpeakApplyCountDown(int current, int total) {
        $.id(R.id.view_hand_countdown).visible();
        ((ProgressCircleView) $.id(R.id.view_hand_countdown).view()).setRatio(current / (float) total);

        // Enabled and selected marks the pending-apply look while the countdown runs.
        $.id(R.id.iv_speak_apply).view().setEnabled(true);
        $.id(R.id.iv_speak_apply).view().setSelected(true);
    }

    @Override
    public void showSpeakApplyNormal() {
        $.id(R.id.iv_speak_apply).view().setEnabled(true);
        $.id(R.id.iv_speak_apply).view().setSelected(false);
        // invisible rather than gone keeps the button's layout stable.
        $.id(R.id.view_hand_countdown).invisible();
    }

    @Override
    public void showSpeakApplyDisable() {
        $.id(R.id.iv_speak_apply).view().setEnabled(false);
        $.id(R.id.iv_speak_apply).view().setSelected(false);
        $.id(R.id.view_hand_countdown).invisible();
    }

    @Override
    public void showHandsUpRemind(int totalCount, String text) {
        View users = $.id(R.id.iv_userlist).view();

        // Only pads show the numeric count on the tip badge; phones show the badge without the
        // count.
        if (DisplayUtils.isPad(getView().getContext())) {
            $.id(R.id.iv_user_tip).text(String.valueOf(totalCount));
        }
        $.id(R.id.iv_user_tip).visible();
        if (handsUpRemindPopupWindow == null) {
            // First call builds the popup with the count and text; later calls update the same
            // instance.
            handsUpRemindPopupWindow = new HandsUpRemindPopupWindow.Builder(getView().getContext()).build().setHandsUpCount(totalCount, text).getPopupWindow();
        } else {
            handsUpRemindPopupWindow.setRemindText(totalCount, text);
        }
        // The content is measured to get its height before it is first shown.
        handsUpRemindPopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int windowY = handsUpRemindPopupWindow.getContentView().getMeasuredHeight() / 2;
        int userY = -users.getMeasuredHeight() / 2;
        // Places the popup just right of the user-list icon and centres it vertically on it; e.g.
        // icon 40x40 and popup height 60 give x = 40 - 4dp and y = -20 - 30 = -50, so the popup
        // spans -10..50, centred at 20.
        int x = users.getMeasuredWidth() - UtilsKt.getDp(4);
        int y = userY - windowY;
        // Re-assigned on every call; tapping opens the hands-up tab of the user list and clears
        // the badge and popup.
        handsUpRemindPopupWindow.getContentView().setOnClickListener(v -> {
            iRouter.getSubjectByKey(EventKey.DisplayUserList).onNext(UserStatus.HandsupList);
            $.id(R.id.iv_user_tip).invisible();
            if (handsUpRemindPopupWindow != null && handsUpRemindPopupWindow.isShowing()) {
                handsUpRemindPopupWindow.dismiss();
            }
        });

        handsUpRemindPopupWindow.showAsDropDown(users, x, y);
    }

    @Override
    public void hideHandsUpCount() {
        // Clears the badge and closes the popup if it is showing.
        $.id(R.id.iv_user_tip).invisible();
        if (handsUpRemindPopupWindow != null && handsUpRemindPopupWindow.isShowing()) {
            handsUpRemindPopupWindow.dismiss();
        }
    }

    @Override
    public void showCloudRecordButton(boolean show) {
        // Lets the presenter override the role and config visibility set during init.
        $.id(R.id.iv_record).view().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setPresenter(BottomMenuContract.Presenter presenter) {

    }

    @Override
    public boolean onRoomStatusChange(boolean roomStatus) {
        // Streams are wired only when the base accepted the change and the room is now ready; the
        // method reports true either way.
        boolean result = super.onRoomStatusChange(roomStatus);
        if (result && roomStatus) {
            setBasePresenter(presenter);
            subscribe();
        }
        return true;
    }

    @Override
    public void showMuteAllStateChange(boolean isMuting) {
        // Announces the mute-all change through the reminder subject.
        if (isMuting) {
            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_mute_all_tip));
        } else {
            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_unmute_all_tip));
        }
    }

    @Override
    public void showBonusPointsAdd(Integer bonus) {

    }

    @Override
    public void onDestroy() {
        // Listeners are removed before cancel so the cancel callback and visibility changes do not
        // run during teardown.
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
        if (writingboardWrapper != null) {
            // Released before super.onDestroy so the wrapper stops its callbacks while the views
            // still exist.
            writingboardWrapper.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Toggles the container's visibility around an animation: expanding from gone shows it at the
     * start and leaves it shown; starting while visible hides it at the end.
     */
    private static class AnimationSetListener implements Animator.AnimatorListener {
        /**
         * Cleared at start when the view was made visible, so the end callback does not
         * immediately hide it again.
         */
        private boolean needToChangeVisibility = true;
        private WeakReference<View> weakReferenceView;

        AnimationSetListener(View view) {
            weakReferenceView = new WeakReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // A collected view makes every callback a no-op.
            if (weakReferenceView.get() == null) return;
            View view = weakReferenceView.get();
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
                needToChangeVisibility = false;
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (weakReferenceView.get() == null) return;
            View view = weakReferenceView.get();
            if (view.getVisibility() == View.VISIBLE && needToChangeVisibility) {
                view.setVisibility(View.GONE);
            }
            // Reset after every run so the next animation starts from the default collapse
            // behaviour.
            needToChangeVisibility = true;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Only the flag is reset; visibility is left as it was when cancelled.
            needToChangeVisibility = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Created in the constructor and nulled in onDestroy, which is why onDestroy null-checks it.
     */
    private AnimatorSet animatorSet;

    @Override
    protected boolean onTouchEvent(View view, MotionEvent event) {
        // Touches are never consumed here.
        return false;
    }
}
