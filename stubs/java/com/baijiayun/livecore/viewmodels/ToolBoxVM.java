// Stand-in for the SDK's ToolBoxVM: timer, small blackboards, random select, turntable, quiz, group awards, bonus points and the shared web page, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPJsonModel;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.LPAnswerRacerEndModel;
import com.baijiayun.livecore.models.LPAwardUserInfo;
import com.baijiayun.livecore.models.LPDataUserModel;
import com.baijiayun.livecore.models.LPGroupAwardModel;
import com.baijiayun.livecore.models.LPRandomSelectValueModel;
import com.baijiayun.livecore.models.LPSnippetPublishModel;
import com.baijiayun.livecore.models.LPSnippetPullReqModel;
import com.baijiayun.livecore.models.LPSnippetPullResModel;
import com.baijiayun.livecore.models.LPSnippetSubmitModel;
import com.baijiayun.livecore.models.LPTimerModel;
import com.baijiayun.livecore.models.WebPageInfoModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ToolBoxVM {
    private final LiveRoom liveRoom;
    private final PublishSubject<WebPageInfoModel> webPageInfo = PublishSubject.create();
    private final PublishSubject<LPGroupAwardModel> groupAward = PublishSubject.create();
    private final PublishSubject<LPAnswerRacerEndModel> answerRacerEnd = PublishSubject.create();
    private final PublishSubject<LPTimerModel> timerStart = PublishSubject.create();
    private final PublishSubject<LPDataUserModel> timerRevoke = PublishSubject.create();
    private final PublishSubject<LPSnippetPublishModel> snippetPublish = PublishSubject.create();
    private final PublishSubject<LPSnippetSubmitModel> snippetSubmit = PublishSubject.create();
    private final PublishSubject<LPSnippetSubmitModel> snippetParticipate = PublishSubject.create();
    private final PublishSubject<LPSnippetPullResModel> snippetPullRes = PublishSubject.create();
    private final PublishSubject<LPRandomSelectValueModel> randomSelect = PublishSubject.create();
    private final PublishSubject<String> turntableStart = PublishSubject.create();
    private final PublishSubject<Boolean> turntableClose = PublishSubject.create();
    private final PublishSubject<LPJsonModel> quizStart = PublishSubject.create();
    private final PublishSubject<LPJsonModel> quizEnd = PublishSubject.create();
    private final PublishSubject<Integer> bonusPointsAdd = PublishSubject.create();
    private static final Random RANDOM = new Random();

    public ToolBoxVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    public Observable<WebPageInfoModel> getObservableOfWebPageInfo() { return webPageInfo; }
    public Observable<LPGroupAwardModel> getObservableOfGroupAward() { return groupAward; }
    public Observable<LPAnswerRacerEndModel> getObservableOfAnswerRacerEnd() { return answerRacerEnd; }
    public Observable<LPTimerModel> getObservableOfTimerStart() { return timerStart; }
    public Observable<LPDataUserModel> getObservableOfTimerRevoke() { return timerRevoke; }
    public Observable<LPSnippetPublishModel> getObservableOfSnippetPublish() { return snippetPublish; }
    public Observable<LPSnippetSubmitModel> getObservableOfSnippetSubmit() { return snippetSubmit; }
    public Observable<LPSnippetSubmitModel> getObservableOfSnippetParticipate() { return snippetParticipate; }
    public Observable<LPSnippetPullResModel> getObservableOfSnippetPullRes() { return snippetPullRes; }
    public Observable<LPRandomSelectValueModel> getObservableOfRandomSelect() { return randomSelect; }
    public Observable<String> getObservableOfTurntableStart() { return turntableStart; }
    public Observable<Boolean> getObservableOfTurntableClose() { return turntableClose; }
    public Observable<LPJsonModel> getObservableOfQuizStart() { return quizStart; }
    public Observable<LPJsonModel> getObservableOfQuizEnd() { return quizEnd; }

    /** The page the room shares now (null when none was ever opened). */
    public WebPageInfoModel getWebPageInfo() { return room().webPage; }

    /** Opens (url set) or closes (url null) the shared web page for everyone. */
    public void requestWebPage(String url) {
        WebPageInfoModel info = new WebPageInfoModel();
        info.id = liveRoom.getCurrentUser().getNumber();
        info.url = url;
        info.openStatus = url != null;
        room().webPage = info;
        for (LiveRoom m : room().members) m.getToolBoxVM().webPageInfo.onNext(info);
    }

    /** The server picks one student of the room; with no student, nobody hears anything and false comes back. */
    public boolean requestRandomSelect() {
        List<IUserModel> students = new ArrayList<>();
        for (IUserModel u : room().users()) {
            if (u.getType() == LPConstants.LPUserType.Student) students.add(u);
        }
        if (students.isEmpty()) return false;
        LPRandomSelectValueModel model = new LPRandomSelectValueModel();
        model.nameList = new String[students.size()];
        for (int i = 0; i < students.size(); i++) model.nameList[i] = students.get(i).getName();
        model.selectUser = (LPUserModel) students.get(RANDOM.nextInt(students.size()));
        for (LiveRoom m : room().members) m.getToolBoxVM().randomSelect.onNext(model);
        return true;
    }

    public void requestTurntableStart(String result) {
        for (LiveRoom m : room().members) if (m != liveRoom) m.getToolBoxVM().turntableStart.onNext(result);
    }

    public void requestTurntableClose() {
        for (LiveRoom m : room().members) if (m != liveRoom) m.getToolBoxVM().turntableClose.onNext(true);
    }

    /** A quiz signal (JSON with message_type): quiz_start / quiz_end go to every member, an answer is kept per user. */
    public void sendQuizRequest(String json) {
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        String type = data.has("message_type") ? data.get("message_type").getAsString() : "";
        if ("quiz_start".equals(type) || "quiz_end".equals(type)) {
            for (LiveRoom m : room().members) {
                LPJsonModel model = new LPJsonModel(data.deepCopy());
                (type.equals("quiz_start") ? m.getToolBoxVM().quizStart : m.getToolBoxVM().quizEnd).onNext(model);
            }
        } else {
            requestQuizSubmit(json);
        }
    }

    public void requestQuizSubmit(String answerJson) {
        room().quizAnswers.put(liveRoom.getCurrentUser().getUserId(), answerJson);
    }
    public Map<Integer, Integer> getAwardGroupMap() { return new HashMap<>(room().groupAwards); }

    /** Hands this member a group award the room made (see LocalRoom.awardGroup). */
    public void notifyGroupAward(LPGroupAwardModel model) {
        groupAward.onNext(model);
    }
    public boolean enableUseBonusPoints() { return room().bonusPointsEnabled; }

    /** Points this member just received. */
    public Observable<Integer> getObservableOfBonusPointsAdd() { return bonusPointsAdd; }

    /** The server's side of an award in a room that uses bonus points: the user gains them and is told. */
    public void requestBonusPointsAdd(String userNumber, int amount) {
        if (!enableUseBonusPoints()) return;
        room().bonusPoints.put(userNumber, getBonusPoints(userNumber) + amount);
        for (LiveRoom m : room().members) {
            if (userNumber.equals(m.getCurrentUser().getNumber())) m.getToolBoxVM().bonusPointsAdd.onNext(amount);
        }
    }

    public int getBonusPoints(String userNumber) { return room().bonusPoints.getOrDefault(userNumber, 0); }

    /** Name (from the award record) -> points, most points first. */
    public Map<String, Integer> getBonusPointsRank() {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(room().bonusPoints.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        Map<String, Integer> rank = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : entries) {
            LPAwardUserInfo info = room().awards.get(e.getKey());
            rank.put(info == null || info.name == null ? e.getKey() : info.name, e.getValue());
        }
        return rank;
    }

    public void requestTimerStart(LPTimerModel model) {
        model.userId = liveRoom.getCurrentUser().getUserId();
        room().timer = model;
        for (LiveRoom m : room().members) m.getToolBoxVM().timerStart.onNext(model);
    }

    public void requestTimerRevoke() {
        room().timer = null;
        LPDataUserModel model = new LPDataUserModel();
        model.userId = liveRoom.getCurrentUser().getUserId();
        for (LiveRoom m : room().members) m.getToolBoxVM().timerRevoke.onNext(model);
    }

    public void requestComponentDestroy(LPConstants.ComponentType type) {
        if (type == LPConstants.ComponentType.Timer) room().timer = null;
    }

    /** operate 1/2 hands the board to its students (each joins it), 0 takes it back, 3 closes it. */
    public void requestSnippetPublish(LPSnippetPublishModel model) {
        if (model.from == null) model.from = (LPUserModel) liveRoom.getCurrentUser();
        String id = model.id;
        if (model.operate == 3) {
            room().snippets.remove(id);
            room().snippetStart.remove(id);
            room().snippetJoined.remove(id);
            room().snippetSubmitted.remove(id);
        } else {
            room().snippets.put(id, model);
        }
        List<IUserModel> joined = new ArrayList<>();
        if (model.operate == 1 || model.operate == 2) {
            room().snippetStart.put(id, System.currentTimeMillis() / 1000);
            room().snippetSubmitted.put(id, new ArrayList<>());
            for (IUserModel u : room().users()) {
                if (u.getType() == LPConstants.LPUserType.Student && isTarget(model, u)) joined.add(u);
            }
            room().snippetJoined.put(id, joined);
        }
        for (LiveRoom m : room().members) m.getToolBoxVM().snippetPublish.onNext(model);
        for (IUserModel u : joined) {
            LPSnippetSubmitModel participate = new LPSnippetSubmitModel();
            participate.id = id;
            participate.from = (LPUserModel) u;
            for (LiveRoom m : room().members) m.getToolBoxVM().snippetParticipate.onNext(participate);
        }
    }

    private static boolean isTarget(LPSnippetPublishModel model, IUserModel user) {
        if (model.toAll || model.toUserList == null) return true;
        for (LPSnippetPublishModel.User u : model.toUserList) {
            if (user.getUserId().equals(u.userId) || user.getNumber().equals(u.number)) return true;
        }
        return false;
    }

    public void requestSnippetSubmit(LPSnippetSubmitModel model) {
        if (model.from == null) model.from = (LPUserModel) liveRoom.getCurrentUser();
        List<IUserModel> submitted = room().snippetSubmitted.get(model.id);
        if (submitted != null && !submitted.contains(model.from)) submitted.add(model.from);
        for (LiveRoom m : room().members) m.getToolBoxVM().snippetSubmit.onNext(model);
    }

    /** All participants come in one page. */
    public void requestSnippetPullReq(LPSnippetPullReqModel req) {
        LPSnippetPublishModel snippet = room().snippets.get(req.id);
        LPSnippetPullResModel res = new LPSnippetPullResModel();
        res.id = req.id;
        res.hasMore = false;
        res.isActive = snippet != null;
        res.isTeacherInPublishStatus = snippet != null && (snippet.operate == 1 || snippet.operate == 2);
        res.duration = snippet == null ? 0 : snippet.duration;
        Long start = room().snippetStart.get(req.id);
        res.timeStart = start == null ? 0 : start;
        List<IUserModel> joined = room().snippetJoined.get(req.id);
        List<IUserModel> submitted = room().snippetSubmitted.get(req.id);
        res.userParticipatedList = joined == null ? new ArrayList<>() : new ArrayList<>(joined);
        res.userSubmittedList = submitted == null ? new ArrayList<>() : new ArrayList<>(submitted);
        snippetPullRes.onNext(res);
    }
}
