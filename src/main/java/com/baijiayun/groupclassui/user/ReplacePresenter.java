/*
 * Keeps a group-class user list in step with the live room by turning room events into two
 * listener callbacks: notifyActiveUserDataChange for changes to who is online or active, and
 * notifyUserDataChange for changes to a user's media. Every subscription is made in subscribe(),
 * observed on the Android main thread and held in one CompositeDisposable that destroy() disposes.
 * The handlers share two counters that hold back repeat notifications, plus the last media-control
 * model addressed to the current user. isSelfVideoOn and isSelfAudioOn read that model, so the
 * router must be set before subscribe() and before those getters are called.
 */
package com.baijiayun.groupclassui.user;

import android.text.TextUtils;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.groupclassui.dialog.FullAndReplaceListener;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.imodels.IMediaControlModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class ReplacePresenter implements BaseGroupPresenter {
    /**
     * Count of non-teacher online users from the previous online-list emission; -1 means no
     * emission yet, so the first list never triggers a notification.
     */
    private int lastOnlineUserCount = -1;
    /**
     * Size of the room's active-user list when a notification was last sent; subscribe() sets its
     * starting value.
     */
    private int lastActiveUserCount = 0;

    private IRouter router;
    CompositeDisposable disposables;
    private IUserInteractionListener listener;

    /**
     * Last media-control message whose user is the current user; it stays null until such a
     * message arrives.
     */
    private IMediaControlModel iMediaControlModel;

    public ReplacePresenter(IUserInteractionListener listener, IRouter router) {
        // The argument must be a FullAndReplaceListener, or this cast throws ClassCastException.
        this.listener = (FullAndReplaceListener) listener;
        this.router = router;
    }

    @Override
    public void setRouter(IRouter router) {
        this.router = router;
    }

    public IRouter getRouter() {
        return router;
    }

    @Override
    public void subscribe() {
        disposables = new CompositeDisposable();
        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnlineUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iUserModels -> {
                    IUserModel tea = null;
                    // Only the first teacher found is taken out of the list; if there is no
                    // teacher, tea stays null and the remove below removes nothing.
                    for (IUserModel iUserModel : iUserModels) {
                        if (iUserModel.getType() == LPConstants.LPUserType.Teacher) {
                            tea = iUserModel;
                            break;
                        }
                    }
                    // Changes the emitted list itself, so the size compared below counts students
                    // and assistants only.
                    iUserModels.remove(tea);
                    if (listener != null) {
                        // Notifies when the count shrank or stayed the same, but not when it grew:
                        // with a previous count of 5, a new size of 5 or 4 notifies and 6 does
                        // not.
                        if (lastOnlineUserCount > iUserModels.size()) {
                            listener.notifyActiveUserDataChange();
                        } else if (lastOnlineUserCount == iUserModels.size()) {
                            listener.notifyActiveUserDataChange();
                        }
                    }
                    // Updated on every emission, whether or not a notification was sent.
                    lastOnlineUserCount = iUserModels.size();
                }));
        disposables.add(router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAdd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userModel -> {
                    // Teacher joins are ignored; the room's full active list is re-read instead of
                    // trusting the single event.
                    if (listener != null && userModel.getUser().getType() != LPConstants.LPUserType.Teacher) {
                        int activeUserCount = router.getLiveRoom().getOnlineUserVM().getActiveUserList().size();
                        // Notifies only when the list really grew, and moves the baseline only
                        // then, so a second add event at the same size stays silent.
                        if (lastActiveUserCount < activeUserCount) {
                            listener.notifyActiveUserDataChange();
                            lastActiveUserCount = activeUserCount;
                        }
                    }
                }));
        disposables.add(router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserRemove()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userModel -> {
                    if (listener != null && userModel.getUser().getType() != LPConstants.LPUserType.Teacher) {
                        int activeUserCount = router.getLiveRoom().getOnlineUserVM().getActiveUserList().size();
                        // The mirror of the add handler: it fires only on a real shrink below the
                        // last notified size.
                        if (lastActiveUserCount > activeUserCount) {
                            listener.notifyActiveUserDataChange();
                            lastActiveUserCount = activeUserCount;
                        }
                    }
                }));
        disposables.add(router.getLiveRoom().getSpeakQueueVM().getObservableOfSpeakResponse()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaControlModel -> {
                    // 发言申请未被同意时，重新加载用户
                    if (!mediaControlModel.isApplyAgreed()) {
                        // Reloads the online users after a speak request is not agreed.
                        router.getLiveRoom().getOnlineUserVM().loadMoreUser();
                    }
                }));
        disposables.add(router.getLiveRoom().getSpeakQueueVM().getObservableOfMediaPublish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaModel -> {
                    // Re-checks active-list growth, because a publish may be the first sign of a
                    // new active user.
                    int curActiveCount = router.getLiveRoom().getOnlineUserVM().getActiveUserList().size();
                    if (lastActiveUserCount < curActiveCount) {
                        listener.notifyActiveUserDataChange();
                    }
                    // Unlike the add and remove handlers, the baseline moves on every publish, so
                    // a later shrink is measured from this size.
                    lastActiveUserCount = curActiveCount;
                    // A media change by a non-teacher also refreshes per-user rows.
                    if (iMediaModel.getUser().getType() != LPConstants.LPUserType.Teacher) {
                        listener.notifyUserDataChange();
                    }

                }));
        disposables.add(router.getLiveRoom().getSpeakQueueVM().getObservableOfMediaControl()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaControlModel -> {
                    // Caches only messages about the current user; messages about other users are
                    // dropped here.
                    if (mediaControlModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())) {
                        iMediaControlModel = mediaControlModel;
                    }
                }));
        disposables.add(router.getPublishSubjectByKey(EventCode.AttachVideo)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
                    // Local video attach refreshes the rows only once a media-control message for
                    // this user has been cached.
                    if (iMediaControlModel != null && iMediaControlModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())) {
                        if (listener != null) {
                            listener.notifyUserDataChange();
                        }
                    }
                }));
        disposables.add(router.getPublishSubjectByKey(EventCode.AttachAudio)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
                    if (iMediaControlModel != null && iMediaControlModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())) {
                        if (listener != null) {
                            listener.notifyUserDataChange();
                        }
                    }
                }));
        // Starts the first user load after all handlers are attached, so its results reach the
        // online-list handler.
        router.getLiveRoom().getOnlineUserVM().loadMoreUser();
        // Sets the baseline from the current list, so the first add or remove event is compared
        // against the real size and not against 0.
        lastActiveUserCount = router.getLiveRoom().getOnlineUserVM().getActiveUserList().size();
    }

    public void unSubscribe() {
    }

    @Override
    public void destroy() {
        RxUtils.dispose(disposables);
    }

    public boolean isSelfVideoOn() {
        // True if the local recorder has video attached, or if the cached media-control message
        // for this user reports video on.
        return router.getLiveRoom().getRecorder().isVideoAttached() ||
                (iMediaControlModel != null && iMediaControlModel.getUser().getUserId()
                        .equals(router.getLiveRoom().getCurrentUser().getUserId()) &&
                        iMediaControlModel.isVideoOn());
    }

    public boolean isSelfAudioOn() {
        // Same rule as isSelfVideoOn, using the recorder's audio state and the cached message's
        // audio flag.
        return router.getLiveRoom().getRecorder().isAudioAttached() ||
                (iMediaControlModel != null && iMediaControlModel.getUser().getUserId()
                        .equals(router.getLiveRoom().getCurrentUser().getUserId()) &&
                        iMediaControlModel.isAudioOn());
    }

    public String getAssistantCustomLabelText() {
        // Falls back to the built-in assistant label when the room sets no custom label, or an
        // empty one.
        return TextUtils.isEmpty(router.getLiveRoom().getCustomizeAssistantLabel()) ? "助教" : router.getLiveRoom().getCustomizeAssistantLabel();
    }
}
