// Stand-in for the SDK's StudyRoomVM: study-room mode, hang-up, tutoring and quick questions, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;


import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.listener.OnCountDownListener;
import com.baijiayun.livecore.models.LPStudyReEnterInfo;
import com.baijiayun.livecore.models.LPStudyRoomQuestionModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorAnswerModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorModel;
import com.baijiayun.livecore.models.LPStudyUserStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class StudyRoomVM {
    private final LiveRoom liveRoom;
    private final BehaviorSubject<List<LPStudyUserStatus>> timeRank = BehaviorSubject.create();
    private final BehaviorSubject<List<LPStudyUserStatus>> activeUserStatus = BehaviorSubject.create();
    private final PublishSubject<LPStudyRoomTutorModel> tutorStart = PublishSubject.create();
    private final PublishSubject<LPStudyRoomTutorModel> tutorEnd = PublishSubject.create();
    private final PublishSubject<LPStudyRoomTutorModel> stuTutorApply = PublishSubject.create();
    private final PublishSubject<LPStudyRoomTutorModel> tutorApplyResponse = PublishSubject.create();
    private final PublishSubject<List<LPStudyRoomTutorModel>> tutorGroup = PublishSubject.create();
    private final PublishSubject<LPStudyRoomTutorAnswerModel> tutorAnswer = PublishSubject.create();
    private final PublishSubject<LPStudyReEnterInfo> reEnterInfo = PublishSubject.create();
    private final PublishSubject<LPConstants.StudyRoomMode> modeSwitch = PublishSubject.create();
    /** This user's questions, newest last. */
    private final List<LPStudyRoomQuestionModel> questions = new ArrayList<>();
    private final SecondsCountDown countDown = new SecondsCountDown();
    private int tutorSeq;

    public StudyRoomVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    public Observable<List<LPStudyUserStatus>> getObservableOfTimeRank() { return timeRank; }
    public Observable<List<LPStudyUserStatus>> getObservableOfActiveUserStatus() { return activeUserStatus; }
    public Observable<LPStudyRoomTutorModel> getObservableOfStudyRoomTutorStart() { return tutorStart; }
    public Observable<LPStudyRoomTutorModel> getObservableOfStudyRoomTutorEnd() { return tutorEnd; }
    public Observable<LPStudyRoomTutorModel> getObservableOfStuTutorApply() { return stuTutorApply; }
    public Observable<LPStudyRoomTutorModel> getObservableOfTutorApplyResponse() { return tutorApplyResponse; }
    public Observable<List<LPStudyRoomTutorModel>> getObservableOfStudyRoomTutorGroup() { return tutorGroup; }
    public Observable<LPStudyRoomTutorAnswerModel> getObservableOfTutorAnswer() { return tutorAnswer; }
    public Observable<LPStudyReEnterInfo> getObservableOfReEnterInfo() { return reEnterInfo; }

    public LPConstants.StudyRoomMode getStudyRoomMode() { return room().studyMode; }
    /** Rooms flagged "study" in rooms.txt are study rooms, with discussion and tutoring on. */
    public boolean isStudyRoom() { return room().studyRoom; }
    public com.baijiayun.livecore.models.LPStudyRoomNote getStudyRoomNote() { return room().studyRoomNote; }
    public boolean enableDiscussMode() { return room().studyRoom; }
    public boolean enableTutorMode() { return room().studyRoom; }
    public boolean enableSingleTutor() { return room().studyRoom; }
    public boolean enableTutorOutside() { return false; }
    public List<LPStudyRoomTutorModel> getStudyRoomCurrentTutorGroup() { return new ArrayList<>(room().tutors); }

    /** Every member is told the new mode. */
    public void switchStudyRoomMode(LPConstants.StudyRoomMode mode) {
        LPConstants.StudyRoomMode before = room().studyMode;
        room().studyMode = mode;
        for (LiveRoom m : room().members) m.getStudyRoomVM().modeSwitch.onNext(mode);
        // Tutoring runs in its own session: going into or out of it hands every member the code to re-enter with.
        if (mode != before && (mode == LPConstants.StudyRoomMode.Tutor || before == LPConstants.StudyRoomMode.Tutor)) {
            for (LiveRoom m : room().members) {
                LPStudyReEnterInfo info = new LPStudyReEnterInfo();
                info.code = com.baijiayun.livecore.LiveSDK.joinCodeOf(room().roomId, m.getCurrentUser().getNumber());
                if (info.code != null) m.getStudyRoomVM().reEnterInfo.onNext(info);
            }
        }
    }

    public Observable<LPConstants.StudyRoomMode> getObservableOfStudyRoomSwitch() { return modeSwitch; }

    private List<LPStudyUserStatus> statusList() {
        List<LPStudyUserStatus> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (IUserModel u : room().users()) {
            if (u.getType() != LPConstants.LPUserType.Student) continue;
            LPStudyUserStatus s = new LPStudyUserStatus();
            s.userName = u.getName();
            s.userNumber = u.getNumber();
            s.isHangUp = room().hangUp.contains(u.getNumber()) ? 1 : 0;
            s.isActive = room().active.contains(u.getUserId()) ? 1 : 0;
            for (LPStudyRoomTutorModel t : room().tutors) {
                if (u.getUserId().equals(t.from) || u.getUserId().equals(t.to)) s.isTutor = 1;
            }
            Long since = room().joinTime.get(u.getUserId());
            s.duration = since == null ? 0 : (now - since) / 1000;
            list.add(s);
        }
        return list;
    }

    /** The room's study times changed (someone came or left): every member gets the new list. */
    public void notifyTimeRank() {
        if (!room().studyRoom) return;
        for (LiveRoom m : room().members) {
            m.getStudyRoomVM().timeRank.onNext(statusList());
            m.getStudyRoomVM().activeUserStatus.onNext(statusList());
        }
    }

    public void requestHangUp(boolean hangUp, String userNumber) {
        if (hangUp) room().hangUp.add(userNumber); else room().hangUp.remove(userNumber);
        for (LiveRoom m : room().members) {
            m.getStudyRoomVM().activeUserStatus.onNext(statusList());
            m.getStudyRoomVM().timeRank.onNext(statusList());
        }
    }

    private LPStudyRoomTutorModel tutor(String from, String to, int state) {
        LPStudyRoomTutorModel t = new LPStudyRoomTutorModel();
        t.from = from;
        t.to = to;
        t.tutorState = state;
        return t;
    }

    private void respond(LPStudyRoomTutorModel t) {
        for (LiveRoom m : room().members) m.getStudyRoomVM().tutorApplyResponse.onNext(t);
    }

    /** This student asks the tutor userId (whose tile they tapped) for help and waits waitSeconds. */
    public void requestTutorApply(String userId, int waitSeconds, OnCountDownListener listener) {
        LiveRoom tutor = room().member(userId);
        if (tutor != null) tutor.getStudyRoomVM().stuTutorApply.onNext(tutor(liveRoom.getCurrentUser().getUserId(), userId, 1));
        stopCountDown();
        if (listener == null) return;
        countDown.start(waitSeconds, listener::onTimeCountDown, listener::onTimeOut);
    }

    private void stopCountDown() {
        countDown.stop();
    }

    public void cancelTutorApply(String userId) {
        stopCountDown();
        respond(tutor(userId, null, 0));
    }

    /** userId is the asking student; the answer comes from this user. */
    public void agreeTutorApply(String userId) {
        LiveRoom student = room().member(userId);
        if (student != null) student.getStudyRoomVM().stopCountDown();
        LPStudyRoomTutorModel t = tutor(liveRoom.getCurrentUser().getUserId(), userId, 1);
        t.tutorId = room().roomId + "_" + (++tutorSeq) + "_" + userId;
        respond(t);
        room().tutors.add(t);
        for (LiveRoom m : room().members) {
            m.getStudyRoomVM().tutorStart.onNext(t);
            m.getStudyRoomVM().tutorGroup.onNext(new ArrayList<>(room().tutors));
        }
    }

    public void disagreeTutorApply(String userId) {
        LiveRoom student = room().member(userId);
        if (student != null) student.getStudyRoomVM().stopCountDown();
        respond(tutor(liveRoom.getCurrentUser().getUserId(), userId, 0));
    }

    public void requestTutorEnd(String tutorId) {
        LPStudyRoomTutorModel ended = null;
        for (LPStudyRoomTutorModel t : room().tutors) {
            if (t.tutorId.equals(tutorId)) ended = t;
        }
        if (ended == null) return;
        room().tutors.remove(ended);
        for (LiveRoom m : room().members) m.getStudyRoomVM().tutorEnd.onNext(ended);
    }

    public Observable<List<LPStudyRoomQuestionModel>> getObservableOfQuestionAndAnswerList() {
        return Observable.just(new ArrayList<>(questions));
    }

    /** The newest question still without an answer, or one with id "-1". */
    public Observable<LPStudyRoomQuestionModel> getObservableOfQuestionNotAnswer() {
        for (int i = questions.size() - 1; i >= 0; i--) {
            if (questions.get(i).answerContent == null) return Observable.just(questions.get(i));
        }
        return Observable.just(new LPStudyRoomQuestionModel());
    }

    /** Refused (false) while an earlier question waits for its answer. */
    public Observable<Boolean> getObservableOfSubmitQuestion(List<String> remotePicUrls, String content, List<String> localPicPaths) {
        for (LPStudyRoomQuestionModel q : questions) {
            if (q.answerContent == null) return Observable.just(false);
        }
        LPStudyRoomQuestionModel q = new LPStudyRoomQuestionModel();
        q.id = liveRoom.getCurrentUser().getUserId() + "_" + questions.size();
        q.questionContent = content;
        q.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        q.questionPic = remotePicUrls == null ? new ArrayList<>() : new ArrayList<>(remotePicUrls);
        questions.add(q);
        return Observable.just(true);
    }

    /** The server hands this user a tutor's answer to the newest open question, or (enterCode set) calls them to re-enter with enterCode. */
    public void answerQuestion(String tutorName, String content, String enterCode) {
        LPStudyRoomTutorAnswerModel answer = new LPStudyRoomTutorAnswerModel();
        answer.answerType = enterCode == null ? 1 : 2;
        answer.studentCode = enterCode;
        for (int i = questions.size() - 1; i >= 0 && enterCode == null; i--) {
            if (questions.get(i).answerContent == null) {
                questions.get(i).answerAssistantName = tutorName;
                questions.get(i).answerContent = content;
                break;
            }
        }
        tutorAnswer.onNext(answer);
    }

    public Observable<Boolean> getObservableOfRecallQuestion() {
        for (int i = questions.size() - 1; i >= 0; i--) {
            if (questions.get(i).answerContent == null) {
                questions.remove(i);
                return Observable.just(true);
            }
        }
        return Observable.just(false);
    }
}
