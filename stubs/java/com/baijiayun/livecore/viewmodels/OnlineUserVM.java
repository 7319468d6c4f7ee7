// Stand-in for the SDK's OnlineUserVM: the room's user list, stage (active users) and groups, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import android.util.SparseArray;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.imodels.IUserInModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class OnlineUserVM {
    private final LiveRoom liveRoom;
    private final PublishSubject<List<IUserModel>> onlineUser = PublishSubject.create();
    private final PublishSubject<List<IUserModel>> userMore = PublishSubject.create();
    private final PublishSubject<IUserInModel> userIn = PublishSubject.create();
    private final PublishSubject<IUserModel> userOut = PublishSubject.create();
    private final PublishSubject<LPUserModel> userUpdate = PublishSubject.create();
    private final BehaviorSubject<Integer> userCount = BehaviorSubject.create();
    private final BehaviorSubject<List<LPGroupItem>> groupItems = BehaviorSubject.create();
    private final PublishSubject<IUserModel> blockedUser = PublishSubject.create();
    private final BehaviorSubject<List<IUserModel>> blockedUserList = BehaviorSubject.create();
    private final PublishSubject<LPResRoomUserInModel> activeUserAdd = PublishSubject.create();
    private final PublishSubject<LPResRoomUserInModel> activeUserRemove = PublishSubject.create();
    private final PublishSubject<LPResRoomUserInModel> activeUserAddDeny = PublishSubject.create();

    public OnlineUserVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    private static LPResRoomUserInModel userIn(IUserModel user) {
        LPResRoomUserInModel model = new LPResRoomUserInModel();
        model.user = (LPUserModel) user;
        return model;
    }

    /** Called by LiveRoom.join(): the others see the new user, everyone the new count. */
    public void onJoin() {
        IUserModel me = liveRoom.getCurrentUser();
        for (LiveRoom m : room().members) {
            if (m != liveRoom) m.getOnlineUserVM().userIn.onNext(() -> me);
            m.getOnlineUserVM().userCount.onNext(room().members.size());
            m.getOnlineUserVM().onlineUser.onNext(room().users());
        }
        if (!room().groups.isEmpty()) notifyGroups();
    }

    /** Called by LiveRoom.quitRoom(): the user leaves the stage and the room. */
    public void onQuit() {
        IUserModel me = liveRoom.getCurrentUser();
        if (room().active.remove(me.getUserId())) {
            for (LiveRoom m : room().members) m.getOnlineUserVM().activeUserRemove.onNext(userIn(me));
        }
        for (LiveRoom m : room().members) {
            if (m == liveRoom) continue;
            m.getOnlineUserVM().userOut.onNext(me);
            m.getOnlineUserVM().userCount.onNext(room().members.size() - 1);
            List<IUserModel> users = room().users();
            users.remove(me);
            m.getOnlineUserVM().onlineUser.onNext(users);
        }
    }

    /** Sends the room's groups to this member (a copy each time, without group 0). */
    public void notifyGroups() {
        List<LPGroupItem> list = getGroupList();
        list.remove(0);
        groupItems.onNext(list);
    }

    public Observable<List<IUserModel>> getObservableOfOnlineUser() { return onlineUser.map(ArrayList::new); }
    public Observable<List<IUserModel>> getObservableOfUserMore() { return userMore.map(ArrayList::new); }
    public Observable<IUserInModel> getObservableOfUserIn() { return userIn; }
    public Observable<IUserModel> getObservableOfUserOut() { return userOut; }
    public Observable<LPUserModel> getObservableOfUserUpdate() { return userUpdate; }
    public Observable<Integer> getObservableOfOnLineUserCount() { return userCount; }
    public Observable<List<LPGroupItem>> getObservableOfOnGroupItem() { return groupItems; }
    public Observable<IUserModel> getObservableOfBlockedUser() { return blockedUser; }
    public Observable<List<IUserModel>> getObservableOfBlockedUserList() { return blockedUserList.map(ArrayList::new); }
    public Observable<LPResRoomUserInModel> getPublishSubjectOfActiveUserAdd() { return activeUserAdd; }
    public Observable<LPResRoomUserInModel> getPublishSubjectOfActiveUserRemove() { return activeUserRemove; }
    public Observable<LPResRoomUserInModel> getPublishSubjectOfActiveUserAddDeny() { return activeUserAddDeny; }

    public List<IUserModel> getActiveUserList() {
        List<IUserModel> list = new ArrayList<>();
        for (String id : room().active) {
            IUserModel u = room().user(id);
            if (u != null) list.add(u);
        }
        return list;
    }

    public List<IUserModel> getUnActiveUserList() {
        List<IUserModel> list = new ArrayList<>();
        for (IUserModel u : room().users()) {
            if (!room().active.contains(u.getUserId())) list.add(u);
        }
        return list;
    }

    public List<IUserModel> getOnlineUserList() { return room().users(); }
    public List<IUserModel> getBlockedUserList() { return new ArrayList<>(room().blocked); }

    public Set<LPUserModel> getStudentList() {
        Set<LPUserModel> set = new LinkedHashSet<>();
        for (IUserModel u : room().users()) {
            if (u.getType() == LPConstants.LPUserType.Student) set.add((LPUserModel) u);
        }
        return set;
    }

    public int getUserCount() { return room().members.size(); }
    public int getAllCount() { return room().members.size(); }

    public IUserModel getUser(int index) {
        List<IUserModel> users = room().users();
        return index >= 0 && index < users.size() ? users.get(index) : null;
    }

    public IUserModel getUserById(String userId) { return room().user(userId); }

    public boolean isActiveUser(IUserModel user) {
        return user != null && room().active.contains(user.getUserId());
    }

    public boolean isMediaGroup() { return room().mediaGroup; }
    public boolean enable1v1TeacherOffStage() { return false; }

    /** Group 0 (no group model) first, holding everyone in no group; then the room's groups. */
    public List<LPGroupItem> getGroupList() {
        List<LPGroupItem> list = new ArrayList<>();
        LPGroupItem none = new LPGroupItem(0);
        none.userModelList = new ArrayList<>();
        for (IUserModel u : room().users()) {
            if (u.getGroup() == 0) none.userModelList.add((LPUserModel) u);
        }
        none.count = none.userModelList.size();
        list.add(none);
        for (LPGroupItem g : room().groups) {
            LPGroupItem copy = new LPGroupItem(g.id);
            copy.count = g.count;
            copy.groupItemModel = g.groupItemModel;
            copy.userModelList = new ArrayList<>(g.userModelList);
            list.add(copy);
        }
        return list;
    }

    public SparseArray<LPGroupItem> getGroupMap() {
        SparseArray<LPGroupItem> map = new SparseArray<>();
        for (LPGroupItem g : getGroupList()) map.put(g.id, g);
        return map;
    }

    /** Puts a user on stage; a full stage (the teacher takes no seat) refuses the requester. */
    public void requestAddActiveUser(IUserModel user) {
        if (user == null || room().user(user.getUserId()) == null) return;
        if (room().active.contains(user.getUserId())) return;
        int seated = 0;
        for (IUserModel u : getActiveUserList()) {
            if (u.getType() != LPConstants.LPUserType.Teacher) seated++;
        }
        if (user.getType() != LPConstants.LPUserType.Teacher && seated >= room().maxActive()) {
            activeUserAddDeny.onNext(userIn(user));
            return;
        }
        room().active.add(user.getUserId());
        for (LiveRoom m : room().members) m.getOnlineUserVM().activeUserAdd.onNext(userIn(room().user(user.getUserId())));
    }

    public void requestRemoveActiveUser(IUserModel user) {
        if (user == null || !room().active.remove(user.getUserId())) return;
        for (LiveRoom m : room().members) m.getOnlineUserVM().activeUserRemove.onNext(userIn(user));
    }

    /** All users are sent at once, to this member. */
    public void loadMoreUser() {
        List<IUserModel> users = room().users();
        userMore.onNext(users);
        onlineUser.onNext(users);
        userCount.onNext(users.size());
    }

    public void loadMoreUser(int groupId) {
        List<IUserModel> users = new ArrayList<>();
        for (IUserModel u : room().users()) {
            if (u.getGroup() == groupId) users.add(u);
        }
        userMore.onNext(users);
        onlineUser.onNext(users);
    }

    /** Tells the others this user's current media state. */
    public void updateMediaState() {
        LPUserModel me = (LPUserModel) liveRoom.getCurrentUser();
        boolean[] media = room().media.get(me.getUserId());
        me.audioState = media != null && media[1] ? LPConstants.MediaState.Normal : LPConstants.MediaState.Unavailable;
        me.videoState = media != null && media[0] ? LPConstants.MediaState.Normal : LPConstants.MediaState.Unavailable;
        for (LiveRoom m : room().members) {
            if (m != liveRoom) m.getOnlineUserVM().userUpdate.onNext(me);
        }
    }

    public void freeBlockedUser(String userNumber) {
        IUserModel freed = null;
        for (IUserModel u : room().blocked) {
            if (u.getNumber().equals(userNumber)) freed = u;
        }
        if (freed == null) return;
        room().blocked.remove(freed);
        for (LiveRoom m : room().members) {
            m.getOnlineUserVM().blockedUser.onNext(freed);
            m.getOnlineUserVM().blockedUserList.onNext(new ArrayList<>(room().blocked));
        }
    }

    /** A teacher or assistant sends a user out of the room; the user is blocked until freed. */
    public void requestKickOutUser(IUserModel user) {
        IUserModel me = liveRoom.getCurrentUser();
        if (user == null || (me.getType() != LPConstants.LPUserType.Teacher && me.getType() != LPConstants.LPUserType.Assistant)) return;
        LiveRoom target = room().member(user.getUserId());
        if (target == null) return;
        target.quitRoom();
        room().blocked.add(target.getCurrentUser());
        for (LiveRoom m : room().members) {
            m.getOnlineUserVM().blockedUser.onNext(target.getCurrentUser());
            m.getOnlineUserVM().blockedUserList.onNext(new ArrayList<>(room().blocked));
        }
    }

    public void freeAllBlockedUser() {
        room().blocked.clear();
        for (LiveRoom m : room().members) m.getOnlineUserVM().blockedUserList.onNext(new ArrayList<>());
    }
}
