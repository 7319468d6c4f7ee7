/*
 * Keeps the bottom and left menus in step with the live room. subscribe() first pushes the current
 * cloud-record and forbid-hands-up state to the view, then adds room and router streams to one
 * CompositeDisposable, each switched to the main thread before it reaches the view. Clicks either
 * call request methods on the LiveRoom, whose streams then update the view, or push a new value
 * into a router subject that other windows and this presenter observe. speakApplyStatus holds the
 * user's raised-hand state across speakApply(), the countdown listener, the forbid, response and
 * media-control streams, and destroy(). setRouter must be called before subscribe or any click,
 * because every room access goes through the router.
 */
package com.baijiayun.groupclassui.window.bottommenu;

import android.content.Context;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.user.UserStatus;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.listener.OnSpeakApplyCountDownListener;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Drives the bottom and left menus: pushes the room's record, hands-up, mic, camera, panel and
 * unread-chat state to the view, and turns the menu's clicks into room requests or router events.
 */
public class BottomMenuPresenter implements BottomMenuContract.Presenter {

    private BottomMenuContract.View view;
    private Context context;
    private IRouter router;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Starts at None. Only speakApply sets Applying, and only an agreed response about the current
     * user sets Speaking.
     */
    private SpeakApplyStatus speakApplyStatus = SpeakApplyStatus.None;

    BottomMenuPresenter(BottomMenuContract.View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void setRouter(IRouter router) {
        this.router = router;
    }

    /**
     * Reads the room through the router on every call instead of caching it, so each room call
     * fails until setRouter has run.
     */
    private LiveRoom liveRoom() {
        return router.getLiveRoom();
    }

    /**
     * A null user never counts as the current user. Otherwise the two user ids are compared with
     * equals.
     */
    private boolean isMe(IUserModel user) {
        return user != null && user.getUserId().equals(liveRoom().getCurrentUser().getUserId());
    }

    @Override
    public void subscribe() {
        // Current values are pushed first, so the view starts from the room's state instead of
        // waiting for a stream to emit.
        view.showCloudRecordButton(showCloudRecord());
        view.showRecordingStatus(liveRoom().getCloudRecordStatus());
        // Only a forbidden status is pushed here. When it is false the view keeps its default
        // look.
        if (liveRoom().getForbidRaiseHandStatus()) {
            view.showForbidHandsUpStatus(true);
        }
        compositeDisposable.add(liveRoom().getObservableOfCloudRecordStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showRecordingStatus));
        compositeDisposable.add(liveRoom().getObservableOfForbidRaiseHand()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(forbidden -> {
                    // A hand still waiting when hands-up gets forbidden is taken down.
                    if (forbidden && speakApplyStatus == SpeakApplyStatus.Applying) {
                        speakApplyStatus = SpeakApplyStatus.None;
                        liveRoom().getSpeakQueueVM().cancelSpeakApply();
                    }
                    view.showForbidHandsUpStatus(forbidden);
                }));
        compositeDisposable.add(liveRoom().getObservableOfMuteAllMic()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showMuteAllStateChange));
        compositeDisposable.add(liveRoom().getRecorder().getObservableOfMicOn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showMicStatus));
        compositeDisposable.add(liveRoom().getRecorder().getObservableOfCameraOn()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showCameraStatus));
        // The flag passed is true for any layout other than GALLERY. For example, BOARD gives true
        // and GALLERY gives false.
        compositeDisposable.add(liveRoom().getObservableOfRoomLayoutSwitch()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mode -> view.showGalleryModel(mode != LPConstants.RoomLayoutMode.GALLERY)));

        // 举手提醒：老师和助教看到新举手的学生，人数变化时更新
        compositeDisposable.add(liveRoom().getSpeakQueueVM().getObservableOfSpeakApply()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(media -> view.showHandsUpRemind(liveRoom().getSpeakQueueVM().getApplyList().size(), media.getUser().getName())));
        // Admins only refresh the hands-up count and never touch speakApplyStatus. An empty apply
        // list hides the count; otherwise it shows the list size and the name on the response.
        // Non-admins act only on responses about themselves.
        compositeDisposable.add(liveRoom().getSpeakQueueVM().getObservableOfSpeakResponse()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (BaseUtilsKt.isAdmin(liveRoom())) {
                        List<IUserModel> applies = liveRoom().getSpeakQueueVM().getApplyList();
                        if (applies.isEmpty()) {
                            view.hideHandsUpCount();
                        } else {
                            view.showHandsUpRemind(applies.size(), response.getUser().getName());
                        }
                        return;
                    }
                    if (!isMe(response.getUser())) {
                        return;
                    }
                    // Once speaking, the button is disabled, and speakApply also ignores clicks in
                    // this state.
                    if (response.isApplyAgreed()) {
                        speakApplyStatus = SpeakApplyStatus.Speaking;
                        view.showSpeakApplyDisable();
                    } else {
                        speakApplyStatus = SpeakApplyStatus.None;
                        // A hand taken down because hands-up got forbidden stays disabled.
                        if (liveRoom().getForbidRaiseHandStatus()) {
                            view.showSpeakApplyDisable();
                        } else {
                            view.showSpeakApplyNormal();
                        }
                        // The "disagree" reminder appears only when someone other than the current
                        // user sent the refusal, so withdrawing your own hand shows no notice.
                        if (!response.getSenderUserId().equals(liveRoom().getCurrentUser().getUserId())) {
                            router.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_speak_apply_disagree));
                        }
                    }
                }));
        // Taken off the stage by the teacher: the speech is over.
        compositeDisposable.add(liveRoom().getSpeakQueueVM().getObservableOfMediaControl()
                .filter(control -> !control.isApplyAgreed() && speakApplyStatus == SpeakApplyStatus.Speaking)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(control -> {
                    // Reached only when a non-agreed control arrives while Speaking. An Applying
                    // state is left for the speak response or the countdown to settle.
                    speakApplyStatus = SpeakApplyStatus.None;
                    view.showSpeakApplyNormal();
                }));

        // 积分：收到的积分冒出 +N
        compositeDisposable.add(liveRoom().getToolBoxVM().getObservableOfBonusPointsAdd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showBonusPointsAdd));

        // 面板开关状态
        compositeDisposable.add(router.getSubjectByKey(EventKey.DisplayUserList).ofType(UserStatus.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> view.showUserListWindowShowingStatus(status != UserStatus.Close)));
        // Opening the chat clears the unread dot. Closing it leaves the dot as it is until the
        // next message from someone else.
        compositeDisposable.add(router.getSubjectByKey(EventKey.DisplayChat).ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(showing -> {
                    view.showChatWindowShowingStatus(showing);
                    if (showing) {
                        view.showChatWindowRedPoint(false);
                    }
                }));
        compositeDisposable.add(router.getSubjectByKey(EventKey.DisplayFloatChat).ofType(Boolean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::showFloatChatWindowShowingStatus));
        // 未读消息小红点：别人发来的消息，聊天框未打开时显示
        compositeDisposable.add(liveRoom().getChatVM().getObservableOfReceiveMessage()
                .filter(message -> !isMe(message.getFrom()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> view.showChatWindowRedPoint(!router.getSubjectValueByKey(EventKey.DisplayChat, Boolean.class, false))));
    }

    @Override
    public void navigateToGalleryMode() {
        // Toggles the layout: GALLERY switches to BOARD, and any other layout switches to GALLERY.
        // The view changes when the layout-switch stream reports the new mode.
        liveRoom().requestRoomLayoutSwitch(liveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.GALLERY ?
                LPConstants.RoomLayoutMode.BOARD : LPConstants.RoomLayoutMode.GALLERY);
    }

    /**
     * Recording pauses; a paused recording, or a stopped one that can be continued, asks whether
     * to continue or start anew; otherwise a new recording starts.
     */
    @Override
    public void changeRecordStatus() {
        // A Stopped status, including a null record model, falls to the default branch. There,
        // hasCloudRecord() chooses between the restart dialog and a fresh recording.
        switch (getCloudRecordStatus()) {
            case Recording:
                pauseCloudRecord();
                break;
            case Paused:
                view.showCloudRecordRestartDialog();
                break;
            default:
                if (liveRoom().hasCloudRecord()) {
                    view.showCloudRecordRestartDialog();
                } else {
                    startNewCloudRecord();
                }
                break;
        }
    }

    @Override
    public void changeForbidHandsUpStatus() {
        // Asks for the opposite of the current status. The view is updated by the
        // forbid-raise-hand subscription, not here.
        liveRoom().requestForbidRaiseHand(!liveRoom().getForbidRaiseHandStatus());
    }

    @Override
    public void navigateToUserList() {
        // An unset value defaults to Close. Close opens the UserList view, and any other status
        // closes the panel.
        UserStatus status = router.getSubjectValueByKey(EventKey.DisplayUserList, UserStatus.class, UserStatus.Close);
        router.getSubjectByKey(EventKey.DisplayUserList).onNext(status == UserStatus.Close ? UserStatus.UserList : UserStatus.Close);
    }

    @Override
    public void navigateToChat() {
        // A missing value counts as closed, so the first click opens the chat.
        router.getSubjectByKey(EventKey.DisplayChat).onNext(!router.getSubjectValueByKey(EventKey.DisplayChat, Boolean.class, false));
    }

    @Override
    public void navigateToHomework() {
        // No homework panel exists in this library.
    }

    @Override
    public void navigateToEyeCare(boolean open) {
        router.getSubjectByKey(EventKey.DisplayEyeCare).onNext(open);
    }

    /**
     * None raises the hand (refused before class or while hands-up is forbidden), Applying takes
     * it down again; while speaking a click does nothing.
     */
    @Override
    public void speakApply() {
        // Withdrawing is local and immediate: the state and the button are reset without waiting
        // for a response from the room.
        if (speakApplyStatus == SpeakApplyStatus.Applying) {
            speakApplyStatus = SpeakApplyStatus.None;
            liveRoom().getSpeakQueueVM().cancelSpeakApply();
            view.showSpeakApplyNormal();
            return;
        }
        if (speakApplyStatus == SpeakApplyStatus.Speaking) {
            return;
        }
        // The class-not-started check comes first, so before class that message shows even when
        // hands-up is also forbidden.
        if (!liveRoom().isClassStarted()) {
            router.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_closed_class_not_start_error));
            return;
        }
        if (liveRoom().getForbidRaiseHandStatus()) {
            router.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_forbid_send_message));
            return;
        }
        // The state is set before the request, so countdown ticks pass their check and a second
        // click takes the hand down.
        speakApplyStatus = SpeakApplyStatus.Applying;
        liveRoom().getSpeakQueueVM().requestSpeakApply(new OnSpeakApplyCountDownListener() {
            @Override
            public void onTimeOut() {
                // On timeout the hand is withdrawn from the queue and the user gets the same
                // reminder as for a refusal.
                speakApplyStatus = SpeakApplyStatus.None;
                liveRoom().getSpeakQueueVM().cancelSpeakApply();
                view.showSpeakApplyNormal();
                router.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjysc_speak_apply_disagree));
            }

            @Override
            public void onTimeCountDown(int count, int totalCount) {
                // Ticks that arrive after the state has left Applying (withdrawn, agreed, or
                // removed by a forbid) are dropped, so they cannot overwrite the button.
                if (speakApplyStatus == SpeakApplyStatus.Applying) {
                    view.showSpeakApplyCountDown(count, totalCount);
                }
            }
        });
    }

    @Override
    public void stopCloudRecord() {
        liveRoom().requestCloudRecord(0, false);
    }

    @Override
    public void pauseCloudRecord() {
        liveRoom().requestCloudRecord(2, false);
    }

    @Override
    public void startNewCloudRecord() {
        liveRoom().requestCloudRecord(1, true);
        // The hint appears only for a fresh recording. continueCloudRecord shows none.
        view.showCloudRecordHint();
    }

    @Override
    public void continueCloudRecord() {
        liveRoom().requestCloudRecord(1, false);
    }

    @Override
    public CloudRecordStatus getCloudRecordStatus() {
        // Maps the room's record model to the enum. A null model gives Stopped.
        return CloudRecordStatus.getCloudRecordStatus(liveRoom().getCloudRecordStatus());
    }

    @Override
    public void quickMuteAllStudentMic(boolean isMute) {
        liveRoom().requestMuteAllMic(isMute);
    }

    @Override
    public void exit() {
        router.getSubjectByKey(EventKey.CloseDialog).onNext(true);
    }

    @Override
    public boolean showCloudRecord() {
        // Returns false while no router is set instead of failing. Otherwise the button shows only
        // for admins whose partner config does not disable the record status.
        return router != null && BaseUtilsKt.isAdmin(liveRoom()) && !liveRoom().getPartnerConfig().disableRecordStatus();
    }

    /** The popup (ranking for admins, own points for students) is opened by whoever shows ShowBonusPointWindow. */
    @Override
    public void navigateToBonusPoints() {
        router.getSubjectByKey(EventKey.ShowBonusPointWindow).onNext(true);
    }

    @Override
    public boolean isMediaCoursewarePlaying() {
        return liveRoom().getMediaVM().isCloudVideoPlaying();
    }

    @Override
    public void unSubscribe() {
        // clear() disposes the subscriptions but keeps the container usable, so subscribe can run
        // again after this.
        compositeDisposable.clear();
    }

    @Override
    public void destroy() {
        unSubscribe();
        // A pending hand is withdrawn from the queue, but only while the room is still reachable.
        // A Speaking state is only reset locally.
        if (speakApplyStatus == SpeakApplyStatus.Applying && router != null && router.getLiveRoom() != null) {
            liveRoom().getSpeakQueueVM().cancelSpeakApply();
        }
        speakApplyStatus = SpeakApplyStatus.None;
    }
}
