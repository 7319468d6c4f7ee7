// Stand-in for the SDK's ToolBoxVM: timer, small blackboards, group awards and the shared web page, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.LPAnswerRacerEndModel;
import com.baijiayun.livecore.models.LPDataUserModel;
import com.baijiayun.livecore.models.LPGroupAwardModel;
import com.baijiayun.livecore.models.LPSnippetPublishModel;
import com.baijiayun.livecore.models.LPSnippetPullReqModel;
import com.baijiayun.livecore.models.LPSnippetPullResModel;
import com.baijiayun.livecore.models.LPSnippetSubmitModel;
import com.baijiayun.livecore.models.LPTimerModel;
import com.baijiayun.livecore.models.WebPageInfoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** No web page is shared in these rooms. */
    public WebPageInfoModel getWebPageInfo() { return null; }
    public Map<Integer, Integer> getAwardGroupMap() { return new HashMap<>(room().groupAwards); }
    public boolean enableUseBonusPoints() { return false; }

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
            room().snippetStart.put(id, System.currentTimeMillis());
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
