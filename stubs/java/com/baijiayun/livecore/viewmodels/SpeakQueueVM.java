// Stand-in for the SDK's SpeakQueueVM: raised hands, stage media and remote audio/video control, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;


import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.listener.OnSpeakApplyCountDownListener;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.imodels.IMediaControlModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomMediaControlModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class SpeakQueueVM {
    /** Seconds a raised hand waits for an answer. */
    public static final int SPEAK_APPLY_SECONDS = 30;
    private final LiveRoom liveRoom;
    private final PublishSubject<List<IMediaModel>> activeUsers = PublishSubject.create();
    private final PublishSubject<IMediaModel> mediaPublish = PublishSubject.create();
    private final PublishSubject<IMediaModel> speakApply = PublishSubject.create();
    private final PublishSubject<IMediaModel> speakApplyDeny = PublishSubject.create();
    private final PublishSubject<IMediaControlModel> speakResponse = PublishSubject.create();
    private final PublishSubject<IMediaControlModel> mediaControl = PublishSubject.create();
    private final PublishSubject<Boolean> drawingAuth = PublishSubject.create();
    private final SecondsCountDown countDown = new SecondsCountDown();

    public SpeakQueueVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    private static boolean isAdmin(IUserModel user) {
        return user.getType() == LPConstants.LPUserType.Teacher || user.getType() == LPConstants.LPUserType.Assistant;
    }

    public Observable<List<IMediaModel>> getObservableOfActiveUsers() { return activeUsers; }
    public Observable<IMediaModel> getObservableOfMediaPublish() { return mediaPublish; }
    public Observable<IMediaModel> getObservableOfSpeakApply() { return speakApply; }
    public Observable<IMediaModel> getObservableOfSpeakApplyDeny() { return speakApplyDeny; }
    public Observable<IMediaControlModel> getObservableOfSpeakResponse() { return speakResponse; }
    public Observable<IMediaControlModel> getObservableOfMediaControl() { return mediaControl; }
    public PublishSubject<Boolean> getPublishSubjectOfDrawingAuth() { return drawingAuth; }

    public Set<String> getStudentsDrawingAuthSet() { return new HashSet<>(room().drawAuth); }
    public List<IUserModel> getApplyList() { return new ArrayList<>(room().applies); }
    public Set<String> getHorizontalMirrorModeSet() { return new HashSet<>(room().hMirror); }
    public Set<String> getVerticalMirrorModeSet() { return new HashSet<>(room().vMirror); }

    public List<IMediaModel> getActiveUserList() {
        List<IMediaModel> list = new ArrayList<>();
        for (String id : room().active) {
            if (room().user(id) != null) list.add(room().mediaModel(id));
        }
        return list;
    }

    /** The students on stage or publishing (teachers and assistants speak without queueing). */
    public List<IMediaModel> getSpeakQueueList() {
        List<IMediaModel> list = getActiveUserList();
        for (String id : room().media.keySet()) {
            boolean[] m = room().media.get(id);
            if (!room().active.contains(id) && (m[0] || m[1]) && room().user(id) != null) list.add(room().mediaModel(id));
        }
        list.removeIf(media -> media.getUser().getType() != LPConstants.LPUserType.Student);
        return list;
    }

    /** No phone is paired as a second camera here. */
    public boolean enableAttachPhoneCamera() { return false; }
    public boolean isReplacedUser() { return false; }
    public boolean hasAsCameraUser() { return false; }
    public IUserModel getReplacedUser() { return null; }

    public void requestActiveUsers() {
        activeUsers.onNext(getActiveUserList());
    }

    /** Called by the recorder when this user's published audio/video changes: the others are told. */
    public void publishMedia(boolean videoOn, boolean audioOn) {
        String me = liveRoom.getCurrentUser().getUserId();
        room().media.put(me, new boolean[]{videoOn, audioOn});
        for (LiveRoom m : room().members) {
            if (m != liveRoom) m.getSpeakQueueVM().mediaPublish.onNext(room().mediaModel(me));
        }
    }

    /** Called by LiveRoom.quitRoom(). */
    public void onQuit() {
        stopCountDown();
        IUserModel me = liveRoom.getCurrentUser();
        if (room().applies.remove(me)) respond(me, false, false, false);
        boolean[] media = room().media.remove(me.getUserId());
        if (media != null && (media[0] || media[1])) {
            for (LiveRoom m : room().members) {
                if (m == liveRoom) continue;
                LPMediaModel off = room().mediaModel(me.getUserId());
                off.keepAlive = false;
                m.getSpeakQueueVM().mediaPublish.onNext(off);
            }
        }
    }

    /** Raises this user's hand; the admins see it. Unanswered hands time out after SPEAK_APPLY_SECONDS. */
    public void requestSpeakApply(OnSpeakApplyCountDownListener listener) {
        IUserModel me = liveRoom.getCurrentUser();
        LPMediaModel model = new LPMediaModel();
        model.user = (com.baijiayun.livebase.models.LPUserModel) me;
        model.isHandUp = true;
        model.mediaId = me.getUserId();
        if (room().forbidRaiseHand) {
            speakApplyDeny.onNext(model);
            return;
        }
        if (!room().applies.contains(me)) room().applies.add(me);
        for (LiveRoom m : room().members) {
            if (isAdmin(m.getCurrentUser())) m.getSpeakQueueVM().speakApply.onNext(model);
        }
        stopCountDown();
        if (listener == null) return;
        countDown.start(SPEAK_APPLY_SECONDS, listener::onTimeCountDown, listener::onTimeOut);
    }

    private void stopCountDown() {
        countDown.stop();
    }

    public void cancelSpeakApply() {
        stopCountDown();
        IUserModel me = liveRoom.getCurrentUser();
        if (room().applies.remove(me)) respond(me, false, false, false);
    }

    public void agreeSpeakApply(String userId) {
        IUserModel user = room().user(userId);
        if (user == null) return;
        room().applies.remove(user);
        respond(user, true, true, true);
        liveRoom.getOnlineUserVM().requestAddActiveUser(user);
    }

    public void disagreeSpeakApply(String userId) {
        IUserModel user = room().user(userId);
        if (user == null) return;
        room().applies.remove(user);
        respond(user, false, false, false);
    }

    private static IMediaControlModel control(IUserModel user, String sender, boolean agreed, boolean videoOn, boolean audioOn) {
        LPResRoomMediaControlModel model = new LPResRoomMediaControlModel();
        model.user = user;
        model.senderUserId = sender;
        model.applyAgreed = agreed;
        model.videoOn = videoOn;
        model.audioOn = audioOn;
        return model;
    }

    private void respond(IUserModel user, boolean agreed, boolean videoOn, boolean audioOn) {
        LiveRoom target = room().member(user.getUserId());
        if (target != null) target.getSpeakQueueVM().stopCountDown();
        for (LiveRoom m : room().members) {
            m.getSpeakQueueVM().speakResponse.onNext(control(user, liveRoom.getCurrentUser().getUserId(), agreed, videoOn, audioOn));
        }
    }

    /** Switches a remote user's camera and microphone; only that user is told. */
    public void controlRemoteUser(String userId, boolean videoOn, boolean audioOn) {
        LiveRoom target = room().member(userId);
        if (target == null) return;
        target.getSpeakQueueVM().mediaControl.onNext(control(target.getCurrentUser(), liveRoom.getCurrentUser().getUserId(), true, videoOn, audioOn));
    }

    public void closeOtherSpeak(String userId) {
        LiveRoom target = room().member(userId);
        if (target == null) return;
        room().applies.remove(target.getCurrentUser());
        target.getSpeakQueueVM().mediaControl.onNext(control(target.getCurrentUser(), liveRoom.getCurrentUser().getUserId(), false, false, false));
    }

    /** Only teachers and assistants may change it, for a user in the room. */
    public LPError requestStudentDrawingAuthChange(boolean grant, String userNumber) {
        if (!isAdmin(liveRoom.getCurrentUser())) return new LPError(LPError.CODE_ERROR_PERMISSION_DENY, "no permission");
        if (room().userByNumber(userNumber) == null) return new LPError(LPError.CODE_ERROR_USER_NOT_FOUND, "user not in room");
        if (grant) room().drawAuth.add(userNumber); else room().drawAuth.remove(userNumber);
        for (LiveRoom m : room().members) m.getSpeakQueueVM().drawingAuth.onNext(grant);
        return null;
    }
}
