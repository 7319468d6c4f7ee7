/*
 * Hosts a live class room: onCreate enters the room named by the intent extras, and on success
 * onRoomEntered wraps the LiveRoom in a RouterImpl and builds each area of the screen around the
 * sync container. The areas talk through the router's keyed subjects and its key-value store, and
 * they subscribe on the main thread. Their subscriptions go into disposables, except the
 * self-study ones, which go into studyDisposables so that a move to another study room can drop
 * and rebuild them alone. setRoomStatus tells every IRoomStatusListener whether the room is
 * usable. onDestroy releases the windows first and the router last.
 */
package com.baijiayun.groupclassui.global;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.groupclassui.InteractiveClassUI;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.model.SbbCloseWindowEvent;
import com.baijiayun.groupclassui.window.toolbox.browser.BrowserWindow2;
import com.baijiayun.groupclassui.window.toolbox.quiz.QuizWindow;
import com.baijiayun.groupclassui.window.toolbox.randomselect.RandomSelectWindow;
import com.baijiayun.groupclassui.window.toolbox.smallblackboard.SmallBlackboardStatus;
import com.baijiayun.groupclassui.window.toolbox.smallblackboard.SmallBlackboardWindow;
import com.baijiayun.groupclassui.window.toolbox.timer.StudentTimerWindow;
import com.baijiayun.groupclassui.window.toolbox.timer.TeacherTimerWindow;
import com.baijiayun.groupclassui.window.toolbox.turntable.TurntableWindow;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPRandomSelectValueModel;
import com.baijiayun.livecore.models.LPSnippetPublishModel;
import com.baijiayun.livecore.models.LPSnippetPullReqModel;
import com.baijiayun.livecore.models.LPSnippetSubmitModel;
import com.baijiayun.livecore.viewmodels.ToolBoxVM;
import com.baijiayun.liveuibase.base.BaseWindow;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;
import android.text.TextUtils;
import android.widget.EditText;
import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.layer.BlackboardLayer;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.groupclassui.widget.DragRelativeLayout;
import com.baijiayun.groupclassui.window.blackboard.BlackboardScrollView;
import com.baijiayun.groupclassui.window.toolbar.BitmapSettingWindow;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;
import com.baijiayun.groupclassui.window.toolbar.DrawLineMode;
import com.baijiayun.groupclassui.window.toolbar.DrawTextSettingWindow;
import com.baijiayun.groupclassui.window.toolbar.DrawWidthSettingWindow;
import com.baijiayun.groupclassui.window.toolbar.GraphMenuWindow;
import com.baijiayun.groupclassui.window.toolbar.TextEditWindow;
import com.baijiayun.groupclassui.window.toolbar.ToolbarWindow;
import com.baijiayun.liveuibase.base.BaseUIConstant;
import com.baijiayun.liveuibase.widgets.toolbar.BaseGraphMenuWindow;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;
import com.baijiayun.liveuibase.widgets.toolbar.WidthSelectData;
import android.graphics.Color;
import java.util.List;
import java.util.Map;
import com.baijiayun.groupclassui.container.StudyRoomContainer;
import com.baijiayun.groupclassui.dialog.StudyNoteDialog;
import com.baijiayun.groupclassui.dialog.QRcodeDialog;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.multiupload.PreviewImgWindow;
import com.baijiayun.groupclassui.window.study.DisplayStudyQuestion;
import com.baijiayun.groupclassui.window.study.QuestionRecordWindow;
import com.baijiayun.groupclassui.window.study.QuickQuestionWindow;
import com.baijiayun.livecore.viewmodels.StudyRoomVM;
import com.baijiayun.groupclassui.util.IntentDataHolder;
import com.baijiayun.groupclassui.window.studyreport.StudyReportDialogFragment;
import com.baijiayun.groupclassui.window.studyreport.StudyReportDialogPresenter;
import com.baijiayun.groupclassui.layer.GroupLayer;
import com.baijiayun.groupclassui.model.NotifyAwardModel;
import com.baijiayun.groupclassui.window.group.GroupAwardWindow;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.groupclassui.chat.ChatWindow;
import com.baijiayun.groupclassui.chat.FloatChatMessageAdapter;
import com.baijiayun.groupclassui.chat.GroupMessageSendFragment;
import com.baijiayun.groupclassui.chat.preview.IChatMessageCallback;
import com.baijiayun.livebase.widgets.dialog.preview.PictureWatcherFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import com.baijiayun.groupclassui.window.IRoomStatusListener;
import com.baijiayun.groupclassui.user.OnlineUserWindow;
import com.baijiayun.groupclassui.user.StudentOnlineUserWindow;
import com.baijiayun.groupclassui.user.UserStatus;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.groupclassui.window.status.StatusBarWindow;
import com.baijiayun.groupclassui.container.SeatContainer;
import com.baijiayun.groupclassui.container.VideoContainerListener;
import com.baijiayun.groupclassui.container.VideoMenuContainer;
import com.baijiayun.groupclassui.model.VideoMenuControlModel;
import com.baijiayun.livebase.context.LPConstants;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.listener.LPLaunchListener;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.container.FullScreenContainer;
import com.baijiayun.groupclassui.container.RoomBackgroundContainer;
import com.baijiayun.groupclassui.layer.CoursewareLayer;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.groupclassui.window.coursewaremanage.MediaCoursewarePlayerWindow;
import com.baijiayun.groupclassui.window.ppt.PPTTabLayer;
import com.baijiayun.groupclassui.window.ppt.PPTWindow;
import android.view.Gravity;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPDocViewUpdateModel;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;
import java.util.ArrayList;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The class room: enters the room given by the "code" or "sign" extra, then lays out the windows
 * and tells every IRoomStatusListener whether the room is usable.
 */
public class GroupClassActivity extends AppCompatActivity implements RouterListener, IChatMessageCallback {

    /**
     * Stays null until the room is entered. getLiveRoom returns null before that, and onDestroy
     * skips the router-dependent release when this is null, for example after a failed entry.
     */
    private RouterImpl router;
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside onRoomStatusChange
     * while setRoomStatus is iterating, without a ConcurrentModificationException.
     */
    private final List<IRoomStatusListener> roomStatusListeners = new CopyOnWriteArrayList<>();
    /**
     * Remembers the last status sent, so addRoomStatusListener can tell a listener that registers
     * late that the room is already active.
     */
    private boolean isRoomActive;
    /**
     * Holds the subscriptions of the non-study areas. resubscribeAreas clears it and subscribes
     * again for a new room; onDestroy disposes it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private StatusBarWindow statusBarWindow;

    /**
     * Starts the room entry. Nothing else is built here: the layout and every area wait for
     * onLaunchSuccess.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onLaunchError shows the error and finishes the activity. onLaunchSuccess hands the room
        // to onRoomEntered. The step progress is ignored.
        LPLaunchListener launchListener = new LPLaunchListener() {
            @Override
            public void onLaunchSteps(int step, int totalStep) {
            }

            @Override
            public void onLaunchError(LPError error) {
                showEnterError(error);
            }

            @Override
            public void onLaunchSuccess(LiveRoom liveRoom) {
                onRoomEntered(liveRoom);
            }
        };
        // "code" wins when both extras are present. If neither extra holds the expected model
        // type, including when both are missing, the activity finishes without entering a room.
        Serializable code = getIntent().getSerializableExtra("code");
        Serializable sign = getIntent().getSerializableExtra("sign");
        if (code instanceof LPJoinCodeEnterRoomModel) {
            LiveSDK.enterRoom(this, (LPJoinCodeEnterRoomModel) code, launchListener);
        } else if (sign instanceof LPSignEnterRoomModel) {
            LiveSDK.enterRoom(this, (LPSignEnterRoomModel) sign, launchListener);
        } else {
            finish();
        }
    }

    /**
     * Builds the class screen once the SDK has entered the room. The order matters: router must
     * exist before any area seeds or subscribes to it, shapePaint (initBlackboard) before the
     * windows that draw with it, videoContainer (initSeats) before initStudyRoom places the seats,
     * and toolbarWindow (initToolbar) before the small blackboard and toolbox code that uses it.
     * setRoomStatus(true) comes last, so every listener registered while the areas were built
     * hears "active" exactly once.
     */
    private void onRoomEntered(LiveRoom liveRoom) {
        // If the user left while the room was loading, the new room is quit at once so it is not
        // left open behind a finished activity, and no views are built.
        if (isFinishing()) {
            liveRoom.quitRoom();
            return;
        }
        // Set before any area can start publishing, so local video is captured at the configured
        // default resolution.
        liveRoom.getRecorder().setCaptureVideoDefinition(InteractiveClassUI.defaultResolution);
        router = new RouterImpl(liveRoom);
        initMenu();
        setContentView(R.layout.activity_group_class);
        subscribeRouter();

        statusBarWindow = new StatusBarWindow(this);
        addWindow(R.id.activity_group_class_status_bar_container, statusBarWindow.getView());
        initBlackboard();
        initSeats();
        initUsers();

        initChat();
        initGroups();
        initStudyRoom();
        initStudyReport();
        initToolbar();
        initToolBox();
        initSmallBlackboard();
        initCourseware();
        setRoomStatus(true);
    }

    /**
     * Both reminder keys end as short toasts. CloseDialog opens the exit confirmation only for
     * true, and false values are dropped.
     */
    private void subscribeRouter() {
        disposables.add(router.getSubjectByKey(EventKey.ReminderMessage)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showToast));
        disposables.add(router.getSubjectByKey(EventKey.ReminderErrorMessage)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showToast));
        disposables.add(router.getSubjectByKey(EventKey.CloseDialog)
                .ofType(Boolean.class)
                .filter(show -> show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> showExitDialog()));
    }

    /**
     * The window's view fills its container in the layout.
     */
    private void addWindow(int containerId, android.view.View view) {
        ((ViewGroup) findViewById(containerId)).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Records the status before notifying, so a listener that registers from inside the callback
     * is also told the new state by addRoomStatusListener.
     */
    private void setRoomStatus(boolean active) {
        isRoomActive = active;
        for (IRoomStatusListener listener : roomStatusListeners) {
            listener.onRoomStatusChange(active);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used only when the first entry fails. The router was never created, so onDestroy has nothing
     * of the room to release.
     */
    private void showEnterError(LPError error) {
        Toast.makeText(this, getString(R.string.bjy_group_enter_room_error, error.getMessage()), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Confirming finishes the activity, and onDestroy then releases the room. Cancel has no
     * listener and only dismisses the dialog.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bjy_group_exit_room_confirm)
                .setNegativeButton(R.string.bjysc_cancel, null)
                .setPositiveButton(R.string.bjysc_confirm, (DialogInterface dialog, int which) -> finish())
                .show();
    }

    // ---- seats: the seat row (SeatContainer + VideoDragLayer) and the tile menu (VideoMenuContainer) ----
    private VideoContainerListener videoContainer;
    /**
     * The menu of a video tile. It holds at most one menu at a time, because each ShowVideoMenu
     * event removes the current one first.
     */
    private VideoMenuContainer videoMenuContainer;

    /**
     * Adds the seat area to the root ConstraintLayout, which is the sync container's parent. A
     * self-study room uses StudyRoomContainer and any other room uses SeatContainer; both take the
     * same view id, so placeSeats can constrain the sync area to it. The 0x0 params mean match
     * constraints, and placeSeats fills them in.
     */
    private void initSeats() {
        // VideoWindow and SeatLayer read it as a Boolean.
        router.getSubjectByKey(EventKey.HideOtherStudentVideo).onNext(false);
        // The sync container's parent is cast to ConstraintLayout, so the layout must nest the
        // sync container directly in one.
        ConstraintLayout root = (ConstraintLayout) findViewById(R.id.activity_group_class_sync_container).getParent();
        if (getLiveRoom().getStudyRoomVM().isStudyRoom()) {
            StudyRoomContainer studyRoomContainer = new StudyRoomContainer(this);
            studyRoomContainer.setId(R.id.activity_group_class_seat_container);
            root.addView(studyRoomContainer, new ConstraintLayout.LayoutParams(0, 0));
            videoContainer = studyRoomContainer;
        } else {
            SeatContainer seatContainer = new SeatContainer(this);
            seatContainer.setId(R.id.activity_group_class_seat_container);
            root.addView(seatContainer, new ConstraintLayout.LayoutParams(0, 0));
            videoContainer = seatContainer;
        }
        if (videoContainer != null) {
            videoContainer.initVideo();
            // Placed for the room's current layout; later switches come through subscribeSeats.
            placeSeats(getLiveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.BOARD);
            // The drag layer is added after the seats and covers the whole root, so it sits above
            // them.
            root.addView(videoContainer.getVideoDragLayer(), new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Added after the drag layer so tile menus appear above the videos. It is still null
        // during the placeSeats call above, which is why placeSeats checks it before use.
        videoMenuContainer = new VideoMenuContainer(this);
        root.addView(videoMenuContainer, new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The subscriptions go to disposables, so resubscribeAreas can call this again for a new
        // room without rebuilding the views.
        subscribeSeats();
    }

    /** Seat row above the sync area (1v1: a column at its right); the gallery layout gives the seats the whole room. */
    private void placeSeats(boolean isBoardLayout) {
        // The seat container is both a VideoContainerListener and a View; it is cast to View to
        // change its layout params.
        View seats = (View) videoContainer;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seats.getLayoutParams();
        ConstraintLayout.LayoutParams sync = (ConstraintLayout.LayoutParams) findViewById(R.id.activity_group_class_sync_container).getLayoutParams();
        // Whatever the template, the seats start right under the status bar.
        params.topToBottom = R.id.activity_group_class_status_bar_container;
        // One-on-one: the seats become a column of fixed width at the right edge, and the sync
        // area ends where the column starts instead of at the parent's end.
        if (getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            params.width = getResources().getDimensionPixelSize(R.dimen.bjy_group_seat_column_width_1v1);
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            sync.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            sync.endToStart = seats.getId();
        } else {
            // Otherwise the seats span the width. In the board layout they are one row of fixed
            // height with the sync area below it; in the gallery layout the height is 0, which is
            // match constraints in ConstraintLayout.
            params.height = isBoardLayout ? getResources().getDimensionPixelSize(R.dimen.bjy_group_seat_row_height) : 0;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            sync.topToBottom = seats.getId();
        }
        // Applying the seat params triggers a new layout, which also picks up the changed
        // constraints of the sync area.
        seats.setLayoutParams(params);
        // Called after the sizes are set, so the container lays its tiles out for the mode in its
        // new size.
        videoContainer.switchLayoutMode(isBoardLayout);
        // The gallery covers the room: the menu and the tile menu stay above it.
        View menu = findViewById(R.id.activity_group_class_menu_container);
        // Only when the layout has a menu container; bringToFront reorders the children so these
        // views are drawn and touched first.
        if (menu != null) menu.bringToFront();
        if (videoMenuContainer != null) videoMenuContainer.bringToFront();
    }

    /**
     * Each ShowVideoMenu event first removes any open menu. Only a model whose isShow() is true
     * adds a new menu, brought to the front first, so a hide event just clears it.
     */
    private void subscribeSeats() {
        disposables.add(router.getSubjectByKey(EventKey.ShowVideoMenu)
                .ofType(VideoMenuControlModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    videoMenuContainer.removeMenu();
                    if (model.isShow()) {
                        videoMenuContainer.bringToFront();
                        videoMenuContainer.addMenu(model);
                    }
                }));
        // Layout switches reach placeSeats only when a seat container exists. The subscription is
        // on the current LiveRoom, so it is made again for a new room.
        if (videoContainer != null) {
            disposables.add(getLiveRoom().getObservableOfRoomLayoutSwitch()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mode -> placeSeats(mode == LPConstants.RoomLayoutMode.BOARD)));
        }
    }

    // ---- menu: MenuContainer (in the layout) builds the bottom or left menu; eye care tints the room ----
    private void initMenu() {
        // Both menus unbox it when they build.
        router.getSubjectByKey(EventKey.DisplayEyeCare).onNext(false);
        // Called before setContentView on entry, and again from resubscribeAreas. Eye care paints
        // a tint colour over the whole content view as a foreground drawable, and false removes it
        // by setting null. Any ShowBonusPointWindow value opens a new BonusPointsPopupWindow
        // anchored at the bonus button, one per event.
        disposables.add(router.getSubjectByKey(EventKey.DisplayEyeCare)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(eyeCare -> ((FrameLayout) findViewById(android.R.id.content)).setForeground(
                        eyeCare ? new android.graphics.drawable.ColorDrawable(getResources().getColor(R.color.bjy_group_eye_care_tint, null)) : null)));
        // The bonus-points button: the ranking (teacher, assistant) or my points (student) above it.
        disposables.add(router.getSubjectByKey(EventKey.ShowBonusPointWindow)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> new com.baijiayun.liveuibase.toolbox.bonuspoints.BonusPointsPopupWindow(this, getLiveRoom())
                        .show(findViewById(R.id.window_bottom_menu_bonus_points))));
    }

    // ---- chat: the chat window (kept attached so it counts unread messages), the float chat, the send dialog ----
    private ChatWindow chatWindow;
    /**
     * The float chat list at the bottom-left of the room, fed by FloatChatMessageAdapter.
     */
    private RecyclerView floatChatRv;
    /**
     * Mirrors the last DisplayChat value. Together with isFloatChatOn it decides whether the float
     * chat shows.
     */
    private boolean isChatShowing;
    private boolean isFloatChatOn;

    /**
     * The chat window has a fixed width and spans from under the status bar to the bottom at the
     * right edge. It is attached hidden (GONE) rather than created on demand, so it exists before
     * the first DisplayChat.
     */
    private void initChat() {
        ConstraintLayout root = (ConstraintLayout) findViewById(R.id.activity_group_class_sync_container).getParent();
        chatWindow = new ChatWindow(this);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bjy_group_chat_window_width), 0);
        params.topToBottom = R.id.activity_group_class_status_bar_container;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        chatWindow.getView().setVisibility(View.GONE);
        root.addView(chatWindow.getView(), params);

        // The float chat gets a resource id, so it can be found by that id.
        floatChatRv = new RecyclerView(this);
        floatChatRv.setId(R.id.activity_group_class_float_chat);
        floatChatRv.setLayoutManager(new LinearLayoutManager(this));
        floatChatRv.setAdapter(new FloatChatMessageAdapter(this, router));
        params = new ConstraintLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bjy_group_float_chat_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        // One margin resource gives the same gap from the bottom and from the left edge.
        params.bottomMargin = params.leftMargin = getResources().getDimensionPixelSize(R.dimen.bjy_group_float_chat_margin);
        root.addView(floatChatRv, params);
        // Subscribing before the DisplayFloatChat emission below guarantees that isFloatChatOn
        // receives the partner setting, whatever kind of subject the key holds.
        subscribeChat();
        // The chat window's float button starts from the same setting.
        router.getSubjectByKey(EventKey.DisplayFloatChat).onNext(getLiveRoom().getPartnerConfig().enableFloatChatPanel);
    }

    /**
     * Opening the chat resets the unread counter to 0 through NewMsgCount; closing it leaves the
     * counter alone. Both chat keys end in updateFloatChat, so the float chat follows either
     * switch.
     */
    private void subscribeChat() {
        disposables.add(router.getSubjectByKey(EventKey.DisplayChat)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    isChatShowing = show;
                    chatWindow.getView().setVisibility(show ? View.VISIBLE : View.GONE);
                    if (show) {
                        // Over the windows laid out after it.
                        chatWindow.getView().bringToFront();
                        router.getSubjectByKey(EventKey.NewMsgCount).onNext(0);
                    }
                    updateFloatChat();
                }));
        disposables.add(router.getSubjectByKey(EventKey.DisplayFloatChat)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    isFloatChatOn = show;
                    updateFloatChat();
                }));
        // The String is the text the send dialog opens with.
        disposables.add(router.getSubjectByKey(EventKey.ShowMessageSendFragment)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMessageSendFragment));
    }

    /** The float chat shows while it is switched on and the chat window is closed. */
    private void updateFloatChat() {
        // Example: with the float chat switched on and the chat window opened, false && ... gives
        // GONE; closing the chat window gives VISIBLE again.
        floatChatRv.setVisibility(isFloatChatOn && !isChatShowing ? View.VISIBLE : View.GONE);
        // Brought to the front only when visible, so it is drawn above windows added later.
        if (floatChatRv.getVisibility() == View.VISIBLE) floatChatRv.bringToFront();
    }

    /**
     * A new dialog each time, seeded with the text and the chat window's quick replies. Every
     * callback goes through chatWindow, so sending, emoji and picture picking run through the chat
     * window's own logic, and onMessageEdited writes the dialog's draft back into the chat
     * window's input.
     */
    private void showMessageSendFragment(String text) {
        GroupMessageSendFragment fragment = new GroupMessageSendFragment();
        fragment.setMessage(text);
        fragment.setQuickReplyList(chatWindow.getQuickReplyList());
        fragment.setMessageCallBack(new GroupMessageSendFragment.MessageSendCallBack() {
            @Override
            public void onSendMessage(String message) {
                chatWindow.sendTextMessage(message);
            }

            @Override
            public void onSendEmoji() {
                chatWindow.showEmojiMenu();
            }

            @Override
            public void onSendPicture() {
                chatWindow.showPictureSelect();
            }

            @Override
            public void onMessageEdited(String message) {
                chatWindow.setMessageText(message);
            }
        });
        fragment.show(getSupportFragmentManager(), GroupMessageSendFragment.class.getSimpleName());
    }

    @Override
    public void displayImage(List<String> urls, int index) {
        // The urls are copied into a new ArrayList before being handed to the image viewer; index
        // is the image shown first.
        PictureWatcherFragment.Companion.newInstance(new ArrayList<>(urls), index, false, null, R.style.BJYGroupDialogStyle)
                .show(getSupportFragmentManager(), PictureWatcherFragment.class.getName());
    }

    // ---- users: the user list window (DisplayUserList) and the kick-out confirm (KickOutConfirm) ----
    private InteractiveBaseWindow userWindow;

    /**
     * The user list opens, switches and closes from DisplayUserList. A kick-out only happens after
     * the dialog opened by KickOutConfirm is confirmed.
     */
    private void initUsers() {
        disposables.add(router.getSubjectByKey(EventKey.DisplayUserList)
                .ofType(UserStatus.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showUserList));
        disposables.add(router.getSubjectByKey(EventKey.KickOutConfirm)
                .ofType(IUserModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::confirmKickOut));
    }

    /** Teachers and assistants get OnlineUserWindow, students StudentOnlineUserWindow, centred over the room. */
    private void showUserList(UserStatus status) {
        // Close removes the window. Any other status makes sure the window exists.
        if (status == UserStatus.Close) {
            closeUserList();
            return;
        }
        // Made once and reused until closed. Its kind is fixed by the role at the time it is first
        // opened.
        if (userWindow == null) {
            userWindow = getLiveRoom().isTeacherOrAssistant() ? new OnlineUserWindow(this) : new StudentOnlineUserWindow(this, router);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Constraining all four sides to the parent centres the wrap-content window in the
            // root.
            params.topToTop = params.bottomToBottom = params.startToStart = params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            ((ViewGroup) findViewById(R.id.activity_group_class_sync_container).getParent()).addView(userWindow.getView(), params);
        }
        // Only the teacher's window has a hands-up list; a student window ignores HandsupList.
        if (status == UserStatus.HandsupList && userWindow instanceof OnlineUserWindow) {
            ((OnlineUserWindow) userWindow).startHandsUpList();
        }
    }

    /**
     * The teacher's window gets destroy() before the common onDestroy(). Setting the field to null
     * makes the next open build a fresh window.
     */
    private void closeUserList() {
        if (userWindow == null) return;
        if (userWindow instanceof OnlineUserWindow) {
            ((OnlineUserWindow) userWindow).destroy();
        }
        userWindow.onDestroy();
        ((ViewGroup) userWindow.getView().getParent()).removeView(userWindow.getView());
        // The windows drop their list fragments; that must be done before a new window adds its own.
        getSupportFragmentManager().executePendingTransactions();
        userWindow = null;
    }

    /**
     * The request goes to the room only when the user confirms; cancel does nothing.
     */
    private void confirmKickOut(IUserModel user) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.bjy_group_kick_out_confirm, user.getName()))
                .setNegativeButton(R.string.bjysc_cancel, null)
                .setPositiveButton(R.string.bjysc_confirm, (DialogInterface dialog, int which) ->
                        getLiveRoom().getOnlineUserVM().requestKickOutUser(user))
                .show();
    }

    // ---- self-study room ----
    private final CompositeDisposable studyDisposables = new CompositeDisposable();
    /**
     * The three self-study windows below are each held in one field, so at most one of each is
     * open.
     */
    private QuickQuestionWindow quickQuestionWindow;
    private QuestionRecordWindow questionRecordWindow;
    private PreviewImgWindow previewImgWindow;

    /**
     * Set the first time the note is shown. initStudyRoom runs again after a move to another study
     * room, and this flag keeps the note from showing a second time.
     */
    private boolean studyNoteShown;

    /**
     * The mode is applied once for the current state and then followed; both need a seat
     * container, because switchStudyMode places the seats. Every subscription here goes to
     * studyDisposables, which reEnterStudyRoom clears before calling this again.
     */
    private void initStudyRoom() {
        StudyRoomVM studyRoomVM = getLiveRoom().getStudyRoomVM();
        if (studyRoomVM.isStudyRoom() && studyRoomVM.getStudyRoomNote() != null && !studyNoteShown) {
            // The room notice is shown once, when the member first enters.
            studyNoteShown = true;
            // Shown as a dialog fragment, so the fragment manager owns it.
            StudyNoteDialog note = new StudyNoteDialog();
            note.setStudyRoomNote(studyRoomVM.getStudyRoomNote());
            note.show(getSupportFragmentManager(), StudyNoteDialog.class.getSimpleName());
        }
        if (studyRoomVM.isStudyRoom() && videoContainer != null) {
            switchStudyMode(studyRoomVM.getStudyRoomMode());
            studyDisposables.add(studyRoomVM.getObservableOfStudyRoomSwitch()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::switchStudyMode));
        }
        studyDisposables.add(router.getSubjectByKey(EventKey.DisplayStudyQuestion)
                .ofType(DisplayStudyQuestion.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::displayStudyQuestion));
        // Each value closes the current preview first. An empty url only closes; any other url
        // opens a fresh preview window in its place.
        studyDisposables.add(router.getSubjectByKey(EventKey.DisplayImgPreview)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    previewImgWindow = (PreviewImgWindow) closeStudyWindow(previewImgWindow);
                    if (!url.isEmpty()) previewImgWindow = (PreviewImgWindow) openStudyWindow(new PreviewImgWindow(this, url));
                }));
        studyDisposables.add(router.getSubjectByKey(EventKey.ShowQrCode)
                .ofType(Boolean.class)
                .filter(show -> show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    QRcodeDialog dialog = new QRcodeDialog();
                    Bundle args = new Bundle();
                    // The camera page address is built from the web host for the SDK's deploy
                    // type, plus the current room id and user number as query parameters.
                    args.putString("url", LPConstants.HOSTS_WEB[LiveSDK.getDeployType().getType()] + "m/camera?room_id="
                            + getLiveRoom().getRoomInfo().roomId + "&user_number=" + getLiveRoom().getCurrentUser().getNumber());
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), QRcodeDialog.class.getSimpleName());
                }));
        // The String is the join code of the room to move to.
        studyDisposables.add(router.getSubjectByKey(EventKey.StudyReEnterRoom)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::reEnterStudyRoom));
    }

    /** Gallery modes give the seats the whole room; StudyRoomSwitch tells the windows. */
    private void switchStudyMode(LPConstants.StudyRoomMode mode) {
        // For example, a gallery mode gives placeSeats(false), the gallery placement; any other
        // mode gives the board placement.
        placeSeats(!mode.isGalleryLayout());
        // The container switches first, then StudyRoomSwitch tells the other windows the new mode.
        videoContainer.switchStudyRoomMode(mode);
        router.getSubjectByKey(EventKey.StudyRoomSwitch).onNext(mode);
    }

    private void displayStudyQuestion(DisplayStudyQuestion display) {
        // The question window is only hidden when closed: a question being published still gets its answer.
        if (display == DisplayStudyQuestion.Quick_Question_Open) {
            // Opening again refreshes the existing window instead of building another.
            if (quickQuestionWindow == null) {
                quickQuestionWindow = (QuickQuestionWindow) openStudyWindow(new QuickQuestionWindow(this));
            } else {
                quickQuestionWindow.refreshQuestionState();
            }
            quickQuestionWindow.setShowing(true);
            quickQuestionWindow.getView().setVisibility(View.VISIBLE);
        } else if (display == DisplayStudyQuestion.Quick_Question_Close && quickQuestionWindow != null) {
            quickQuestionWindow.setShowing(false);
            quickQuestionWindow.getView().setVisibility(View.GONE);
        } else if (display == DisplayStudyQuestion.Question_Record_Open && questionRecordWindow == null) {
            questionRecordWindow = (QuestionRecordWindow) openStudyWindow(new QuestionRecordWindow(this));
        } else if (display == DisplayStudyQuestion.Question_Record_Close) {
            questionRecordWindow = (QuestionRecordWindow) closeStudyWindow(questionRecordWindow);
        }
    }

    /**
     * Centred in the sync area at its own size. It returns the same window so callers can assign
     * it to their field in one line.
     */
    private InteractiveBaseWindow openStudyWindow(InteractiveBaseWindow window) {
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).addView(window.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return window;
    }

    /** Always null, for the caller's field. */
    private InteractiveBaseWindow closeStudyWindow(InteractiveBaseWindow window) {
        // A null window is ignored, so callers can close whatever their field holds.
        if (window != null) {
            ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).removeView(window.getView());
            window.onDestroy();
        }
        return null;
    }

    /** Tutoring moves the user to the room of the new code: the windows pause, the router gets the new room, they resume. */
    private void reEnterStudyRoom(String code) {
        // The new room is entered with the same display name as in the current one.
        String name = getLiveRoom().getCurrentUser().getName();
        LiveSDK.enterRoom(this, new LPJoinCodeEnterRoomModel(code, name), new LPLaunchListener() {
            @Override
            public void onLaunchSteps(int step, int totalStep) {
            }

            @Override
            public void onLaunchError(LPError error) {
                // On failure the user stays in the current room; only a toast is shown.
                showToast(getString(R.string.bjy_group_enter_room_error, error.getMessage()));
            }

            @Override
            public void onLaunchSuccess(LiveRoom liveRoom) {
                // Taken before the router is pointed at the new room, so the old room can be quit
                // after the move.
                LiveRoom old = getLiveRoom();
                // clear() drops every key but the reminders: the values this activity seeds are put back.
                EventKey[] seeded = {EventKey.HideOtherStudentVideo, EventKey.DisplayEyeCare, EventKey.DrawColorAllChange, EventKey.DisplayFloatChat};
                // The seeds array holds the subject values in its first seeded.length slots and
                // the stored values after them: with 4 and 4 keys, slots 0-3 are subjects and slot
                // 5 is PPTWindows. All are read before clear() drops them.
                EventKey[] stored = {EventKey.PPTTabLayer, EventKey.PPTWindows, EventKey.DrawColorAllChange, EventKey.FullScreenWidth};
                Object[] seeds = new Object[seeded.length + stored.length];
                for (int i = 0; i < seeded.length; i++) seeds[i] = router.getSubjectValueByKey(seeded[i], Object.class);
                for (int i = 0; i < stored.length; i++) seeds[seeded.length + i] = router.getValueByKey(stored[i], Object.class);
                // The new room is set before resubscribeAreas, because the areas subscribe to
                // getLiveRoom()'s observables.
                router.clear();
                router.setLiveRoom(liveRoom);
                // resubscribeAreas seeds its own defaults, such as DisplayEyeCare false in
                // initMenu. The saved values are emitted after it, so they win: eye care that was
                // on stays on.
                resubscribeAreas();
                // Null values are skipped because RxJava 2 subjects reject null in onNext. Stored
                // values are put back even when null, since the key store takes them.
                for (int i = 0; i < seeded.length; i++) if (seeds[i] != null) router.getSubjectByKey(seeded[i]).onNext(seeds[i]);
                for (int i = 0; i < stored.length; i++) router.setObjectByKey(stored[i], seeds[seeded.length + i]);
                // The old room is quit only after the router and the subscriptions have moved to
                // the new one.
                old.quitRoom();
                // The old drag layer is taken before initVideo builds a new one, so it can be
                // removed from the root afterwards.
                View oldDragLayer = videoContainer == null ? null : videoContainer.getVideoDragLayer();
                // The false then true pair makes every IRoomStatusListener drop its state of the
                // old room and start on the new one. The study subscriptions are cleared between
                // the two calls, and initStudyRoom and initStudyReport make them again below.
                setRoomStatus(false);
                studyDisposables.clear();
                setRoomStatus(true);
                if (videoContainer != null) {
                    // The seats were released with the old room: they are built again for the new one.
                    ViewGroup root = (ViewGroup) findViewById(R.id.activity_group_class_sync_container).getParent();
                    root.removeView(oldDragLayer);
                    videoContainer.initVideo();
                    // The new drag layer goes on top of the root, above the seats, as in
                    // initSeats.
                    root.addView(videoContainer.getVideoDragLayer(), new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                initStudyRoom();
                initStudyReport();
            }
        });
    }

    /** The areas' subscriptions listened to the dropped subjects and the old room: each area subscribes again. */
    private void resubscribeAreas() {
        // Only subscriptions and seeds are redone here; the views built by the init methods stay.
        // initMenu, initUsers, initGroups, initToolBox and initSmallBlackboard only subscribe
        // (initMenu also seeds eye care), so they are safe to run again; the seat, chat, toolbar
        // and courseware areas are resubscribed through their subscribe methods. Clearing first
        // drops every subscription to the old room and the old subjects.
        disposables.clear();
        subscribeRouter();
        initMenu();
        subscribeSeats();
        subscribeChat();
        initUsers();
        initGroups();
        subscribeToolbar();
        initToolBox();
        initSmallBlackboard();
        subscribeCourseware();
    }

    // ---- study report ----
    private StudyReportDialogFragment studyReportDialog;

    /** A self-study class that ends shows its report link; StudyReportActivity reads the room from IntentDataHolder. */
    private void initStudyReport() {
        // Set again on each call, so after a move to another study room the holder points at the
        // new room. onDestroy only clears it if it still holds this activity's room.
        IntentDataHolder.getInstance().setData("liveroom", getLiveRoom());
        // Only class ends in a self-study room show the report. The studyReportDialog check opens
        // the dialog once, until a DismissStudyReportDialog true resets the field; a finishing
        // activity does not open it.
        studyDisposables.add(getLiveRoom().getObservableOfClassEnd()
                .filter(end -> getLiveRoom().getStudyRoomVM().isStudyRoom())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(end -> {
                    if (studyReportDialog != null || isFinishing()) return;
                    studyReportDialog = new StudyReportDialogFragment();
                    StudyReportDialogPresenter presenter = new StudyReportDialogPresenter(studyReportDialog, this);
                    presenter.setRouter(router);
                    studyReportDialog.setPresenter(presenter);
                    studyReportDialog.show(getSupportFragmentManager(), StudyReportDialogFragment.class.getSimpleName());
                }));
        studyDisposables.add(router.getSubjectByKey(EventKey.DismissStudyReportDialog)
                .ofType(Boolean.class)
                .filter(dismiss -> dismiss && studyReportDialog != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dismiss -> {
                    studyReportDialog.dismissAllowingStateLoss();
                    studyReportDialog = null;
                }));
    }

    // ---- groups and awards ----
    private GroupLayer groupLayer;
    private GroupAwardWindow groupAwardWindow;

    /**
     * ShowAward and ShowAwardTransfer both end in the same animation. A change of the group items
     * and a GroupAward event both refresh the group award badge.
     */
    private void initGroups() {
        disposables.add(router.getSubjectByKey(EventKey.GroupManageLayout)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showGroupLayer));
        disposables.add(router.getSubjectByKey(EventKey.ShowAward)
                .mergeWith(router.getSubjectByKey(EventKey.ShowAwardTransfer))
                .ofType(NotifyAwardModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAward));
        // Read from router.getLiveRoom(), so after resubscribeAreas it follows the new room.
        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnGroupItem()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> showGroupAward()));
        disposables.add(router.getSubjectByKey(EventKey.GroupAward)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(award -> showGroupAward()));
    }

    /** GroupLayer covers the room while the teacher divides groups; its dissolve keys are reset so a later one starts clean. */
    private void showGroupLayer(boolean show) {
        // Idempotent both ways: show with a layer already open, or hide with none, does nothing.
        ViewGroup root = (ViewGroup) findViewById(R.id.activity_group_class_sync_container).getParent();
        if (show && groupLayer == null) {
            groupLayer = new GroupLayer(this);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.topToTop = params.bottomToBottom = params.startToStart = params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            // Constrained to all four sides with 0x0 size, so it fills the root.
            root.addView(groupLayer, params);
        } else if (!show && groupLayer != null) {
            root.removeView(groupLayer);
            releaseGroups();
        }
    }

    /**
     * Also run from onDestroy, so an open layer is destroyed even if the teacher never hides it.
     * The two dissolve keys are reset only when a layer existed.
     */
    private void releaseGroups() {
        if (groupLayer != null) {
            groupLayer.onDestroy();
            groupLayer = null;
            router.getSubjectByKey(EventKey.DisplayWindowAllDissolve).onNext(false);
            router.getSubjectByKey(EventKey.GroupDissolveAllEnable).onNext(false);
        }
    }

    /** A badge with the award pops up in the middle, then flies to where the award went and fades. */
    private void showAward(NotifyAwardModel award) {
        // The badge is a TextView added to the root and removed 2000 ms later. The timing adds up:
        // 500 ms scaling up, an 800 ms delay, then 700 ms fading, 500 + 800 + 700 = 2000, so it is
        // removed as the fade ends.
        ViewGroup root = (ViewGroup) findViewById(R.id.activity_group_class_sync_container).getParent();
        TextView view = new TextView(this);
        view.setId(R.id.bjy_group_award_animation);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(4, 0, 0, Color.BLACK);
        // An award with no mode key uses the "like" drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(null, LPConstants.getAwardTypeDrawable(
                award.awardModeKey == null ? "like" : award.awardModeKey, LPConstants.AwardTypeDrawable.Logo), null, null);
        // A null user means everyone on stage was awarded, shown with a fixed string.
        String name = award.userModel == null ? getString(R.string.bjy_group_award_all_active) : award.userModel.getName();
        // A positive count is shown with the name; zero or less shows only the name.
        view.setText(award.awardCount > 0 ? getString(R.string.bjy_group_award_count, name, award.awardCount) : name);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topToTop = params.bottomToBottom = params.startToStart = params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(view, params);
        view.setScaleX(0.3f);
        view.setScaleY(0.3f);
        view.animate().scaleX(1.5f).scaleY(1.5f).setDuration(500).withEndAction(() -> {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            int[] end = award.endPointLocation;
            // A null end point or (0, 0) means no target, and the badge fades in place. Otherwise
            // it moves by the end point minus its own screen position minus half its size: end
            // (900, 100), at (400, 300) and width 200 give translationX 900 - 400 - 100 = 400.
            boolean fly = end != null && (end[0] != 0 || end[1] != 0);
            view.animate().setStartDelay(800).setDuration(700).alpha(0).scaleX(0.5f).scaleY(0.5f)
                    .translationX(fly ? end[0] - at[0] - view.getWidth() / 2f : 0)
                    .translationY(fly ? end[1] - at[1] - view.getHeight() / 2f : 0);
        });
        view.postDelayed(() -> root.removeView(view), 2000);
    }

    /** A student in a group sees the group's award count; GroupAwardWindow's popup ranks the groups. */
    private void showGroupAward() {
        // Group 0 counts as no group. Teachers and assistants never see the badge, and it is
        // removed if it was shown.
        LiveRoom liveRoom = router.getLiveRoom();
        int group = liveRoom.getCurrentUser().getGroup();
        ViewGroup container = findViewById(R.id.activity_group_class_sync_container);
        if (group == 0 || liveRoom.isTeacherOrAssistant()) {
            if (groupAwardWindow != null) {
                groupAwardWindow.onDestroy();
                container.removeView(groupAwardWindow.getView());
                groupAwardWindow = null;
            }
            return;
        }
        // Created on the first refresh for a grouped student and kept in the bottom-end corner of
        // the sync area.
        if (groupAwardWindow == null) {
            groupAwardWindow = new GroupAwardWindow(this);
            container.addView(groupAwardWindow.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM));
        }
        // A group with no entry in the award map shows 0.
        Integer count = liveRoom.getToolBoxVM().getAwardGroupMap().get(group);
        groupAwardWindow.setGroupAwardCount(count == null ? 0 : count);
        groupAwardWindow.updateGroupAwardContent();
    }

    // ---- drawing: the toolbar, its popups, the ShapePaint shared by the whiteboard windows, and the blackboard ----
    private ShapePaint shapePaint;
    /**
     * The toolbar and its popups. The popups are created lazily on the first tool that needs them
     * and reused.
     */
    private ToolbarWindow toolbarWindow;
    private GraphMenuWindow graphMenuWindow;
    private DrawWidthSettingWindow drawWidthSettingWindow;
    private DrawTextSettingWindow drawTextSettingWindow;
    private TextEditWindow textEditWindow;
    private BitmapSettingWindow bitmapSettingWindow;
    private BlackboardLayer blackboardLayer;
    /**
     * The last shape picked in the graph menu. Picking the graph tool again draws with it, and it
     * starts as Rect.
     */
    private LPConstants.ShapeType graphShapeType = LPConstants.ShapeType.Rect;

    /** The pen state shared by the whiteboard windows (PPTWindow, SmallBlackboardWindow, the blackboard). */
    public ShapePaint getShapePaint() {
        // Null until initBlackboard runs, which onRoomEntered calls before every window that draws
        // with it.
        return shapePaint;
    }

    private void initBlackboard() {
        // Starts with a fixed colour and the second entry of the pencil sizes; setDrawColorAll and
        // the toolbar keys change it later.
        shapePaint = new ShapePaint(Color.parseColor("#1795FF"), DrawWidthSettingWindow.pencilPaintSize[1]);
        blackboardLayer = new BlackboardLayer(this);
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).addView(blackboardLayer, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The paint is given before initView, so the blackboard's views are built with it.
        blackboardLayer.setShapePaint(shapePaint);
        blackboardLayer.initView();
        // Only a finished scroll is synced, as a position in percent; every intermediate scroll is
        // ignored.
        blackboardLayer.getBlackImageWindow().getScrollView().setScrollViewListener(new BlackboardScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(android.widget.ScrollView scrollView, int x, int y, int oldx, int oldy) {
            }

            @Override
            public void onScrollStopped(float currentPercent) {
                blackboardLayer.scrollTo(currentPercent);
            }
        });
    }

    private void initToolbar() {
        // All three views get the same 8 dp of Z, so they draw and receive touches above later
        // windows of the sync area, which have none.
        toolbarWindow = new ToolbarWindow(this, false);
        textEditWindow = new TextEditWindow(this);
        bitmapSettingWindow = new BitmapSettingWindow(this);
        bitmapSettingWindow.getView().setTranslationZ(getResources().getDisplayMetrics().density * 8);
        // Above the windows opened later in the sync area (Z orders both drawing and touches).
        toolbarWindow.getView().setTranslationZ(getResources().getDisplayMetrics().density * 8);
        textEditWindow.getView().setTranslationZ(getResources().getDisplayMetrics().density * 8);
        // Touching the toolbar to drag it closes the tool popups but keeps the text edit window.
        toolbarWindow.setOnUpdateLayoutParamsListener(new DragRelativeLayout.OnUpdateLayoutParamsListener() {
            @Override
            public void onUpdateLayoutParams(int left, int top, int right, int bottom) {
            }

            @Override
            public void onActionDown() {
                dismissDrawPopups(false);
            }
        });
        // Shows or hides the bar for the current drawing auth first, then follows the room's
        // changes through subscribeToolbar.
        updateToolbar();
        subscribeToolbar();
    }

    /** Admins always have the toolbar; a student has it while holding drawing auth, in the colour the teacher gave. */
    private void updateToolbar() {
        // Whether the bar is shown is read from whether its view is attached, so repeated calls do
        // not add it twice.
        ViewGroup sync = findViewById(R.id.activity_group_class_sync_container);
        boolean shown = toolbarWindow.getView().getParent() != null;
        if (InteractiveUtils.hasDrawingAuth(getLiveRoom(), getLiveRoom().getCurrentUser())) {
            // The map's keys are colours and its values user numbers. The entry with this user's
            // number gives their colour; if several match, the last one in iteration order wins.
            Map<String, String> colors = getLiveRoom().getAuthPaintColor();
            if (colors != null) {
                for (Map.Entry<String, String> entry : colors.entrySet()) {
                    if (entry.getValue().equals(getLiveRoom().getCurrentUser().getNumber())) {
                        setDrawColorAll(entry.getKey());
                    }
                }
            }
            if (!shown) {
                sync.addView(toolbarWindow.getView());
                // Posted so the drag bounds are set after the sync area has been laid out and has
                // its size.
                sync.post(() -> toolbarWindow.setDragParam(sync.getWidth(), sync.getHeight()));
            }
        } else if (shown) {
            // Resets the tools (the whiteboards go back to Normal) before the bar goes.
            toolbarWindow.onRoomStatusChange(false);
            sync.removeView(toolbarWindow.getView());
        }
    }

    /** The colour every tool draws with from now on: stored (Integer) for new readers and emitted ("#RRGGBB"). */
    private void setDrawColorAll(String color) {
        // For example, "#FF0000" is parsed to an int, which is stored under DrawColorAllChange,
        // while the string goes to subscribers. The colour is then applied to every SelectSrc, so
        // each tool draws with it.
        int value = Color.parseColor(color);
        router.setObjectByKey(EventKey.DrawColorAllChange, value);
        router.getSubjectByKey(EventKey.DrawColorAllChange).onNext(color);
        for (BaseUIConstant.SelectSrc src : BaseUIConstant.SelectSrc.values()) {
            shapePaint.setShapeColor(new ColorSelectData(src, value));
        }
    }

    /**
     * The popups are only dismissed, not destroyed. The text edit window is detached only when
     * textEditToo is true.
     */
    private void dismissDrawPopups(boolean textEditToo) {
        if (graphMenuWindow != null) graphMenuWindow.dismiss();
        if (drawWidthSettingWindow != null) drawWidthSettingWindow.dismiss();
        if (drawTextSettingWindow != null) drawTextSettingWindow.dismiss();
        if (textEditToo && textEditWindow.getView().getParent() != null) {
            ((ViewGroup) textEditWindow.getView().getParent()).removeView(textEditWindow.getView());
        }
    }

    /**
     * The shape type is set before ShapeMode is switched on, so the whiteboards enter shape mode
     * with the new tool already chosen.
     */
    private void drawWith(BaseUIConstant.SelectSrc src, LPConstants.ShapeType type) {
        shapePaint.setShapeType(src, type);
        shapePaint.setPPtEditMode(LPConstants.PPTEditMode.ShapeMode);
    }

    /** Turns the toolbar's keys into ShapePaint calls and opens each popup beside its tool. */
    private void subscribeToolbar() {
        // These subscriptions, apart from the drawing auth one, have no observeOn and run on the
        // thread that emits into the router.
        disposables.add(getLiveRoom().getSpeakQueueVM().getPublishSubjectOfDrawingAuth()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(auth -> updateToolbar()));
        disposables.add(router.getSubjectByKey(EventKey.SelectModeEnable).ofType(Boolean.class).subscribe(select -> {
            dismissDrawPopups(true);
            shapePaint.setPPtEditMode(select ? LPConstants.PPTEditMode.SelectMode : LPConstants.PPTEditMode.Normal);
        }));
        // Each pick closes the popups and the text edit window. A first item equal to MARKER_MODE
        // picks the marker, anything else the brush. A second item that is a View opens a fresh
        // width popup anchored at it, after destroying any earlier popup.
        disposables.add(router.getSubjectByKey(EventKey.DrawLineModeEnable).ofType(List.class).subscribe(args -> {
            dismissDrawPopups(true);
            boolean marker = args.get(0) == DrawLineMode.MARKER_MODE;
            drawWith(marker ? BaseUIConstant.SelectSrc.Marker : BaseUIConstant.SelectSrc.Brush,
                    marker ? LPConstants.ShapeType.MarkerDoodle : LPConstants.ShapeType.Doodle);
            // A soft key adds a third item: it picks the pen without opening the popup.
            if (args.size() == 2 && args.get(1) instanceof View) {
                if (drawWidthSettingWindow != null) drawWidthSettingWindow.onDestroy();
                drawWidthSettingWindow = new DrawWidthSettingWindow(marker, this, router);
                drawWidthSettingWindow.show((View) args.get(1));
            }
        }));
        // The menu is built once and reused. The graph tool starts with the last shape picked, and
        // the menu opens only when the anchor has no tag.
        disposables.add(router.getSubjectByKey(EventKey.GraphMenuEnable).ofType(View.class).subscribe(anchor -> {
            dismissDrawPopups(true);
            if (graphMenuWindow == null) graphMenuWindow = new GraphMenuWindow(this, router);
            drawWith(BaseUIConstant.SelectSrc.Graph, graphShapeType);
            // A soft key tags the anchor false: it picks the shape tool without opening the menu.
            if (anchor.getTag() == null) graphMenuWindow.show(anchor);
        }));
        // A shape is always remembered, but an initial setting (isInitDrawable) does not switch
        // the tool.
        disposables.add(router.getSubjectByKey(EventKey.GraphDrawEnable).ofType(BaseGraphMenuWindow.OnShapeChangeModel.class).subscribe(model -> {
            graphShapeType = model.getShapeType();
            if (!model.isInitDrawable()) drawWith(BaseUIConstant.SelectSrc.Graph, graphShapeType);
        }));
        // Turning the laser on closes the popups and the text edit window. A null SelectSrc is
        // passed because the laser has no colour source.
        disposables.add(router.getSubjectByKey(EventKey.LaserDrawEnable).ofType(Boolean.class).subscribe(laser -> {
            if (laser) {
                dismissDrawPopups(true);
                drawWith(null, LPConstants.ShapeType.Laser);
            } else if (shapePaint.getShapeType() == LPConstants.ShapeType.Laser && shapePaint.getPPtEditMode() == LPConstants.PPTEditMode.ShapeMode) {
                // Off by itself (not by another tool taking over).
                shapePaint.setPPtEditMode(LPConstants.PPTEditMode.Normal);
            }
        }));
        // Any payload picks the text tool and attaches the edit window if needed. Only a View
        // payload also opens the text settings popup, anchored at that view.
        disposables.add(router.getSubjectByKey(EventKey.DrawTextEnable).subscribe(payload -> {
            drawWith(BaseUIConstant.SelectSrc.Text, LPConstants.ShapeType.Text);
            ViewGroup sync = findViewById(R.id.activity_group_class_sync_container);
            if (textEditWindow.getView().getParent() == null) sync.addView(textEditWindow.getView());
            if (payload instanceof View) {
                dismissDrawPopups(false);
                if (drawTextSettingWindow == null) drawTextSettingWindow = new DrawTextSettingWindow(this, router);
                drawTextSettingWindow.show((View) payload);
            }
        }));
        disposables.add(router.getSubjectByKey(EventKey.EditTextShape).ofType(String.class).subscribe(text -> textEditWindow.setEditText(text)));
        disposables.add(router.getSubjectByKey(EventKey.ClearEditText).subscribe(o -> textEditWindow.setEditText("")));
        // Only a map with an "end" key confirms the text, passing the text after and before the
        // edit.
        disposables.add(router.getSubjectByKey(EventKey.DrawTextSend).ofType(Map.class).filter(map -> map.containsKey("end")).subscribe(map ->
                shapePaint.sendTextConfirmed((String) map.get("afterText"), (String) map.get("beforeText"))));
        disposables.add(router.getSubjectByKey(EventKey.GraphEraseMode).ofType(Boolean.class).subscribe(erase -> {
            dismissDrawPopups(true);
            shapePaint.setPPtEditMode(erase ? LPConstants.PPTEditMode.EraserMode : LPConstants.PPTEditMode.Normal);
        }));
        // These set one property of the shared paint and leave the current tool as it is.
        disposables.add(router.getSubjectByKey(EventKey.DrawColorChange).ofType(ColorSelectData.class).subscribe(shapePaint::setShapeColor));
        disposables.add(router.getSubjectByKey(EventKey.DrawWidthChange).ofType(WidthSelectData.class).subscribe(shapePaint::setDoodleStrokeWidth));
        disposables.add(router.getSubjectByKey(EventKey.CustomGraphWidthChange).ofType(WidthSelectData.class).subscribe(data -> shapePaint.setCustomStrokeWidth(data.getWidth())));
        disposables.add(router.getSubjectByKey(EventKey.DrawTextSizeChange).ofType(Integer.class).subscribe(shapePaint::setTextSize));
        // resetToolbar() ends every reset with false: no tool is on.
        disposables.add(router.getSubjectByKey(EventKey.ResetToolbarStatus).filter(reset -> Boolean.FALSE.equals(reset)).subscribe(reset -> {
            // Closes the popups and the text edit window and puts the whiteboards back in Normal
            // mode.
            dismissDrawPopups(true);
            shapePaint.setPPtEditMode(LPConstants.PPTEditMode.Normal);
        }));
        subscribeSelectedShapes();
    }

    /**
     * Depth-first search of the view tree. It stops at each WhiteboardView without looking inside
     * it.
     */
    private static List<WhiteboardView> whiteboards(View view, List<WhiteboardView> found) {
        if (view instanceof WhiteboardView) {
            found.add((WhiteboardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) whiteboards(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Those with an image selected (a bitmap shape), or with any shape selected. */
    private List<WhiteboardView> selectingWhiteboards(boolean imageOnly) {
        // The whole window is searched on each call, so whiteboards in any window count, including
        // windows that have moved to the full-screen layer. With imageOnly false, every whiteboard
        // found is returned.
        List<WhiteboardView> list = new ArrayList<>();
        for (WhiteboardView w : whiteboards(getWindow().getDecorView(), new ArrayList<>())) {
            if (!imageOnly || w.isImageSelected()) list.add(w);
        }
        return list;
    }

    /** A selected image opens the bitmap settings popup, whose keys act on it; the eraser's select-erase erases the selected shapes. */
    private void subscribeSelectedShapes() {
        // Any selection change rechecks every whiteboard and emits whether at least one has an
        // image selected.
        disposables.add(router.getSubjectByKey(EventKey.Action2ShapeSelected).ofType(Boolean.class).subscribe(selected ->
                router.getSubjectByKey(EventKey.BitmapShapeSelected).onNext(!selectingWhiteboards(true).isEmpty())));
        // The popup is attached or detached from its parent state, so repeated values are
        // harmless.
        disposables.add(router.getSubjectByKey(EventKey.BitmapShapeSelected).ofType(Boolean.class).subscribe(show -> {
            ViewGroup sync = findViewById(R.id.activity_group_class_sync_container);
            if (show && bitmapSettingWindow.getView().getParent() == null) sync.addView(bitmapSettingWindow.getView());
            if (!show && bitmapSettingWindow.getView().getParent() != null) sync.removeView(bitmapSettingWindow.getView());
        }));
        // The settings popup's keys act on every whiteboard with an image selected.
        disposables.add(router.getSubjectByKey(EventKey.BitmapShapeLayerSwitch).ofType(Integer.class).subscribe(code -> {
            for (WhiteboardView w : selectingWhiteboards(true)) w.switchSelectedShapeLayer(code);
        }));
        disposables.add(router.getSubjectByKey(EventKey.BitmapShapeScale).ofType(Integer.class).subscribe(percent -> {
            for (WhiteboardView w : selectingWhiteboards(true)) w.scaleSelectedShape(percent);
        }));
        disposables.add(router.getSubjectByKey(EventKey.BitmapShapeErase).subscribe(erase -> {
            for (WhiteboardView w : selectingWhiteboards(true)) w.eraseSelectedShape();
        }));
        // Only a true value erases, and eraseSelectedShape is called on every whiteboard found.
        disposables.add(router.getSubjectByKey(EventKey.GraphSelectEraseMode).filter(Boolean.TRUE::equals).subscribe(erase -> {
            for (WhiteboardView w : selectingWhiteboards(false)) w.eraseSelectedShape();
        }));
    }

    /**
     * A null toolbar means the drawing area was never built (the activity finished before the room
     * was entered), and there is nothing to release. shapePaint drops its listeners last, after
     * the windows that registered them are destroyed.
     */
    private void releaseDrawing() {
        if (toolbarWindow == null) {
            return;
        }
        dismissDrawPopups(true);
        if (graphMenuWindow != null) graphMenuWindow.onDestroy();
        if (drawWidthSettingWindow != null) drawWidthSettingWindow.onDestroy();
        if (drawTextSettingWindow != null) drawTextSettingWindow.onDestroy();
        bitmapSettingWindow.onDestroy();
        toolbarWindow.onDestroy();
        blackboardLayer.onDestroy();
        shapePaint.removeAllListener();
    }

    // ---- toolbox: the tool list (ToolBox), the tool windows in the sync area, and each student's window from the room ----
    private final java.util.Map<Class<?>, BaseWindow> toolWindows = new java.util.HashMap<>();
    /**
     * The timer setting saved when the teacher's timer window closes, so openTool can restore it
     * next time; it stays null until then.
     */
    private long[] lastTimerSetting;

    /**
     * Each tool window is keyed by its class in toolWindows, so at most one of each kind is open.
     * The room's events open the windows for whoever should see them, and the router keys close
     * them.
     */
    private void initToolBox() {
        ToolBoxVM toolBoxVM = getLiveRoom().getToolBoxVM();
        disposables.add(router.getSubjectByKey(EventKey.ToolBox)
                .ofType(Boolean.class)
                .filter(show -> show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> showToolBox()));
        // Only a false value closes the teacher's timer, after saving its last setting if it has
        // one.
        disposables.add(router.getSubjectByKey(EventKey.TeacherTimerWindow)
                .ofType(Boolean.class)
                .filter(show -> !show)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    TeacherTimerWindow timer = (TeacherTimerWindow) toolWindows.get(TeacherTimerWindow.class);
                    if (timer != null && timer.getLastTimerSetting() != null) {
                        lastTimerSetting = timer.getLastTimerSetting();
                    }
                    closeToolWindow(TeacherTimerWindow.class);
                }));
        disposables.add(toolBoxVM.getObservableOfTimerStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timer -> {
                    // Students get the student timer and teachers or assistants the teacher timer.
                    // An existing window is kept.
                    if (!getLiveRoom().isTeacherOrAssistant()) {
                        if (!toolWindows.containsKey(StudentTimerWindow.class)) {
                            openToolWindow(new StudentTimerWindow(this, timer));
                        }
                    } else if (!toolWindows.containsKey(TeacherTimerWindow.class)) {
                        openToolWindow(new TeacherTimerWindow(this, timer));
                    }
                }));
        // A revoke closes only a student's timer; a teacher's timer closes through
        // TeacherTimerWindow false.
        disposables.add(toolBoxVM.getObservableOfTimerRevoke()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(revoke -> closeToolWindow(StudentTimerWindow.class)));
        // The window's button sends an empty model: the room picks the student.
        disposables.add(router.getSubjectByKey(EventKey.OpenRandomSelectWindow)
                .ofType(LPRandomSelectValueModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // A student's event closes their window. For a teacher or assistant it asks
                    // the room to pick a student, and requestRandomSelect returning false gives
                    // the "no student" toast.
                    if (!getLiveRoom().isTeacherOrAssistant()) {
                        closeToolWindow(RandomSelectWindow.class);
                    } else if (!toolBoxVM.requestRandomSelect()) {
                        showToast(getString(R.string.bjy_group_random_select_no_student));
                    }
                }));
        disposables.add(toolBoxVM.getObservableOfRandomSelect()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The result reaches everyone. The window is opened if needed, then filled
                    // with the picked value and started.
                    RandomSelectWindow window = (RandomSelectWindow) toolWindows.get(RandomSelectWindow.class);
                    if (window == null) {
                        window = new RandomSelectWindow(this);
                        openToolWindow(window);
                    }
                    window.initValues(model);
                    window.startMission();
                }));
        disposables.add(toolBoxVM.getObservableOfTurntableStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    TurntableWindow window = (TurntableWindow) toolWindows.get(TurntableWindow.class);
                    if (window == null) {
                        // A student's turntable only shows the teacher's spin: it cannot be closed
                        // or clicked and is removed by the room's close event.
                        window = new TurntableWindow(this);
                        window.setCloseEnable(false);
                        window.setClickable(false);
                        openToolWindow(window);
                    }
                    window.studentTurn(result);
                }));
        disposables.add(toolBoxVM.getObservableOfTurntableClose()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(close -> closeToolWindow(TurntableWindow.class)));
        disposables.add(toolBoxVM.getObservableOfQuizStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(quiz -> {
                    // An open quiz window takes later signals through its own presenter.
                    if (!getLiveRoom().isTeacherOrAssistant() && !toolWindows.containsKey(QuizWindow.class)) {
                        // Only students open a window here.
                        openToolWindow(new QuizWindow(this, true, quiz));
                    }
                }));
        disposables.add(router.getSubjectByKey(EventKey.CloseQuizDialog)
                .ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(close -> closeToolWindow(QuizWindow.class)));
        disposables.add(toolBoxVM.getObservableOfWebPageInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    // An opened web page is not added to the sync area: its window goes straight
                    // to the full-screen layer through SetFullScreenWindowOn. Open and close
                    // events are ignored when the map already matches them.
                    if (info.isOpenStatus() && !toolWindows.containsKey(BrowserWindow2.class)) {
                        BrowserWindow2 window = new BrowserWindow2(this);
                        toolWindows.put(BrowserWindow2.class, window);
                        router.getSubjectByKey(EventKey.SetFullScreenWindowOn).onNext(window);
                    } else if (!info.isOpenStatus() && toolWindows.containsKey(BrowserWindow2.class)) {
                        // The full-screen layer drops it by itself for students; a teacher's window is taken off here.
                        BaseWindow window = toolWindows.remove(BrowserWindow2.class);
                        // The window is taken off the map for everyone, but only a teacher's or
                        // assistant's is closed and destroyed here.
                        if (getLiveRoom().isTeacherOrAssistant()) {
                            router.getSubjectByKey(EventKey.OpenBrowserWindow).onNext(false);
                            window.onDestroy();
                        }
                    }
                }));
    }

    private void showToolBox() {
        // The item order fixes the indexes used by openTool: 0 small blackboard, 1 timer, 2 random
        // select, 3 turntable, 4 web page, 5 groups.
        String[] tools = {getString(R.string.small_blackboard), getString(R.string.bjysc_tool_box_timer),
                getString(R.string.bjysc_tool_box_random_select), getString(R.string.bjy_group_tool_box_turntable),
                getString(R.string.bjy_group_tool_box_web_page), getString(R.string.bjy_group_tool_box_groups)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.bjy_group_tool_box)
                .setItems(tools, (dialog, which) -> openTool(which))
                .show();
    }

    private void openTool(int which) {
        // Index 4, the web page, is the last branch.
        if (which == 5) {
            toolbarWindow.groupManage();
        } else if (which == 0) {
            openSmallBlackboard();
        } else if (which == 1) {
            // A second pick while the timer is open does nothing. lastTimerSetting is null until a
            // timer has been closed once.
            if (!toolWindows.containsKey(TeacherTimerWindow.class)) {
                TeacherTimerWindow timer = new TeacherTimerWindow(this);
                // A reopened timer starts from the time last started.
                timer.recoverTimerSetting(lastTimerSetting);
                openToolWindow(timer);
            }
        } else if (which == 2) {
            // The window has no close button: the tool's item opens and closes it.
            if (!closeToolWindow(RandomSelectWindow.class)) {
                // closeToolWindow returns false when nothing was open, so the same item toggles
                // the window: open, closed, open again.
                openToolWindow(new RandomSelectWindow(this));
            }
        } else if (which == 3) {
            // A teacher's turntable is clickable; a click asks the room to start with the window's
            // result as a string, and the room's start event then reaches the students.
            if (!toolWindows.containsKey(TurntableWindow.class)) {
                TurntableWindow turntable = new TurntableWindow(this);
                turntable.setOnClickListener(v -> getLiveRoom().getToolBoxVM().requestTurntableStart(String.valueOf(turntable.teacherTurn())));
                turntable.setCloseListener(() -> {
                    closeToolWindow(TurntableWindow.class);
                    getLiveRoom().getToolBoxVM().requestTurntableClose();
                    // The close listener is a Kotlin function, so it must return Unit.
                    return kotlin.Unit.INSTANCE;
                });
                openToolWindow(turntable);
            }
        } else {
            EditText address = new EditText(this);
            address.setId(R.id.bjy_group_tool_box_web_page_address);
            address.setHint(R.string.bjy_group_tool_box_web_page_hint);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.bjy_group_tool_box_web_page)
                    .setView(address)
                    .setNegativeButton(R.string.bjysc_cancel, null)
                    .setPositiveButton(R.string.bjysc_confirm, (dialog, w) -> {
                        String url = address.getText().toString().trim();
                        if (!url.isEmpty()) {
                            getLiveRoom().getToolBoxVM().requestWebPage(url.contains("://") ? url : "http://" + url);
                        }
                    })
                    .show();
        }
    }

    /** Tool windows float in the middle of the sync area, one of each kind. */
    private void openToolWindow(BaseWindow window) {
        // put replaces any window of the same class without closing it, so callers check
        // containsKey first or go through closeToolWindow.
        toolWindows.put(window.getClass(), window);
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).addView(window.getView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    /**
     * Returns whether a window of that kind was open, and closes it if so.
     */
    private boolean closeToolWindow(Class<?> type) {
        BaseWindow window = toolWindows.remove(type);
        if (window == null) {
            return false;
        }
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).removeView(window.getView());
        window.onDestroy();
        return true;
    }

    private void releaseToolBox() {
        // The windows are destroyed but not detached, since this runs only while the activity is
        // being destroyed.
        for (BaseWindow window : new ArrayList<>(toolWindows.values())) {
            window.onDestroy();
        }
        toolWindows.clear();
    }

    // ---- small blackboard: its windows in the sync area (the teacher's from the toolbox, a student's when published to them) ----
    private SmallBlackboardWindow teacherSbbWindow;
    /**
     * The open boards in the order they were opened. openSbbWindow uses the count to offset each
     * new board.
     */
    private final List<SmallBlackboardWindow> sbbWindows = new ArrayList<>();
    /**
     * Owner names exist only for the submitted boards from SbbAddWindow; SbbShowName reads them.
     */
    private final java.util.Map<SmallBlackboardWindow, String> sbbOwnerNames = new java.util.HashMap<>();

    /**
     * Only a student receives a board published by the room, and only when the operation is 1 and
     * the student is a target. A board already open under the same id is not opened twice.
     * SbbWindowCount counts these boards, starting from 0 when unset.
     */
    private void initSmallBlackboard() {
        ToolBoxVM toolBoxVM = getLiveRoom().getToolBoxVM();
        disposables.add(toolBoxVM.getObservableOfSnippetPublish()
                .filter(model -> model.operate == 1 && !getLiveRoom().isTeacherOrAssistant() && isSbbTarget(model))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    if (findSbbWindow(model.id) == null) {
                        SmallBlackboardWindow window = new SmallBlackboardWindow(this, getShapePaint(), false, false);
                        window.setToAll(model.toAll);
                        window.setCurrentLayer(model.id);
                        router.setObjectByKey(EventKey.SbbWindowCount, router.getValueByKey(EventKey.SbbWindowCount, Integer.class, 0) + 1);
                        openSbbWindow(window, model.id, SmallBlackboardStatus.STUDENT_WRITING);
                    }
                }));
        // A teacher's submitted board shown to all, beside the others.
        disposables.add(router.getSubjectByKey(EventKey.SbbAddWindow)
                .ofType(LPSnippetSubmitModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The layer id joins the sender's number and the board id with SBB_ID_INFIX,
                    // and the owner name is kept for SbbShowName.
                    SmallBlackboardWindow window = new SmallBlackboardWindow(this, getShapePaint(), true, true);
                    window.setCurrentLayer(model.from.getNumber() + SmallBlackboardWindow.SBB_ID_INFIX + model.id);
                    sbbOwnerNames.put(window, model.from.getName());
                    openSbbWindow(window, model.id, SmallBlackboardStatus.PUBLISH_TO_ALL);
                }));
        disposables.add(router.getSubjectByKey(EventKey.SbbCloseWindow)
                .ofType(SbbCloseWindowEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // The teacher's board has no id before it was first published.
                    for (SmallBlackboardWindow window : new ArrayList<>(sbbWindows)) {
                        // The list is copied because closeSbbWindow removes from it. A null id
                        // matches only the teacher's own board.
                        if (event.id == null ? window == teacherSbbWindow : event.id.equals(window.getId())) {
                            closeSbbWindow(window);
                        }
                    }
                }));
        disposables.add(router.getSubjectByKey(EventKey.SbbBringToFront)
                .ofType(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> {
                    // An unknown id is ignored.
                    SmallBlackboardWindow window = findSbbWindow(id);
                    if (window != null) {
                        window.getView().bringToFront();
                    }
                }));
        disposables.add(router.getSubjectByKey(EventKey.SbbShowName)
                .ofType(SmallBlackboardWindow.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(window -> {
                    // A name is set only when the window wants it shown; otherwise null.
                    LPDocViewElementModel owner = new LPDocViewElementModel();
                    owner.docId = window.getId();
                    owner.name = window.shouldShowOwnerName() ? sbbOwnerNames.get(window) : null;
                    window.showWindowOwnerName(owner);
                }));
        // Keeps a moved or scaled board inside the sync area.
        disposables.add(router.getSubjectByKey(EventKey.SbbRepositionWindow)
                .ofType(Tuple.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tuple -> {
                    // tuple.docId is compared with the user number taken from the window's id, so
                    // every board of that user is checked. A scale is clamped only when the board
                    // is bigger than the sync area: 1200x500 in 1000x600 gives scaleTo(1000, 500).
                    // A move clamps x into 0..(sync width - board width): x = -30 gives 0. A board
                    // wider than the sync area gets x 0, from max(0, a negative).
                    View sync = findViewById(R.id.activity_group_class_sync_container);
                    for (SmallBlackboardWindow window : sbbWindows) {
                        View view = window.getView();
                        if (!TextUtils.equals(tuple.docId, SmallBlackboardWindow.getUserNumber(window.getId()))) {
                            continue;
                        }
                        if ("scale".equals(tuple.action) && (view.getWidth() > sync.getWidth() || view.getHeight() > sync.getHeight())) {
                            window.scaleTo(Math.min(view.getWidth(), sync.getWidth()), Math.min(view.getHeight(), sync.getHeight()));
                        } else if ("move".equals(tuple.action)) {
                            int x = Math.max(0, Math.min((int) view.getX(), sync.getWidth() - view.getWidth()));
                            int y = Math.max(0, Math.min((int) view.getY(), sync.getHeight() - view.getHeight()));
                            if (x != (int) view.getX() || y != (int) view.getY()) {
                                window.moveTo(x, y);
                            }
                        }
                    }
                }));
        // 1: a board is open to write on, so the drawing tools show; 0 / -1: the last one closed.
        disposables.add(router.getSubjectByKey(EventKey.SbbShowToolBarWindow)
                .ofType(Integer.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(show -> {
                    // A second 1 while the bar is already attached does nothing. Any other value
                    // goes through updateToolbar, which keeps the bar only for users with drawing
                    // auth.
                    if (show == 1 && toolbarWindow.getView().getParent() == null) {
                        ViewGroup sync = findViewById(R.id.activity_group_class_sync_container);
                        sync.addView(toolbarWindow.getView());
                        sync.post(() -> toolbarWindow.setDragParam(sync.getWidth(), sync.getHeight()));
                    } else if (show != 1) {
                        updateToolbar();
                    }
                }));
    }

    /**
     * Publishing to all, or with no user list, targets everyone. Otherwise a user matches by id or
     * by number.
     */
    private boolean isSbbTarget(LPSnippetPublishModel model) {
        if (model.toAll || model.toUserList == null) {
            return true;
        }
        IUserModel me = getLiveRoom().getCurrentUser();
        for (LPSnippetPublishModel.User user : model.toUserList) {
            if (me.getUserId().equals(user.userId) || me.getNumber().equals(user.number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id finds a board whose id is still
     * null.
     */
    private SmallBlackboardWindow findSbbWindow(String id) {
        for (SmallBlackboardWindow window : sbbWindows) {
            if (TextUtils.equals(id, window.getId())) {
                return window;
            }
        }
        return null;
    }

    /** The teacher's own board, from the toolbox: one at a time. */
    private void openSmallBlackboard() {
        // Picking the tool again brings the open board to the front instead of opening a second
        // one.
        if (teacherSbbWindow != null) {
            teacherSbbWindow.getView().bringToFront();
            return;
        }
        teacherSbbWindow = new SmallBlackboardWindow(this, getShapePaint(), false, false);
        // A null status skips the pull from the room, since the teacher's new board has no state
        // yet; init runs after the view is attached.
        openSbbWindow(teacherSbbWindow, null, null);
        teacherSbbWindow.init();
    }

    /** Boards sit in the sync area, each a step beside the last; status != null restores it from the room's state of snippet id. */
    private void openSbbWindow(SmallBlackboardWindow window, String id, SmallBlackboardStatus status) {
        // For example, with two boards already open, the third sits two steps from the top-left
        // corner of the sync area.
        int step = getResources().getDimensionPixelSize(R.dimen.bjy_group_sbb_window_step) * sbbWindows.size();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.topMargin = step;
        sbbWindows.add(window);
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).addView(window.getView(), params);
        if (status != null) {
            ToolBoxVM toolBoxVM = getLiveRoom().getToolBoxVM();
            // The subscription is made before the request is sent, so a quick response is not
            // missed. filter matches the response to this id, and take(1) ends the subscription
            // after the first one. Callers that pass a status always pass a non-null id.
            disposables.add(toolBoxVM.getObservableOfSnippetPullRes()
                    .filter(res -> id.equals(res.id))
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(res -> window.initStatus(res, status)));
            toolBoxVM.requestSnippetPullReq(new LPSnippetPullReqModel(id));
        }
    }

    /**
     * Removed from every structure that refers to it, so a closed teacher board lets the toolbox
     * open a new one.
     */
    private void closeSbbWindow(SmallBlackboardWindow window) {
        sbbWindows.remove(window);
        sbbOwnerNames.remove(window);
        if (window == teacherSbbWindow) {
            teacherSbbWindow = null;
        }
        ((ViewGroup) findViewById(R.id.activity_group_class_sync_container)).removeView(window.getView());
        window.onDestroy();
    }

    private void releaseSmallBlackboard() {
        for (SmallBlackboardWindow window : new ArrayList<>(sbbWindows)) {
            window.onDestroy();
        }
        sbbWindows.clear();
    }

    // ---- courseware: room background, document windows (PPTWindow) and their tabs, full screen, the media player, the courseware manager ----
    private final ConcurrentLinkedQueue<PPTWindow> pptWindows = new ConcurrentLinkedQueue<>();
    /**
     * The order of this list is the order of the title bars along the bottom, left to right.
     */
    private final List<BaseTitledWindow> minimizedWindows = new ArrayList<>();
    private PPTTabLayer pptTabLayer;
    private MediaCoursewarePlayerWindow mediaPlayerWindow;

    private void initCourseware() {
        // The background goes in at index 0, below every other view of the root. The tab layer and
        // the window queue are stored in the router for other windows to read. FullScreenWidth
        // follows every layout change of the full-screen container.
        ConstraintLayout root = (ConstraintLayout) syncContainer().getParent();
        RoomBackgroundContainer background = new RoomBackgroundContainer(this);
        root.addView(background, 0, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setBgUrl(router, getLiveRoom().getWhiteboardBackgroundUrl());
        pptTabLayer = new PPTTabLayer(this);
        pptTabLayer.setVisibility(View.GONE);
        router.setObjectByKey(EventKey.PPTTabLayer, pptTabLayer);
        router.setObjectByKey(EventKey.PPTWindows, pptWindows);
        FullScreenContainer fullScreenContainer = new FullScreenContainer(this);
        fullScreenContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                router.setObjectByKey(EventKey.FullScreenWidth, right - left));
        root.addView(fullScreenContainer, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CoursewareLayer coursewareLayer = new CoursewareLayer(this);
        coursewareLayer.setVisibility(View.GONE);
        root.addView(coursewareLayer, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        subscribeCourseware();
        // The documents the room already shows.
        LPDocViewUpdateModel current = new LPDocViewUpdateModel();
        // The room's current documents are replayed: first with no docId, which opens a window for
        // each, then once per document with "full" or "max" from its flags. A document with
        // neither flag gets a null action and only refreshes the tabs.
        current.all = getLiveRoom().getDocListVM().getDocViewList();
        onDocViewUpdate(current);
        for (LPDocViewElementModel element : current.all) {
            current.docId = element.docId;
            current.action = element.full == 1 ? "full" : element.max == 1 ? "max" : null;
            onDocViewUpdate(current);
        }
    }

    private ViewGroup syncContainer() {
        // Looked up on every call rather than cached.
        return findViewById(R.id.activity_group_class_sync_container);
    }

    private void subscribeCourseware() {
        // The room's changes, and this side's own opening of a document (CourseManageWindow).
        disposables.add(getLiveRoom().getDocListVM().getObservableOfDocViewUpdate()
                .mergeWith(router.getSubjectByKey(EventKey.UpdatePPTView).ofType(LPDocViewUpdateModel.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDocViewUpdate));
        // A close from this side removes the window, drops its entry from the stored list and
        // sends "remove" with the rest; an unknown id is ignored.
        disposables.add(router.getSubjectByKey(EventKey.ClosePPTWindow).ofType(Tuple.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tuple -> {
                    PPTWindow window = findPPTWindow(tuple.docId);
                    if (window == null) return;
                    closePPTWindow(window);
                    List<LPDocViewElementModel> all = docViews();
                    all.remove(findElement(all, tuple.docId));
                    sendDocViews(tuple.docId, "remove", all);
                }));
        // The new place is turned into fractions of the sync area: leftMargin 200 in a 1000-wide
        // area gives x 0.2. Nothing is sent before the sync area has a width.
        disposables.add(router.getSubjectByKey(EventKey.RepositionPPTWindow).ofType(Tuple.class)
                .subscribe(tuple -> {
                    PPTWindow window = findPPTWindow(tuple.docId);
                    List<LPDocViewElementModel> all = docViews();
                    LPDocViewElementModel element = findElement(all, tuple.docId);
                    ViewGroup sync = syncContainer();
                    if (window == null || element == null || sync.getWidth() == 0) return;
                    // moveTo/scaleTo have already put the new place into the window's params.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) window.getView().getLayoutParams();
                    element.x = (float) params.leftMargin / sync.getWidth();
                    element.y = (float) params.topMargin / sync.getHeight();
                    element.width = (float) params.width / sync.getWidth();
                    element.height = (float) params.height / sync.getHeight();
                    sendDocViews(tuple.docId, tuple.action, all);
                }));
        disposables.add(router.getSubjectByKey(EventKey.PPTWindowBringToFront).ofType(String.class)
                .subscribe(docId -> {
                    // The list order is the stacking order. The document is moved to the end of
                    // the list, the front, before the list is sent.
                    PPTWindow window = findPPTWindow(docId);
                    List<LPDocViewElementModel> all = docViews();
                    LPDocViewElementModel element = findElement(all, docId);
                    if (window == null || element == null) return;
                    window.bringToForeground();
                    all.remove(element);
                    all.add(element);
                    sendDocViews(docId, "front", all);
                }));
        // max, normal and full become actions of onWindowStateChange; the window may be any
        // window, and only PPT windows are sent to the room.
        disposables.add(router.getSubjectByKey(EventKey.SetMaximumWindowOn).subscribe(window -> onWindowStateChange(window, "max")));
        disposables.add(router.getSubjectByKey(EventKey.SetMaximumWindowOff).subscribe(window -> onWindowStateChange(window, "normal")));
        disposables.add(router.getSubjectByKey(EventKey.SetFullScreenWindowOn).subscribe(window -> onWindowStateChange(window, "full")));
        // After FullScreenLayer has let go of its windows.
        disposables.add(router.getSubjectByKey(EventKey.SetFullScreenWindowOff)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(window -> {
                    // The windows are put back into the sync area before the normal state is
                    // applied and sent.
                    reattachWindows();
                    onWindowStateChange(window, "normal");
                }));
        disposables.add(router.getSubjectByKey(EventKey.MinimizeWindowOn).ofType(BaseTitledWindow.class)
                .subscribe(window -> {
                    // Removing before adding keeps each window in the list once and puts the
                    // latest one at the right end.
                    minimizedWindows.remove(window);
                    minimizedWindows.add(window);
                    layoutMinimizedWindows();
                }));
        disposables.add(router.getSubjectByKey(EventKey.MinimizeWindowOff).ofType(BaseTitledWindow.class)
                .subscribe(window -> {
                    // A window that was not minimised is ignored. The others get their last params
                    // back, then the rest are laid out again to close the gap.
                    if (!minimizedWindows.remove(window)) return;
                    if (window.getLastLayoutParams() != null) window.getView().setLayoutParams(window.getLastLayoutParams());
                    layoutMinimizedWindows();
                }));
        disposables.add(router.getSubjectByKey(EventKey.openMediaPlayerWindow).ofType(LPMediaCoursewareModel.class)
                .subscribe(media -> {
                    // One player at a time. A second media file reuses it, taking it out of its
                    // minimised state first, and the player is brought to the front either way.
                    if (mediaPlayerWindow == null) {
                        mediaPlayerWindow = new MediaCoursewarePlayerWindow(this, media);
                        syncContainer().addView(mediaPlayerWindow.getView(), windowParams(null, 0));
                    } else {
                        if (mediaPlayerWindow.isMinInSync()) mediaPlayerWindow.resetMinInSync();
                        mediaPlayerWindow.startPlay(media);
                    }
                    mediaPlayerWindow.bringToForeground();
                }));
        // Closes the player, restoring it from full screen first if needed.
        disposables.add(router.getSubjectByKey(EventKey.closeMediaPlayerWindow).subscribe(close -> closeMediaPlayer()));
    }

    /** Applies one change of the room's document windows: opens and closes windows to match the list, then the action on its document. */
    private void onDocViewUpdate(LPDocViewUpdateModel update) {
        // A null list counts as empty, which closes every window. The stored list is a copy, so
        // later changes by the caller do not reach it.
        List<LPDocViewElementModel> all = update.all == null ? new ArrayList<>() : update.all;
        router.setObjectByKey(EventKey.AllDocViewList, new ArrayList<>(all));
        // First the open windows are matched to the list (windows not in it closed, new documents
        // opened), then the action is applied to the document it names.
        for (PPTWindow window : pptWindows) {
            if (findElement(all, window.getId()) == null) closePPTWindow(window);
        }
        for (LPDocViewElementModel element : all) {
            if (findPPTWindow(element.docId) == null) openPPTWindow(element);
        }
        PPTWindow window = findPPTWindow(update.docId);
        LPDocViewElementModel element = findElement(all, update.docId);
        // With no window or no action, only the tabs are refreshed.
        if (window == null || update.action == null) {
            refreshPPTTabs();
            return;
        }
        switch (update.action) {
            case "max":
                window.maxInSync(true);
                break;
            case "full":
                window.maxInFull(true);
                break;
            case "normal":
                // Both states are checked separately, so a window in either one returns to normal.
                if (window.isMaxInFull()) window.resetInFull(true);
                if (window.isMaxInSync()) window.resetInSync(true);
                break;
            case PPTWindow.PPT_WINDOW_MOVE:
            case PPTWindow.PPT_WINDOW_SCALE:
                // A maximised or full-screen window keeps its size; its new normal place is
                // ignored until it returns to normal.
                if (!window.isMaxInSync() && !window.isMaxInFull()) {
                    FrameLayout.LayoutParams params = windowParams(element, 0);
                    window.setWindowLayoutParams(params);
                    window.getView().setLayoutParams(params);
                }
                break;
            // Any other action, such as "front", only brings the window forward.
            default:
                window.bringToForeground();
                break;
        }
        refreshPPTTabs();
    }

    private void onWindowStateChange(Object window, String action) {
        // Only what this side started goes to the room; a received order is already the room's.
        if (window instanceof PPTWindow && pptWindows.contains(window) && !((PPTWindow) window).isReceiveOrder()) {
            // The element's flags follow the action: "max" gives max 1 and full 0, "full" gives
            // full 1 and max 0, and "normal" gives both 0.
            String docId = ((PPTWindow) window).getId();
            List<LPDocViewElementModel> all = docViews();
            LPDocViewElementModel element = findElement(all, docId);
            if (element != null) {
                element.max = "max".equals(action) ? 1 : 0;
                element.full = "full".equals(action) ? 1 : 0;
                sendDocViews(docId, action, all);
            }
        }
        // The tabs are refreshed for every window, including windows not sent to the room.
        refreshPPTTabs();
    }

    private void sendDocViews(String docId, String action, List<LPDocViewElementModel> all) {
        // The local list is always updated; only teachers and assistants send it to the room.
        router.setObjectByKey(EventKey.AllDocViewList, new ArrayList<>(all));
        if (!getLiveRoom().isTeacherOrAssistant()) return;
        LPDocViewUpdateModel update = new LPDocViewUpdateModel();
        update.docId = docId;
        update.action = action;
        update.all = all;
        getLiveRoom().getDocListVM().requestDocViewUpdate(update);
    }

    private List<LPDocViewElementModel> docViews() {
        // Read from the router's store; callers change this list and then pass it to sendDocViews.
        return router.getListByKey(EventKey.AllDocViewList, LPDocViewElementModel.class);
    }

    private static LPDocViewElementModel findElement(List<LPDocViewElementModel> all, String docId) {
        // A null docId matches nothing, so the caller gets null.
        for (LPDocViewElementModel element : all) {
            if (element.docId.equals(docId)) return element;
        }
        return null;
    }

    private PPTWindow findPPTWindow(String docId) {
        for (PPTWindow window : pptWindows) {
            if (window.getId().equals(docId)) return window;
        }
        return null;
    }

    private void openPPTWindow(LPDocViewElementModel element) {
        // The index is the number of windows before this one, which picks its cascade slot when
        // the room has no place for it.
        PPTWindow window = new PPTWindow(this, element.docId, getShapePaint(), getLiveRoom().getCurrentUser().getType());
        FrameLayout.LayoutParams params = windowParams(element, pptWindows.size());
        window.setWindowLayoutParams(params);
        syncContainer().addView(window.getView(), params);
        pptWindows.add(window);
    }

    private void closePPTWindow(PPTWindow window) {
        // A window held as the maximised or full-screen PPT window is cleared from those keys, so
        // no key keeps a destroyed window. Then the remaining windows are reattached and the tabs
        // refreshed.
        pptWindows.remove(window);
        if (router.getValueByKey(EventKey.MaxScreenPPTWindow, PPTWindow.class) == window) router.setObjectByKey(EventKey.MaxScreenPPTWindow, null);
        if (router.getValueByKey(EventKey.FullScreenPPTWindow, PPTWindow.class) == window) router.setObjectByKey(EventKey.FullScreenPPTWindow, null);
        UtilsKt.removeViewFromParent(window.getView());
        window.onDestroy();
        reattachWindows();
        refreshPPTTabs();
    }

    /** The room's place for the window (fractions of the sync area), or a cascade in its middle. */
    private FrameLayout.LayoutParams windowParams(LPDocViewElementModel element, int index) {
        ViewGroup sync = syncContainer();
        // Before the sync area is laid out its size is 0, and the screen size is used instead.
        int width = sync.getWidth() > 0 ? sync.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = sync.getHeight() > 0 ? sync.getHeight() : getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams params;
        // With the room's place: a 1000x600 sync area and width 0.5, height 0.5, x 0.1, y 0.2 give
        // 500x300 at (100, 120). Without one, the window is 3/5 of the area, starting at 1/5 of it
        // plus 16 dp for each index mod 4: index 5 is one step in, and index 4 starts over at no
        // offset.
        if (element != null && element.width > 0 && element.height > 0) {
            params = new FrameLayout.LayoutParams((int) (element.width * width), (int) (element.height * height));
            params.leftMargin = (int) (element.x * width);
            params.topMargin = (int) (element.y * height);
        } else {
            params = new FrameLayout.LayoutParams(width * 3 / 5, height * 3 / 5);
            params.leftMargin = width / 5 + UtilsKt.getDp(16) * (index % 4);
            params.topMargin = height / 5 + UtilsKt.getDp(16) * (index % 4);
        }
        return params;
    }

    /** Windows the full-screen layer has dropped go back into the sync area, PPT windows at their normal place. */
    private void reattachWindows() {
        // The media player is included, so it also returns after the full-screen layer lets it go.
        List<BaseTitledWindow> windows = new ArrayList<>(pptWindows);
        if (mediaPlayerWindow != null) windows.add(mediaPlayerWindow);
        for (BaseTitledWindow window : windows) {
            // Windows still attached somewhere are left as they are.
            if (window.getView().getParent() != null) continue;
            // A PPT window that is not maximised gets its small (normal) params back; a maximised
            // one keeps the params it has.
            if (window instanceof PPTWindow && !window.isMaxInSync() && window.getLayoutParamsSmall() != null) {
                window.getView().setLayoutParams(window.getLayoutParamsSmall());
            }
            syncContainer().addView(window.getView());
        }
    }

    /** The tab strip sits atop the sync area unless a document is full screen (FullScreenLayer then holds it). */
    private void refreshPPTTabs() {
        ViewGroup sync = syncContainer();
        // The tab layer is moved back into the sync area only when no PPT window is full screen
        // and it is not already there.
        if (router.getValueByKey(EventKey.FullScreenPPTWindow, PPTWindow.class) == null && pptTabLayer.getParent() != sync) {
            UtilsKt.removeViewFromParent(pptTabLayer);
            sync.addView(pptTabLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        pptTabLayer.refreshTabs();
        // Kept above the windows, but only while it is in the sync area.
        if (pptTabLayer.getParent() == sync) pptTabLayer.bringToFront();
    }

    /** Minimised windows line up as title bars along the bottom of the sync area. */
    private void layoutMinimizedWindows() {
        // Each title bar is 200 dp wide with an 8 dp gap: the third one (i = 2) starts at 2 * 208
        // = 416 dp.
        int width = UtilsKt.getDp(200);
        for (int i = 0; i < minimizedWindows.size(); i++) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            params.leftMargin = i * (width + UtilsKt.getDp(8));
            minimizedWindows.get(i).getView().setLayoutParams(params);
        }
    }

    private void closeMediaPlayer() {
        if (mediaPlayerWindow == null) return;
        // Full screen is undone first, so the player is removed from the sync area and not from
        // the full-screen layer.
        if (mediaPlayerWindow.isMaxInFull()) mediaPlayerWindow.resetInFull();
        minimizedWindows.remove(mediaPlayerWindow);
        layoutMinimizedWindows();
        UtilsKt.removeViewFromParent(mediaPlayerWindow.getView());
        mediaPlayerWindow.onDestroy();
        mediaPlayerWindow = null;
    }

    private void releaseCourseware() {
        closeMediaPlayer();
        // Destroyed without being detached, since this runs only from onDestroy.
        for (PPTWindow window : pptWindows) {
            window.onDestroy();
        }
        pptWindows.clear();
    }

    /**
     * Null until the room is entered.
     */
    @Override
    public IRouter getRouter() {
        return router;
    }

    /**
     * Null until the room is entered. After a move to another study room it returns the new room,
     * because the router holds the current one.
     */
    @Override
    public LiveRoom getLiveRoom() {
        return router == null ? null : router.getLiveRoom();
    }

    /**
     * A listener is kept once. Registering while the room is active calls it with true at once,
     * even if it was already registered.
     */
    @Override
    public void addRoomStatusListener(IRoomStatusListener listener) {
        if (!roomStatusListeners.contains(listener)) {
            roomStatusListeners.add(listener);
        }
        if (isRoomActive) {
            listener.onRoomStatusChange(true);
        }
    }

    @Override
    public void removeRoomStatusListener(IRoomStatusListener listener) {
        roomStatusListeners.remove(listener);
    }

    /**
     * The study parts go first, then disposables is disposed before the windows are destroyed, so
     * no router event reaches a destroyed window. The router-dependent part runs only when the
     * room was entered. setRoomStatus(false) tells the remaining listeners before the router is
     * released last, and the listener list is emptied at the end.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseGroups();
        studyDisposables.dispose();
        // Cleared only if the holder still holds this activity's room.
        if (IntentDataHolder.getInstance().getData("liveroom") == getLiveRoom()) IntentDataHolder.getInstance().setData("liveroom", null);
        if (quickQuestionWindow != null) quickQuestionWindow.onDestroy();
        if (questionRecordWindow != null) questionRecordWindow.onDestroy();
        if (previewImgWindow != null) previewImgWindow.onDestroy();
        // As in closeUserList, the teacher's window gets destroy() before onDestroy().
        if (userWindow instanceof OnlineUserWindow) ((OnlineUserWindow) userWindow).destroy();
        if (userWindow != null) userWindow.onDestroy();
        if (groupAwardWindow != null) groupAwardWindow.onDestroy();
        disposables.dispose();
        if (router != null) {
            releaseDrawing();
            releaseCourseware();
            setRoomStatus(false);
            if (statusBarWindow != null) {
                statusBarWindow.onDestroy();
            }
            if (chatWindow != null) {
                chatWindow.onDestroy();
                // The float chat's adapter is detached.
                floatChatRv.setAdapter(null);
            }
            releaseToolBox();
            releaseSmallBlackboard();
            router.release();
        }
        roomStatusListeners.clear();
    }
}
