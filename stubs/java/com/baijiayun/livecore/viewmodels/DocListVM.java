// Stand-in for the SDK's DocListVM: documents, document windows and students' PPT/screen-share/extra-camera rights, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.DocAllModel;
import com.baijiayun.livecore.models.DocUpdateModel;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPDocViewUpdateModel;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

public class DocListVM {
    private final LiveRoom liveRoom;
    private final PublishSubject<LPDocViewUpdateModel> docViewUpdate = PublishSubject.create();
    private final PublishSubject<DocUpdateModel> docUpdate = PublishSubject.create();
    private final BehaviorSubject<DocAllModel> docAll;
    private final PublishSubject<String[]> pageChange = PublishSubject.create();
    private final ReplaySubject<List<String>> pptAuth = ReplaySubject.createWithSize(1);
    private final ReplaySubject<List<String>> screenShare = ReplaySubject.createWithSize(1);
    private final ReplaySubject<List<String>> extCamera = ReplaySubject.createWithSize(1);

    public DocListVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
        DocAllModel all = new DocAllModel();
        all.docList.addAll(room().docs);
        docAll = BehaviorSubject.createDefault(all);
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    private boolean isAdmin() {
        LPConstants.LPUserType type = liveRoom.getCurrentUser().getType();
        return type == LPConstants.LPUserType.Teacher || type == LPConstants.LPUserType.Assistant;
    }

    public Observable<LPDocViewUpdateModel> getObservableOfDocViewUpdate() { return docViewUpdate; }
    public Observable<DocUpdateModel> getObservableOfDocUpdate() { return docUpdate; }
    public Observable<DocAllModel> getObservableOfDocAll() { return docAll; }
    public ReplaySubject<List<String>> getPublishSubjectOfStudentPPTAuth() { return pptAuth; }
    public ReplaySubject<List<String>> getPublishSubjectOfStudentScreenShare() { return screenShare; }
    public Observable<List<String>> getPublishSubjectOfStudentExtCamera() { return extCamera; }

    public List<String> getStudentPPTAuthList() { return new ArrayList<>(room().pptAuth); }
    public List<String> getStudentScreenShareList() { return new ArrayList<>(room().screenShare); }

    public boolean hasPPTAuth() {
        return isAdmin() || room().pptAuth.contains(liveRoom.getCurrentUser().getNumber());
    }

    public boolean isContainH5PPTDoc(String docId) {
        return false;
    }

    public LPError requestStudentPPTAuthChange(boolean grant, String userNumber) {
        if (!isAdmin()) return new LPError(LPError.CODE_ERROR_PERMISSION_DENY, "no permission");
        if (room().userByNumber(userNumber) == null) return new LPError(LPError.CODE_ERROR_USER_NOT_FOUND, "user not in room");
        change(room().pptAuth, grant, userNumber);
        for (LiveRoom m : room().members) m.getDocListVM().pptAuth.onNext(new ArrayList<>(room().pptAuth));
        return null;
    }

    public void requestStudentScreenShareChange(boolean grant, IUserModel user) {
        if (!isAdmin() || user == null) return;
        change(room().screenShare, grant, user.getNumber());
        for (LiveRoom m : room().members) m.getDocListVM().screenShare.onNext(new ArrayList<>(room().screenShare));
    }

    public void requestStudentExtCameraChange(boolean grant, IUserModel user) {
        if (!isAdmin() || user == null) return;
        change(room().extCamera, grant, user.getNumber());
        for (LiveRoom m : room().members) m.getDocListVM().extCamera.onNext(new ArrayList<>(room().extCamera));
    }

    private static void change(List<String> list, boolean grant, String number) {
        list.remove(number);
        if (grant) list.add(number);
    }

    /** Zoom/scroll of a document, relayed to the other members. */
    public void requestDocUpdate(DocUpdateModel model) {
        for (LiveRoom m : room().members) {
            if (m != liveRoom) m.getDocListVM().docUpdate.onNext(model);
        }
    }

    public List<LPMediaCoursewareModel> getMediaCoursewareList() {
        return new ArrayList<>(room().medias);
    }

    /** The room's open document windows (copies), bottom first. */
    public List<LPDocViewElementModel> getDocViewList() {
        return copy(room().docViews);
    }

    /** The room keeps model.all as its window list; every other member gets its own copy. */
    public void requestDocViewUpdate(LPDocViewUpdateModel model) {
        if (!isAdmin() || model == null) return;
        if (model.all != null) {
            room().docViews.clear();
            room().docViews.addAll(copy(model.all));
        }
        for (LiveRoom m : room().members) {
            if (m == liveRoom) continue;
            LPDocViewUpdateModel update = new LPDocViewUpdateModel();
            update.docId = model.docId;
            update.action = model.action;
            update.nextAction = model.nextAction;
            update.all = copy(room().docViews);
            m.getDocListVM().docViewUpdate.onNext(update);
        }
    }

    private static List<LPDocViewElementModel> copy(List<LPDocViewElementModel> list) {
        List<LPDocViewElementModel> copy = new ArrayList<>();
        for (LPDocViewElementModel element : list) copy.add(element.copy());
        return copy;
    }

    /** A document's page as the room last turned it (0 = first). */
    public int getDocPage(String docId) {
        Integer page = room().docPages.get(docId);
        return page == null ? 0 : page;
    }

    /** {docId, page} of pages turned by other members. */
    public Observable<String[]> getObservableOfPageChange() { return pageChange; }

    public void requestPageChange(String docId, int page) {
        if (!hasPPTAuth() || docId == null) return;
        room().docPages.put(docId, page);
        for (LiveRoom m : room().members) {
            if (m != liveRoom) m.getDocListVM().pageChange.onNext(new String[]{docId, String.valueOf(page)});
        }
    }
}
