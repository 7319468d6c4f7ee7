// Stand-in for the SDK's LiveRoom: one user's connection to a LocalRoom; state is the room's, streams are this user's.
package com.baijiayun.livecore.context;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.GroupItem;
import com.baijiayun.livebase.models.LPExpressionModel;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.AwardModel;
import com.baijiayun.livecore.models.DisableOtherStudentVideoModel;
import com.baijiayun.livecore.models.H5PlayModeChangeModel;
import com.baijiayun.livecore.models.LPCloudRecordModel;
import com.baijiayun.livecore.models.LPAwardUserInfo;
import com.baijiayun.livecore.models.LPDivideGroupModel;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPStudyReportModel;
import com.baijiayun.livecore.models.PartnerConfig;
import com.baijiayun.livecore.models.RoomInfo;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.livecore.models.studyreport.LPStudyReportInfo;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;
import com.baijiayun.livecore.viewmodels.ChatVM;
import com.baijiayun.livecore.viewmodels.DocListVM;
import com.baijiayun.livecore.viewmodels.MediaVM;
import com.baijiayun.livecore.viewmodels.OnlineUserVM;
import com.baijiayun.livecore.viewmodels.SpeakQueueVM;
import com.baijiayun.livecore.viewmodels.StudyRoomVM;
import com.baijiayun.livecore.viewmodels.ToolBoxVM;
import com.baijiayun.livecore.viewmodels.ZXYBVM;
import com.baijiayun.livecore.viewmodels.impl.ShapeVM;
import com.baijiayun.livecore.wrapper.LPPlayer;
import com.baijiayun.livecore.wrapper.LPRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class LiveRoom {
    private final LocalRoom room;
    private final LPUserModel user;
    private final OnlineUserVM onlineUserVM;
    private final SpeakQueueVM speakQueueVM;
    private final StudyRoomVM studyRoomVM;
    private final ChatVM chatVM;
    private final DocListVM docListVM;
    private final ToolBoxVM toolBoxVM;
    private final MediaVM mediaVM;
    private final ZXYBVM zxybVM = new ZXYBVM();
    private final LPRecorder recorder;
    private final LPPlayer player;
    private final PublishSubject<Integer> classStart = PublishSubject.create();
    private final PublishSubject<Integer> classEnd = PublishSubject.create();
    private final BehaviorSubject<Long> realStartTime = BehaviorSubject.create();
    private final PublishSubject<Boolean> forbidRaiseHand = PublishSubject.create();
    private final PublishSubject<AwardModel> award = PublishSubject.create();
    private final PublishSubject<DisableOtherStudentVideoModel> disableOtherStudentVideo = PublishSubject.create();
    private final PublishSubject<LPConstants.RoomLayoutMode> roomLayoutSwitch = PublishSubject.create();
    private final PublishSubject<H5PlayModeChangeModel> h5PlayModeChange = PublishSubject.create();
    private final PublishSubject<LPCloudRecordModel.LPRecordValueModel> cloudRecord = PublishSubject.create();
    private final PublishSubject<Boolean> muteAllMic = PublishSubject.create();
    private boolean joined;
    private final String token = java.util.UUID.randomUUID().toString();

    public LiveRoom(LocalRoom room, LPUserModel user) {
        this.room = room;
        this.user = user;
        onlineUserVM = new OnlineUserVM(this);
        speakQueueVM = new SpeakQueueVM(this);
        studyRoomVM = new StudyRoomVM(this);
        chatVM = new ChatVM(this);
        docListVM = new DocListVM(this);
        toolBoxVM = new ToolBoxVM(this);
        mediaVM = new MediaVM(this);
        recorder = new LPRecorder(this);
        player = new LPPlayer(this);
    }

    public LocalRoom getLocalRoom() {
        return room;
    }

    /** The user's token for the room's web pages (one per entry). */
    public String getRoomToken() {
        return token;
    }

    /** Enters the shared room: the others see the user come in. */
    public void join() {
        if (joined) return;
        joined = true;
        room.members.add(this);
        room.joinTime.put(user.getUserId(), System.currentTimeMillis());
        if (room.classStarted) realStartTime.onNext(room.realStartTime);
        onlineUserVM.onJoin();
        studyRoomVM.notifyTimeRank();
    }

    public void quitRoom() {
        if (!joined) return;
        joined = false;
        recorder.release();
        speakQueueVM.onQuit();
        onlineUserVM.onQuit();
        room.members.remove(this);
        studyRoomVM.notifyTimeRank();
        for (ShapeVM shapeVM : room.shapeVMs) {
            if (shapeVM.getLiveRoom() == this) room.shapeVMs.remove(shapeVM);
        }
    }

    public boolean isJoined() {
        return joined;
    }

    void onClassStart(long startTime) {
        realStartTime.onNext(startTime);
        classStart.onNext(0);
    }

    void onClassEnd() {
        classEnd.onNext(0);
    }

    void onCloudRecord() {
        cloudRecord.onNext(getCloudRecordStatus());
    }

    public OnlineUserVM getOnlineUserVM() { return onlineUserVM; }
    public SpeakQueueVM getSpeakQueueVM() { return speakQueueVM; }
    public StudyRoomVM getStudyRoomVM() { return studyRoomVM; }
    public ChatVM getChatVM() { return chatVM; }
    public DocListVM getDocListVM() { return docListVM; }
    public ToolBoxVM getToolBoxVM() { return toolBoxVM; }
    public MediaVM getMediaVM() { return mediaVM; }
    public ZXYBVM getZXYBVM() { return zxybVM; }
    public LPRecorder getRecorder() { return recorder; }
    public LPPlayer getPlayer() { return player; }

    public ShapeVM newShapeVM(ShapeDispatcher dispatcher) {
        ShapeVM shapeVM = new ShapeVM(this, dispatcher);
        room.shapeVMs.add(shapeVM);
        return shapeVM;
    }

    public IUserModel getCurrentUser() { return user; }

    public IUserModel getTeacherUser() {
        for (IUserModel u : room.users()) {
            if (u.getType() == LPConstants.LPUserType.Teacher) return u;
        }
        return null;
    }

    /** The presenter is the teacher while one is in the room. */
    public IUserModel getPresenterUser() {
        return getTeacherUser();
    }

    public boolean isTeacherOrAssistant() {
        return user.getType() == LPConstants.LPUserType.Teacher || user.getType() == LPConstants.LPUserType.Assistant;
    }

    /** An assistant put in charge of a group. */
    public boolean isGroupTeacherOrAssistant() {
        return user.getType() == LPConstants.LPUserType.Assistant && user.getGroup() != 0;
    }

    public boolean isClassStarted() { return room.classStarted; }
    public boolean getForbidRaiseHandStatus() { return room.forbidRaiseHand; }
    public boolean isDefaultWhiteBoard() { return true; }
    public boolean enableFixChatPanel1v1() { return false; }
    public boolean autoOnStage() { return true; }
    public LPConstants.SmallClassTemplateType getSmallClassTemplateType() { return room.template; }
    public LPConstants.RoomLayoutMode getCurrentRoomLayout() { return room.layout; }
    public int getMaxActiveUsers() { return room.maxActive(); }
    public int getMaxBackUpUsers() { return 0; }
    public PartnerConfig getPartnerConfig() { return room.partnerConfig; }

    public RoomInfo getRoomInfo() {
        RoomInfo info = new RoomInfo();
        info.roomId = room.roomId;
        info.title = room.title;
        info.startTimets = room.createTime;
        return info;
    }

    public String getWhiteboardBackgroundUrl() { return ""; }
    public String getCustomizeTeacherLabel() { return ""; }
    public String getCustomizeAssistantLabel() { return ""; }
    public List<LPExpressionModel> getExpressions() { return new ArrayList<>(room.expressions); }

    /** The room awards one kind, "like". */
    public LPAwardConfig[] getAwardConfigs() {
        LPAwardConfig like = new LPAwardConfig();
        like.isEnable = 1;
        like.key = "like";
        return new LPAwardConfig[]{like};
    }

    public Map<String, String> getAuthPaintColor() {
        return room.paintColors == null ? null : new HashMap<>(room.paintColors);
    }

    public DisableOtherStudentVideoModel getDisableOtherStudentVideoData() {
        return new DisableOtherStudentVideoModel(false, true);
    }

    public Observable<Integer> getObservableOfClassStart() { return classStart; }
    public Observable<Integer> getObservableOfClassEnd() { return classEnd; }
    public Observable<Long> getObservableOfRealStartTime() { return realStartTime; }
    public Observable<Boolean> getObservableOfForbidRaiseHand() { return forbidRaiseHand; }
    public Observable<AwardModel> getObservableOfAward() { return award; }
    public Observable<DisableOtherStudentVideoModel> getObservableOfDisableOtherStudentVideo() { return disableOtherStudentVideo; }
    public Observable<LPConstants.RoomLayoutMode> getObservableOfRoomLayoutSwitch() { return roomLayoutSwitch; }
    public Observable<H5PlayModeChangeModel> getObservableOfH5PlayModeChange() { return h5PlayModeChange; }
    public Observable<LPCloudRecordModel.LPRecordValueModel> getObservableOfCloudRecordStatus() { return cloudRecord; }
    public Observable<Boolean> getObservableOfMuteAllMic() { return muteAllMic; }

    public LPCloudRecordModel.LPRecordValueModel getCloudRecordStatus() {
        LPCloudRecordModel.LPRecordValueModel model = new LPCloudRecordModel.LPRecordValueModel();
        model.status = room.recordStatus;
        model.operator = room.recordOperator;
        return model;
    }

    /** Whether an earlier recording of this room can be continued. */
    public boolean hasCloudRecord() { return room.hasRecord; }

    /** status 1 starts (newRecord drops the earlier recording), 2 pauses, 0 stops; teachers and assistants only, starting only in class. */
    public void requestCloudRecord(int status, boolean newRecord) {
        if (!isTeacherOrAssistant() || (status == 1 && !room.classStarted)) return;
        if (newRecord) room.hasRecord = false;
        room.setRecord(status, user.getType());
    }

    public void requestRoomLayoutSwitch(LPConstants.RoomLayoutMode mode) {
        if (!isTeacherOrAssistant() || room.layout == mode) return;
        room.layout = mode;
        for (LiveRoom m : room.members) m.roomLayoutSwitch.onNext(mode);
    }

    /** The room closes every student's microphone on mute; on unmute they may open it again. */
    public void requestMuteAllMic(boolean mute) {
        if (!isTeacherOrAssistant()) return;
        room.muteAllMic = mute;
        for (LiveRoom m : room.members) {
            if (mute && m.getCurrentUser().getType() == LPConstants.LPUserType.Student) m.getRecorder().detachAudio();
            m.muteAllMic.onNext(mute);
        }
    }

    public void requestAward(String userNumber, String awardKey, HashMap<String, LPAwardUserInfo> record) {
        room.awards.putAll(record);
        for (LiveRoom m : room.members) {
            AwardModel model = new AwardModel();
            model.value.recordAward = new HashMap<>(room.awards);
            model.value.to = userNumber;
            model.value.awardType = awardKey;
            m.award.onNext(model);
        }
        getToolBoxVM().requestBonusPointsAdd(userNumber, 1);
    }

    public void requestForbidRaiseHand(boolean forbid) {
        room.forbidRaiseHand = forbid;
        for (LiveRoom m : room.members) m.forbidRaiseHand.onNext(forbid);
    }

    /** Group ids are the map keys + 1; 0 is "no group". An empty map dissolves all groups. */
    public void requestDivideGroup(LPDivideGroupModel model) {
        room.groups.clear();
        for (IUserModel u : room.users()) {
            ((LPUserModel) u).groupId = 0;
            ((LPUserModel) u).groupItem = null;
        }
        if (model.groups != null) {
            for (Map.Entry<String, LPDivideGroupModel.GroupInfo> e : model.groups.entrySet()) {
                int id = Integer.parseInt(e.getKey()) + 1;
                LPGroupItem item = new LPGroupItem(id);
                item.groupItemModel = new GroupItem(id);
                item.groupItemModel.name = e.getValue().name;
                item.groupItemModel.color = e.getValue().color;
                item.userModelList = new ArrayList<>();
                if (e.getValue().members != null) {
                    for (String userId : e.getValue().members) {
                        LPUserModel u = room.user(userId);
                        if (u == null) continue;
                        u.groupId = id;
                        u.groupItem = item.groupItemModel;
                        item.userModelList.add(u);
                    }
                }
                item.count = item.userModelList.size();
                room.groups.add(item);
            }
        }
        room.groups.sort((a, b) -> a.id - b.id);
        room.mediaGroup = !room.groups.isEmpty();
        for (LiveRoom m : room.members) m.onlineUserVM.notifyGroups();
    }

    public void requestMirrorMode(String userNumber, String userId, boolean horizontal, boolean vertical) {
        if (horizontal) room.hMirror.add(userNumber); else room.hMirror.remove(userNumber);
        if (vertical) room.vMirror.add(userNumber); else room.vMirror.remove(userNumber);
    }

    public void requestAuthPaintColor(Map<String, String> colors) {
        room.paintColors = colors == null ? null : new HashMap<>(colors);
    }

    /** Study reports are made by the room from who took part; a task is done as soon as it is asked. */
    public Observable<String> requestStudyReport() {
        String taskNo = "task_" + room.roomId + "_" + room.createTime + "_" + room.reportTasks.size();
        room.reportTasks.add(taskNo);
        return Observable.just(taskNo);
    }

    /** 3 = done, 4 = failed (no student to report on), -1 = no such task. */
    public Observable<Integer> getTaskStateSegment(String taskNo) {
        if (!room.reportTasks.contains(taskNo)) return Observable.just(-1);
        for (IUserModel u : room.users()) {
            if (u.getType() == LPConstants.LPUserType.Student) return Observable.just(3);
        }
        return Observable.just(4);
    }

    public Observable<List<LPStudyReportModel>> getStudyReportList() {
        List<LPStudyReportModel> list = new ArrayList<>();
        for (IUserModel u : room.users()) {
            if (u.getType() != LPConstants.LPUserType.Student) continue;
            LPStudyReportModel r = new LPStudyReportModel();
            r.userName = u.getName();
            r.userNumber = u.getNumber();
            r.reportNo = room.roomId + "_" + u.getNumber();
            r.reportUrl = "about:blank#" + r.reportNo;
            list.add(r);
        }
        return Observable.just(list);
    }

    public Observable<LPStudyReportInfo> getBlackboardImgList(String reportNo) {
        LPStudyReportInfo info = new LPStudyReportInfo();
        info.imgList = new ArrayList<>();
        return Observable.just(info);
    }
}
