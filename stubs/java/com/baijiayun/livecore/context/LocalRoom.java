// Stand-in for the SDK's server side: one shared room per roomId, held in this process, relaying to its members.
package com.baijiayun.livecore.context;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.LPAwardUserInfo;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.LPSnippetPublishModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorModel;
import com.baijiayun.livecore.models.LPTimerModel;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.livecore.viewmodels.impl.ShapeVM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalRoom {
    private static final Map<Long, LocalRoom> ROOMS = new HashMap<>();

    public final long roomId;
    public final String title;
    public final LPConstants.SmallClassTemplateType template;
    public final long createTime = System.currentTimeMillis();
    /** One entry per connected LiveRoom (= per user in the room). */
    public final List<LiveRoom> members = new CopyOnWriteArrayList<>();

    public boolean classStarted;
    public long realStartTime;
    public boolean forbidRaiseHand;
    /** Cloud recording: 0 stopped, 1 recording, 2 paused; who last changed it; whether a recording exists to continue. */
    public int recordStatus;
    public LPConstants.LPUserType recordOperator;
    public boolean hasRecord;
    public boolean muteAllMic;
    public LPConstants.RoomLayoutMode layout = LPConstants.RoomLayoutMode.BOARD;
    public boolean forbidAllChat;
    public boolean mediaGroup;
    /** A self-study room (rooms.txt's study flag). */
    public boolean studyRoom;
    /** The study room's notice, or null. */
    public com.baijiayun.livecore.models.LPStudyRoomNote studyRoomNote;
    /** Study report tasks asked for so far. */
    public final List<String> reportTasks = new ArrayList<>();
    /** userIds on stage, in order. */
    public final List<String> active = new ArrayList<>();
    /** userId -> {videoOn, audioOn} of the stream the user publishes. */
    public final Map<String, boolean[]> media = new HashMap<>();
    public final List<IUserModel> applies = new ArrayList<>();
    public final Set<String> drawAuth = new LinkedHashSet<>();
    public final Set<String> hMirror = new LinkedHashSet<>();
    public final Set<String> vMirror = new LinkedHashSet<>();
    public final List<String> pptAuth = new ArrayList<>();
    public final List<String> screenShare = new ArrayList<>();
    public final List<String> extCamera = new ArrayList<>();
    /** The room's documents and media courseware (every room starts with one slide deck, one picture and one video), the open document windows (last = on top) and each document's page. */
    public final List<LPDocumentModel> docs = new ArrayList<>();
    public final List<LPMediaCoursewareModel> medias = new ArrayList<>();
    /** Each media courseware's length in seconds, by fid. */
    public final Map<String, Integer> mediaSeconds = new HashMap<>();
    public final List<LPDocViewElementModel> docViews = new ArrayList<>();
    public final Map<String, Integer> docPages = new HashMap<>();
    public Map<String, String> paintColors;
    public final HashMap<String, LPAwardUserInfo> awards = new HashMap<>();
    public final Map<Integer, Integer> groupAwards = new HashMap<>();
    /** Bonus points: the room uses them, and keeps each user's points by user number (an award adds one). */
    public boolean bonusPointsEnabled = true;
    public final Map<String, Integer> bonusPoints = new HashMap<>();
    /** userId -> end of the chat ban (ms). */
    public final Map<String, Long> forbidden = new LinkedHashMap<>();
    public LPTimerModel timer;
    public com.baijiayun.livecore.models.WebPageInfoModel webPage;
    /** userId -> the last quiz answer the user sent. */
    public final Map<String, String> quizAnswers = new HashMap<>();
    /** Small blackboards by window id: the last publish, when it started, who joined and who handed in. */
    public final Map<String, LPSnippetPublishModel> snippets = new HashMap<>();
    public final Map<String, Long> snippetStart = new HashMap<>();
    public final Map<String, List<IUserModel>> snippetJoined = new HashMap<>();
    public final Map<String, List<IUserModel>> snippetSubmitted = new HashMap<>();
    /** Whiteboard shapes by "docId|layer|page", in drawing order by shape id. */
    public final Map<String, LinkedHashMap<String, LPShapeModel>> shapes = new HashMap<>();
    public final List<ShapeVM> shapeVMs = new CopyOnWriteArrayList<>();
    public final List<IMessageModel> messages = new ArrayList<>();
    /** Quick replies the room offers in the message send dialog. */
    public final List<String> quickReplies = new ArrayList<>();
    /** The room's partner settings, the same for every member. */
    public final com.baijiayun.livecore.models.PartnerConfig partnerConfig = new com.baijiayun.livecore.models.PartnerConfig();
    /** The room's emoji: each picture a small solid square (data url), told apart by colour. */
    public final List<com.baijiayun.livebase.models.LPExpressionModel> expressions = java.util.Arrays.asList(
            new com.baijiayun.livebase.models.LPExpressionModel("Smile", "smile", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGP4f4IBjhiI4wAA86IcceUAYhcAAAAASUVORK5CYII="),
            new com.baijiayun.livebase.models.LPExpressionModel("Heart", "heart", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGO4o6EBRwzEcQDzAxLBI9OCRQAAAABJRU5ErkJggg=="),
            new com.baijiayun.livebase.models.LPExpressionModel("Good", "good", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGPQqLgDRwzEcQBekhfB6VjiUQAAAABJRU5ErkJggg=="));
    public final List<IUserModel> blocked = new ArrayList<>();
    public final List<LPGroupItem> groups = new ArrayList<>();
    public LPPlayerViewUpdateModel playerView;
    public LPConstants.StudyRoomMode studyMode = LPConstants.StudyRoomMode.None;
    public final Set<String> hangUp = new LinkedHashSet<>();
    public final Map<String, Long> joinTime = new HashMap<>();
    public final List<LPStudyRoomTutorModel> tutors = new ArrayList<>();

    private LocalRoom(long roomId, String title, LPConstants.SmallClassTemplateType template) {
        this.roomId = roomId;
        this.title = title;
        this.template = template;
        docs.add(doc(roomId + "01", "Lesson " + roomId, ".pptx", 5));
        docs.add(doc(roomId + "02", "Classroom rules", ".png", 1));
        LPMediaCoursewareModel media = new LPMediaCoursewareModel();
        media.name = "Warm-up video.mp4";
        media.videoInfo.fid = "fid" + roomId;
        medias.add(media);
        mediaSeconds.put(media.videoInfo.fid, 95);
    }

    private static LPDocumentModel doc(String id, String name, String ext, int pages) {
        LPDocumentModel doc = new LPDocumentModel();
        doc.id = id;
        doc.name = name + ext;
        doc.ext = ext;
        doc.pageCount = pages;
        return doc;
    }

    public static synchronized LocalRoom of(long roomId, String title, LPConstants.SmallClassTemplateType template) {
        LocalRoom room = ROOMS.get(roomId);
        if (room == null) {
            room = new LocalRoom(roomId, title, template);
            ROOMS.put(roomId, room);
        }
        return room;
    }

    public static synchronized LocalRoom find(long roomId) {
        return ROOMS.get(roomId);
    }

    /** Drops every room and its members (tests call it through LiveSDK.resetRooms()). */
    public static synchronized void resetAll() {
        ROOMS.clear();
    }

    public int maxActive() {
        return template == LPConstants.SmallClassTemplateType.ONEONONE ? 2 : 6;
    }

    public List<IUserModel> users() {
        List<IUserModel> list = new ArrayList<>();
        for (LiveRoom m : members) list.add(m.getCurrentUser());
        return list;
    }

    public LiveRoom member(String userId) {
        for (LiveRoom m : members) {
            if (m.getCurrentUser().getUserId().equals(userId)) return m;
        }
        return null;
    }

    public LPUserModel user(String userId) {
        LiveRoom m = member(userId);
        return m == null ? null : (LPUserModel) m.getCurrentUser();
    }

    public LPUserModel userByNumber(String number) {
        for (LiveRoom m : members) {
            if (m.getCurrentUser().getNumber().equals(number)) return (LPUserModel) m.getCurrentUser();
        }
        return null;
    }

    /** A fresh model of what the user publishes now (each receiver gets its own copy). */
    public LPMediaModel mediaModel(String userId) {
        LPMediaModel model = new LPMediaModel();
        model.user = user(userId);
        boolean[] state = media.get(userId);
        model.videoOn = state != null && state[0];
        model.audioOn = state != null && state[1];
        model.keepAlive = active.contains(userId);
        model.isHandUp = false;
        model.mediaId = userId;
        return model;
    }

    /** The server's group award (sent by a teacher's web console): counts it and tells every member. */
    public void awardGroup(int group) {
        String name = null;
        if (group != 0) {
            groupAwards.put(group, groupAwards.getOrDefault(group, 0) + 1);
            for (LPGroupItem g : groups) {
                if (g.id == group && g.groupItemModel != null) name = g.groupItemModel.name;
            }
        }
        for (LiveRoom m : members) {
            com.baijiayun.livecore.models.LPGroupAwardModel model = new com.baijiayun.livecore.models.LPGroupAwardModel();
            model.group = group;
            model.groupName = name;
            m.getToolBoxVM().notifyGroupAward(model);
        }
    }

    public void startClass() {
        if (classStarted) return;
        classStarted = true;
        realStartTime = System.currentTimeMillis();
        for (LiveRoom m : members) m.onClassStart(realStartTime);
    }

    public void endClass() {
        if (!classStarted) return;
        classStarted = false;
        for (LiveRoom m : members) m.onClassEnd();
        if (recordStatus != 0) setRecord(0, recordOperator);
    }

    /** Records the new cloud-recording state and tells every member. */
    public void setRecord(int status, LPConstants.LPUserType operator) {
        recordStatus = status;
        recordOperator = operator;
        if (status == 1) hasRecord = true;
        for (LiveRoom m : members) m.onCloudRecord();
    }
}
