/*
 * Presenter behind the online-user panel of a group class: it reads users, seats, hand raises,
 * chat bans, blocked users, groups and awards from the live room's view models and sends the
 * panel's commands back to them. setRouter must come before subscribe, because every method
 * reaches the room through the router. subscribe then listens to room streams on the main thread
 * and turns each change into a notify call on the listener. The listener redraws by asking for
 * counts and then for items by position. Counting a section refreshes its local snapshot list, so
 * each count call has to come before the item lookups for that section. Awards are also kept in a
 * local record that both incoming award events and local award requests update.
 */
package com.baijiayun.groupclassui.user;

import android.text.TextUtils;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.LPAwardUserInfo;
import com.baijiayun.livecore.models.LPForbidUserModel;
import com.baijiayun.livecore.models.LPGroupAwardModel;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.livecore.viewmodels.SpeakQueueVM;
import com.baijiayun.livecore.wrapper.LPPlayer;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class OnlineUserPresenter implements BaseGroupPresenter {
    /**
     * Set by setRouter; no null check is made anywhere, so it must be set before any other call.
     */
    private IRouter router;
    /**
     * Receiver of every notify call; each use checks it for null, so a presenter without a
     * listener still works silently.
     */
    private IUserInteractionListener listener;
    /**
     * Created anew by each subscribe and disposed in destroy, so every subscription made in
     * subscribe ends together.
     */
    private CompositeDisposable disposables;
    /**
     * Snapshots of the view model's user lists, refilled only by the matching count method; the
     * position lookups read these copies, not the live lists.
     */
    private List<IUserModel> activeUserList = new ArrayList<>();
    private List<IUserModel> unActiveUserList = new ArrayList<>();
    private List<IUserModel> blockedUserList = new ArrayList<>();

    /**
     * Award totals keyed by user number; filled from award events and by requestAward, and read by
     * getAwardCount.
     */
    private HashMap<String, LPAwardUserInfo> awardRecord = new HashMap<>();
    /**
     * Time in milliseconds of the last award request actually sent; requestAward uses it to
     * enforce a 3000 ms gap.
     */
    private long lastRquestAwardTime = 0;

    /**
     * True from loadMore until the online-user stream next emits; while true the down list reports
     * one extra position for a loading row.
     */
    private boolean isLoading = false;
    /**
     * One day in seconds (86400), the length of a chat ban set by forbidChat.
     */
    private static final int FORBID_CHAT_DURATION = (int)TimeUnit.DAYS.toSeconds(1);

    public OnlineUserPresenter(IUserInteractionListener listener) {
        this.listener = listener;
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
        // Only admins ask for the ban list, whose reply arrives through the forbid-list stream
        // handled below.
        if (BaseUtilsKt.isAdmin(router.getLiveRoom())) {
            router.getLiveRoom().getChatVM().requestForbidList();
        }
        // First page request; its result comes back through the online-user stream subscribed
        // next, which also clears the loading flag.
        router.getLiveRoom().getOnlineUserVM().loadMoreUser();
        disposables.add(
                router.getLiveRoom().getOnlineUserVM().getObservableOfOnlineUser()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userList -> {
                            isLoading = false;
                            if (listener != null) {
                                listener.notifyOnlineUserDataSetChange();
                            }
                        })
        );

        SpeakQueueVM speakQueueVM = router.getLiveRoom().getSpeakQueueVM();

        // Both new hand-raise requests and denied ones change the hands-up list, so the two
        // streams share one handler.
        disposables.add(speakQueueVM.getObservableOfSpeakApply().mergeWith(speakQueueVM.getObservableOfSpeakApplyDeny())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaModel -> {
                    if (listener != null) {
                        listener.notifyHandsUpUserDataSetChange();
                    }
                }));
        // LATEST backpressure keeps only the newest group update when updates come faster than the
        // main thread handles them, since each one triggers a full redraw anyway.
        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnGroupItem()
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groupItems -> {
                    if (listener != null) {
                        listener.notifyHandsUpUserDataSetChange();
                        listener.notifyOnlineUserDataSetChange();
                    }
                }));

        disposables.add(
                router.getLiveRoom().getObservableOfForbidRaiseHand().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(forbidRaiseHand -> {
                            if (listener != null) {
                                listener.notifyForbidHandUp(forbidRaiseHand);
                            }
                        })
        );

        disposables.add(router.getLiveRoom().getChatVM().getObservableOfForbidChat().observeOn(AndroidSchedulers.mainThread())
                .subscribe(forbidChatModel -> {
                    // A positive duration means the user is now banned; any other value, such as
                    // the -1 sent by unForbidChat, lifts the ban.
                    updateForbidChatStatus(forbidChatModel.getForbidUser().getUserId(), forbidChatModel.getDuration() > 0);
                    if (listener != null)
                        listener.notifyForbidStatus();
                })
        );

        disposables.add(router.getLiveRoom().getChatVM().getObservableOfForbidList().observeOn(AndroidSchedulers.mainThread())
                .subscribe(forbidListModel -> {
                    // A reply without a user list changes nothing and sends no notification.
                    if (forbidListModel.userList == null) {
                        return;
                    }

                    for (LPForbidUserModel user : forbidListModel.userList) {
                        // Only entries with time left are marked banned; users missing from the
                        // list keep whatever flag they already had.
                        if (user.duration > 0) {
                            updateForbidChatStatus(user.userId, true);
                        }
                    }

                    if (listener != null) {
                        listener.notifyForbidStatus();
                    }

                })
        );

        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfBlockedUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(blockedUserModel -> {
                    if (listener != null) {
                        listener.notifyOnlineUserDataSetChange();
                    }
                }));

        disposables.add(router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserAdd().observeOn(AndroidSchedulers.mainThread())
                .subscribe(userModel -> {
                    if (listener != null) {
                        listener.notifyOnlineUserDataSetChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getOnlineUserVM().getPublishSubjectOfActiveUserRemove().observeOn(AndroidSchedulers.mainThread())
                .subscribe(userModel -> {
                    if (listener != null) {
                        listener.notifyOnlineUserDataSetChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getSpeakQueueVM().getObservableOfSpeakResponse().observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaControlModel -> {
                    if (listener != null) {
                        listener.notifyHandsUpUserDataSetChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getSpeakQueueVM().getObservableOfMediaPublish()
                .filter(mediaModel -> mediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaModel -> {
                    if (listener != null) {
                        listener.notifyOnlineUserDataSetChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfBlockedUserList()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(blockUserList -> {
                    if (listener != null) {
                        listener.notifyOnlineUserDataSetChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnLineUserCount()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onUserCount -> {
                    if (listener != null) {
                        listener.notifyOnlineUserCountChange();
                    }
                })
        );

        disposables.add(router.getLiveRoom().getObservableOfAward().observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpInteractionAwardModel -> {
                    // Server award records are merged into the local map, so entries for users
                    // absent from the event are kept.
                    HashMap<String, LPAwardUserInfo> awardUserInfoHashMap = lpInteractionAwardModel.value.getRecordAward();
                    awardRecord.putAll(awardUserInfoHashMap);
                    if (listener != null) {
                        listener.notifyUserDataChange();
                    }
                })
        );

        // This stream has no observeOn, so the listener is called on whatever thread emitted the
        // mode change.
        disposables.add(router.getSubjectByKey(EventKey.StudyRoomSwitch)
                .ofType(LPConstants.StudyRoomMode.class).subscribe(studyRoomMode -> {
                    if (listener != null) {
                        listener.notifyStudyRoomSwitch();
                        listener.notifyUserDataChange();
                    }
                }));

        Observable<Boolean> observableOfCameraOn = router.getLiveRoom().getRecorder().getObservableOfCameraOn().toObservable();
        Observable<Boolean> observableOfMicOn = router.getLiveRoom().getRecorder().getObservableOfMicOn().toObservable();

        // Teacher media changes are left out of the throttled refresh below.
        Observable<IMediaModel> observableOfMediaPublish = router.getLiveRoom().getSpeakQueueVM().getObservableOfMediaPublish()
                .filter(mediaModel -> mediaModel.getUser().getType() != LPConstants.LPUserType.Teacher);
        Observable<Boolean> publishSubjectOfDrawingAuth = router.getLiveRoom().getSpeakQueueVM().getPublishSubjectOfDrawingAuth();

        ReplaySubject<List<String>> publishSubjectOfStudentPPTAuth = router.getLiveRoom().getDocListVM().getPublishSubjectOfStudentPPTAuth();

        ReplaySubject<List<String>> publishSubjectOfStudentScreenShare = router.getLiveRoom().getDocListVM().getPublishSubjectOfStudentScreenShare();
        Observable<LPStudyRoomTutorModel> observableOfTutorStart = router.getLiveRoom().getStudyRoomVM().getObservableOfStudyRoomTutorStart();
        Observable<LPStudyRoomTutorModel> observableOfTutorEnd = router.getLiveRoom().getStudyRoomVM().getObservableOfStudyRoomTutorEnd();

        Observable<LPGroupAwardModel> observableOfGroupAward = router.getLiveRoom().getToolBoxVM().getObservableOfGroupAward();

        // Any of these changes refreshes the user list, at most once per second
        disposables.add(Observable.mergeArray(observableOfMediaPublish,
                publishSubjectOfDrawingAuth,
                publishSubjectOfStudentPPTAuth,
                publishSubjectOfStudentScreenShare,
                observableOfCameraOn,
                observableOfMicOn,
                observableOfGroupAward,
                observableOfTutorStart,
                observableOfTutorEnd)
                .throttleLatest(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // throttleLatest passes the first event at once and then at most the latest
                    // one per second, so a burst of 10 changes within a second causes 2 redraws,
                    // not 10.
                    if (listener != null)
                        listener.notifyUserDataChange();
                }));
    }

    public void unSubscribe() {
    }

    /**
     * Read from the view model each time, not from a local snapshot.
     */
    public int getAllUserCount() {
        return router.getLiveRoom().getOnlineUserVM().getAllCount();
    }

    /**
     * Reads the apply list live each time, so getHandsUpUser positions match this count only if
     * the list has not changed in between.
     */
    public int getHandsUpUserCount() {
        return router.getLiveRoom().getSpeakQueueVM().getApplyList().size();
    }

    public IUserModel getUser(int position) {
        return router.getLiveRoom().getOnlineUserVM().getUser(position);
    }

    /**
     * Indexes the snapshot taken by getUpUserCount, which must have run first for the position to
     * be valid.
     */
    public IUserModel getUpUser(int position) {
        return activeUserList.get(position);
    }


    public void removeBlockList(String userNumber) {
        router.getLiveRoom().getOnlineUserVM().freeBlockedUser(userNumber);
    }

    public IUserModel getBlockList(int position) {
        // Indexes the snapshot taken by getBlockedUserListCount.
        return blockedUserList.get(position);
    }

    public int getUpUserCount() {
        // Clearing and refilling in place keeps the same list object that getActiveGroupList later
        // groups.
        activeUserList.clear();
        activeUserList.addAll(router.getLiveRoom().getOnlineUserVM().getActiveUserList());
        return activeUserList.size();
    }

    public int getDownUserCount() {
        unActiveUserList.clear();
        unActiveUserList.addAll(router.getLiveRoom().getOnlineUserVM().getUnActiveUserList());
        // one extra slot for the loading item while more users are loading
        if (isLoading) {
            // For example, 5 inactive users while loading gives 6, and getDownUser returns null
            // for position 5 so the view can show a loading row.
            return unActiveUserList.size() + 1;
        }
        return unActiveUserList.size();
    }

    public int getBlockedUserListCount() {
        blockedUserList.clear();
        blockedUserList.addAll(router.getLiveRoom().getOnlineUserVM().getBlockedUserList());
        return blockedUserList.size();
    }

    public IUserModel getDownUser(int position) {
        // Not loading: the position must be inside the snapshot from getDownUserCount.
        if (!isLoading) {
            return unActiveUserList.get(position);
        } else {
            // Only the single extra slot past the last user maps to null; other positions read the
            // snapshot as usual.
            if (position == unActiveUserList.size()) {
                return null;
            }
            return unActiveUserList.get(position);
        }
    }

    public void updateGroupInfo(int groupId) {
        // Asks the view model for more users of one group; the result comes back through the
        // subscribed streams, not as a return value.
        router.getLiveRoom().getOnlineUserVM().loadMoreUser(groupId);
    }

    /**
     * Builds the groups to display for the given users. It copies every group and its member list
     * so the view model's own lists are never changed, then removes members whose number is not
     * among userModels and drops groups left empty. With adjustQueue the members of each remaining
     * group are rebuilt in role order.
     */
    public List<LPGroupItem> getClassifyGroupList(List<IUserModel> userModels, boolean adjustQueue) {
        List<LPGroupItem> groupList = new ArrayList<>(router.getLiveRoom().getOnlineUserVM().getGroupList());
        List<LPGroupItem> groupItems = new ArrayList<>();
        for (LPGroupItem lpGroupItem : groupList) {
            LPGroupItem groupItem = new LPGroupItem(lpGroupItem.id);
            groupItem.groupItemModel = lpGroupItem.groupItemModel;
            groupItem.userModelList = new ArrayList<>(lpGroupItem.userModelList);
            groupItems.add(groupItem);
        }

        // Membership is tested by user number, so several model objects with the same number count
        // as one user.
        Set<String> userNums = new HashSet<>();
        // Linked map keeps the caller's user order for the rebuild; a later user with the same
        // number replaces the earlier one.
        Map<String, IUserModel> userModelMap = new LinkedHashMap<>();
        for (IUserModel userModel : userModels) {
            userNums.add(userModel.getNumber());
            if (adjustQueue) {
                userModelMap.put(userModel.getNumber(), userModel);
            }
        }

        Iterator<LPGroupItem> groupItemIterator = groupItems.iterator();
        while (groupItemIterator.hasNext()) {
            LPGroupItem lpGroupItem = groupItemIterator.next();
            Iterator<LPUserModel> iterator = lpGroupItem.userModelList.iterator();
            while (iterator.hasNext()) {
                LPUserModel userModel = iterator.next();
                if (!userNums.contains(userModel.getNumber())) {
                    iterator.remove();
                } else {
                    if (adjustQueue) {
                        IUserModel user = userModelMap.get(userModel.getNumber());
                        // Writes the group id of the group the user was found in onto the caller's
                        // own user object, not onto the copied member entry.
                        if (user instanceof LPUserModel) {
                            ((LPUserModel) user).groupId = lpGroupItem.id;
                        }
                    }
                }
            }
            // A group with none of the given users is left out of the result entirely.
            if (lpGroupItem.userModelList.isEmpty()) {
                groupItemIterator.remove();
            }
        }

        // order each group: teacher first, then assistants, then students
        if (adjustQueue) {
            // Each group keeps its place in the result, but its members are rebuilt from
            // userModelMap by getGroup() rather than from the filtered list. Trace for order S1,
            // A1, T, S2: S1 gives [S1], A1 goes in before S1 to give [A1, S1], T goes to the front
            // to give [T, A1, S1], and S2 is appended to give [T, A1, S1, S2].
            for (LPGroupItem lpGroupItem : groupItems) {
                lpGroupItem.userModelList.clear();
                // First student added to this group; assistants are inserted just before it so
                // they stay ahead of every student.
                LPUserModel studentUser = null;
                for (String key : userModelMap.keySet()) {
                    IUserModel userModel = userModelMap.get(key);
                    if (userModel instanceof LPUserModel && lpGroupItem.id == userModel.getGroup()) {
                        if (userModel.getType() == LPConstants.LPUserType.Teacher) {
                            // A teacher always goes to index 0, so with several teachers the last
                            // one met ends up first.
                            lpGroupItem.userModelList.add(0, (LPUserModel) userModel);
                        } else if (userModel.getType() == LPConstants.LPUserType.Assistant) {
                            if (studentUser == null) {
                                lpGroupItem.userModelList.add((LPUserModel) userModel);
                            } else {
                                int index = lpGroupItem.userModelList.indexOf(studentUser);
                                lpGroupItem.userModelList.add(index, (LPUserModel) userModel);
                            }
                        } else {
                            if (studentUser == null) {
                                studentUser = (LPUserModel) userModel;
                            }
                            lpGroupItem.userModelList.add((LPUserModel) userModel);
                        }
                    }
                }
            }
        }
        return groupItems;
    }

    public List<LPGroupItem> getActiveGroupList() {
        // Active users are regrouped in role order and get their group ids written back;
        // getUpUserCount must have refreshed activeUserList first.
        return getClassifyGroupList(activeUserList, true);
    }

    public List<LPGroupItem> getUnActiveGroupList() {
        // Inactive users keep the view model's member order and their group ids are left
        // unchanged.
        return getClassifyGroupList(unActiveUserList, false);
    }

    /**
     * Linear search over the live group list; returns null when no group has the id.
     */
    public LPGroupItem getGroupItem(int groupId) {
        List<LPGroupItem> groupList = router.getLiveRoom().getOnlineUserVM().getGroupList();
        int size = groupList.size();
        for (int i = 0; i < size; i++) {
            LPGroupItem lpGroupItem = groupList.get(i);
            if (lpGroupItem.id == groupId) {
                return lpGroupItem;
            }
        }
        return null;

    }

    public IUserModel getHandsUpUser(int position) {
        return router.getLiveRoom().getSpeakQueueVM().getApplyList().get(position);
    }

    /**
     * Approves a hand raise unless the seats are full. The teacher does not count toward the
     * limit. When the seats are full, a requester who already has a seat is approved anyway, since
     * that needs no new seat. Anyone else is not approved: a replace-user event marked as hands-up
     * is published instead, and the listener is told the seats are full. For example, with a limit
     * of 6 and 6 non-teacher users active, an inactive requester leads to the replace event.
     */
    public void agreeSpeakApply(IUserModel requestUser) {
        List<IUserModel> curList = router.getLiveRoom().getOnlineUserVM().getActiveUserList();
        // With no active list there is nothing to count, and the request is approved directly.
        if (curList != null) {
            boolean isActive = false;
            IUserModel tea = null;
            for (IUserModel iUserModel : curList) {
                if (iUserModel.getType() == LPConstants.LPUserType.Teacher) {
                    tea = iUserModel;
                }
                if (iUserModel.getUserId().equals(requestUser.getUserId())) {
                    isActive = true;
                }
            }
            // Drops the teacher from the list so the size compared below counts only non-teacher
            // seats.
            curList.remove(tea);

            if (curList.size() >= router.getLiveRoom().getMaxActiveUsers()) {
                if (isActive) {
                    router.getLiveRoom().getSpeakQueueVM().agreeSpeakApply(requestUser.getUserId());
                } else {
                    ReplaceUserWithStatus replaceUserWithStatus = new ReplaceUserWithStatus(requestUser);
                    replaceUserWithStatus.isHandsUp = true;
                    router.getPublishSubjectByKey(EventCode.UserWhenFullActiveAdd).onNext(replaceUserWithStatus);
                    if (listener != null) {
                        listener.notifyCurrentSeatFull();
                    }
                }
                return;
            }
        }

        router.getLiveRoom().getSpeakQueueVM().agreeSpeakApply(requestUser.getUserId());
    }

    public void disagreeSpeakApply(String userId) {
        router.getLiveRoom().getSpeakQueueVM().disagreeSpeakApply(userId);
    }

    public void forbidChat(IUserModel forbidUser) {
        router.getLiveRoom().getChatVM().forbidChat(forbidUser, FORBID_CHAT_DURATION);
    }

    public void unForbidChat(IUserModel unForbidUser){
        // A duration of -1 lifts the ban; the forbid-chat handler in subscribe treats any duration
        // that is not positive as unbanned.
        router.getLiveRoom().getChatVM().forbidChat(unForbidUser, -1);
    }

    /**
     * Sets the ban flag on the user found by id and on the matching entry of the active list, so
     * views reading either source show the same state. Both places are cast to LPUserModel; an
     * unknown id leaves the first one untouched.
     */
    public void updateForbidChatStatus(String userId, boolean isForbid) {
        LPUserModel userModel = (LPUserModel) router.getLiveRoom().getOnlineUserVM().getUserById(userId);
        if (userModel != null)
            userModel.isForbidChat = isForbid;

        for (IUserModel iUserModel : router.getLiveRoom().getOnlineUserVM().getActiveUserList()) {
            if (iUserModel.getUserId().equals(userId)) {
                ((LPUserModel) iUserModel).isForbidChat = isForbid;
                break;
            }
        }
    }

    public boolean isAdmin() {
        return BaseUtilsKt.isAdmin(router.getLiveRoom());
    }

    public boolean isMediaGroup() {
        return router.getLiveRoom().getOnlineUserVM().isMediaGroup();
    }

    public IUserModel getCurrentUser() {
        return router.getLiveRoom().getCurrentUser();
    }

    public void kickOutUser(IUserModel userModel) {
        router.getSubjectByKey(EventKey.KickOutConfirm).onNext(userModel);
    }

    public void requestForbidRaiseHand(boolean isForbid) {
        router.getLiveRoom().requestForbidRaiseHand(isForbid);
    }

    /**
     * True when any active user is a student or an assistant; the one-on-one seat check uses it to
     * see whether the single seat is taken.
     */
    private boolean containStudentOrAssist() {
        List<IUserModel> activeUserList = router.getLiveRoom().getOnlineUserVM().getActiveUserList();
        for (IUserModel iUserModel : activeUserList) {
            if (iUserModel.getType() == LPConstants.LPUserType.Student || iUserModel.getType() == LPConstants.LPUserType.Assistant) {
                return true;
            }
        }
        return false;
    }

    public boolean enable1v1TeacherOffStage() {
        return router.getLiveRoom().getOnlineUserVM().enable1v1TeacherOffStage();
    }

    /**
     * Puts a user on a seat or takes them off. When adding, teachers are left out of the count
     * unless 1v1 teacher-off-stage is enabled. In that case teachers count too, and the limit is
     * raised by one: a limit of 1 becomes 2. Reaching the limit publishes a replace-user event and
     * tells the listener instead of adding.
     */
    public void upOrDownFromSeatContainer(IUserModel userModel, boolean isShowOnSeatContainer) {
        if (isShowOnSeatContainer) {
            List<IUserModel> curList = router.getLiveRoom().getOnlineUserVM().getActiveUserList();
            List<IUserModel> curNewList = new ArrayList<>();
            if (curList != null) {
                for (IUserModel iUserModel : curList) {
                    if (iUserModel.getType() == LPConstants.LPUserType.Teacher && !enable1v1TeacherOffStage()) {
                        continue;
                    }
                    curNewList.add(iUserModel);
                }

                int count = router.getLiveRoom().getMaxActiveUsers();
                if (enable1v1TeacherOffStage()) {
                    count++;
                }
                if (curNewList.size() >= count) {
                    router.getPublishSubjectByKey(EventCode.UserWhenFullActiveAdd).onNext(new ReplaceUserWithStatus(userModel));
                    if (listener != null) {
                        listener.notifyCurrentSeatFull();
                    }
                    return;
                }

            }
            // In the one-on-one template with off-stage disabled, an active student or assistant
            // already fills the only seat, so a replace is offered instead of adding.
            if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE
                    && containStudentOrAssist()
                    && !enable1v1TeacherOffStage()) {
                router.getPublishSubjectByKey(EventCode.UserWhenFullActiveAdd)
                        .onNext(new ReplaceUserWithStatus(userModel));

                if (listener != null) {
                    listener.notifyCurrentSeatFull();
                    return;
                }
            }

            // The added user must be an LPUserModel, or this cast throws.
            LPUserModel lpUserModel = (LPUserModel) userModel;
            router.getLiveRoom().getOnlineUserVM().requestAddActiveUser(lpUserModel);
        } else {
            router.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(userModel);
        }
    }

    /**
     * Pushes the current hand-raise ban state to the listener on demand, as the forbid-raise-hand
     * stream does on each change.
     */
    public void getForbidRaiseHandUp() {
        if (listener != null) {
            listener.notifyForbidHandUp(router.getLiveRoom().getForbidRaiseHandStatus());
        }
    }

    public boolean isOnVideoSeat(IUserModel userModel) {
        return router.getLiveRoom().getOnlineUserVM().isActiveUser(userModel);
    }

    /**
     * Looks up the user's media by user id in the player's map; returns null when the room has no
     * player or the user has no entry.
     */
    public LPMediaModel getMediaModel(IUserModel userModel) {

        LPPlayer player = router.getLiveRoom().getPlayer();
        if (player != null) {
            return player.getChmUserMediaModel().get(userModel.getUserId());
        } else {
            return null;
        }
    }

    public boolean isSelfVideoOn() {
        return router.getLiveRoom().getRecorder().isVideoAttached();
    }

    public boolean isSelfAudioOn() {
        return router.getLiveRoom().getRecorder().isAudioAttached();
    }

    public void controlRemoteSpeak(String userId, boolean isVideoOn, boolean isAudioOn) {
        // For the local user the change is published as attach events inside the app; for anyone
        // else it is sent as a remote control request through the speak queue.
        if (userId.equals(router.getLiveRoom().getCurrentUser().getUserId())) {
            router.getPublishSubjectByKey(EventCode.AttachVideo).onNext(isVideoOn);
            router.getPublishSubjectByKey(EventCode.AttachAudio).onNext(isAudioOn);
        } else {
            router.getLiveRoom().getSpeakQueueVM().controlRemoteUser(userId, isVideoOn, isAudioOn);
        }
    }

    public boolean isStudyGalleryMode() {
        return router.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout();
    }

    public boolean isSelfStudyMode() {
        return router.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.SelfStudy;
    }


    /**
     * Teachers and assistants always have document rights; students have them only when their
     * number is in the student list, and a null list means none.
     */
    public boolean hasPPTAuth(IUserModel userModel) {
        if (userModel.getType() == LPConstants.LPUserType.Teacher ||
                userModel.getType() == LPConstants.LPUserType.Assistant) {
            return true;
        }
        List<String> authList = router.getLiveRoom().getDocListVM().getStudentPPTAuthList();
        return authList != null && authList.contains(userModel.getNumber());
    }

    /**
     * True when the user is on either side of any current tutoring pair, compared by user id.
     */
    public boolean isSingleTutorUser(IUserModel userModel) {
        List<LPStudyRoomTutorModel> roomTutorModels = router.getLiveRoom().getStudyRoomVM().getStudyRoomCurrentTutorGroup();
        for (LPStudyRoomTutorModel lpStudyRoomTutorModel : roomTutorModels) {
            if (TextUtils.equals(lpStudyRoomTutorModel.from, userModel.getUserId()) ||
                    TextUtils.equals(lpStudyRoomTutorModel.to, userModel.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as hasPPTAuth, applied to the screen-share list.
     */
    public boolean hasScreenShare(IUserModel userModel) {
        if (userModel.getType() == LPConstants.LPUserType.Teacher ||
                userModel.getType() == LPConstants.LPUserType.Assistant) {
            return true;
        }
        List<String> screenShareList = router.getLiveRoom().getDocListVM().getStudentScreenShareList();
        return screenShareList != null && screenShareList.contains(userModel.getNumber());
    }

    /**
     * Changes the drawing permission through the speak queue, while changePPTAuth below changes
     * document rights through the document view model.
     */
    public void changePPTPaint(boolean grandPPT, String userNumber) {
        router.getLiveRoom().getSpeakQueueVM().requestStudentDrawingAuthChange(grandPPT, userNumber);
    }

    public void changePPTAuth(boolean grandPPT, String userNumber) {
        router.getLiveRoom().getDocListVM().requestStudentPPTAuthChange(grandPPT, userNumber);
    }


    public void changeScreenShare(boolean grandPPT, IUserModel userModel) {
        router.getLiveRoom().getDocListVM().requestStudentScreenShareChange(grandPPT, userModel);
    }

    /**
     * Gives an award of the given key. Nothing is sent unless the class has started, the current
     * user is an admin, and more than 3000 ms have passed since the last request sent; rejected
     * calls do not move that time. A first award sets the total to 1 and the key's count to 1,
     * with every other enabled key at 0. A later one raises both: a total of 2 with key at 2
     * becomes 3 and 3.
     */
    public void requestAward(IUserModel userModel, String key) {
        if (!router.getLiveRoom().isClassStarted()) return;
        String userNumber = userModel.getNumber();
        long currentTime = System.currentTimeMillis();
        boolean canAward = BaseUtilsKt.isAdmin(router.getLiveRoom());
        if (canAward && currentTime - lastRquestAwardTime > 3000) {
            LPAwardUserInfo userInfo = awardRecord.get(userNumber);
            if (userInfo == null) {
                Map<String, Integer> typeCount = getTypeCount();
                // Sets the key even when it is not an enabled award type.
                typeCount.put(key, 1);
                userInfo = new LPAwardUserInfo(1, typeCount);
            } else {
                userInfo.count++;
                // A record from the server may have no per-type counts, so they are seeded from
                // the enabled configs before counting.
                if (userInfo.typeCount == null) {
                    userInfo.typeCount = getTypeCount();
                }
                Integer count = userInfo.typeCount.get(key);
                if (count == null) {
                    userInfo.typeCount.put(key, 1);
                } else {
                    userInfo.typeCount.put(key, count + 1);
                }
            }
            userInfo.name = userModel.getName();
            awardRecord.put(userNumber, userInfo);
            // The whole local record is sent along with the single award.
            router.getLiveRoom().requestAward(userNumber, key, awardRecord);
            lastRquestAwardTime = currentTime;
        }
    }

    /**
     * Starts every enabled award type at 0; configs whose isEnable is not 1 are left out.
     */
    private Map<String, Integer> getTypeCount() {
        Map<String, Integer> map = new HashMap<>();
        LPAwardConfig[] awardConfigs = router.getLiveRoom().getAwardConfigs();
        for (LPAwardConfig lpAwardConfig : awardConfigs) {
            if (lpAwardConfig.isEnable == 1) {
                map.put(lpAwardConfig.key, 0);
            }
        }
        return map;
    }

    public int getAwardGroupCount(int group) {
        // Groups with no award entry report 0.
        Integer count = router.getLiveRoom().getToolBoxVM().getAwardGroupMap().get(group);
        return count == null ? 0 : count;
    }

    public int getAwardCount(String userNumber) {
        LPAwardUserInfo lpAwardUserInfo = awardRecord.get(userNumber);
        return lpAwardUserInfo == null ? 0 : lpAwardUserInfo.count;
    }

    public LPAwardConfig[] getAwardConfigs() {
        return router.getLiveRoom().getAwardConfigs();
    }

    public void closeWindow() {
        // Asks whatever listens on the display-user-list key to close the panel.
        router.getSubjectByKey(EventKey.DisplayUserList).onNext(UserStatus.Close);
    }

    public void showBlockedUserFreeAllUI() {
        if (listener != null)
            listener.showBlockedUserFreeAllUI();
    }

    public void setBlockedUserFreeAll() {
        router.getLiveRoom().getOnlineUserVM().freeAllBlockedUser();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void loadMore() {
        // Set before the request so the next getDownUserCount already includes the loading row;
        // the online-user stream clears it when data arrives.
        isLoading = true;
        router.getLiveRoom().getOnlineUserVM().loadMoreUser();
    }

    public String getTeacherCustomLabelText() {
        // The room's custom teacher label, or the built-in default text when none is set.
        return TextUtils.isEmpty(router.getLiveRoom().getCustomizeTeacherLabel()) ? "主讲" : router.getLiveRoom().getCustomizeTeacherLabel();
    }

    public String getAssistantCustomLabelText() {
        // The room's custom assistant label, or the built-in default text when none is set.
        return TextUtils.isEmpty(router.getLiveRoom().getCustomizeAssistantLabel()) ? "助教" : router.getLiveRoom().getCustomizeAssistantLabel();
    }

    @Override

    public void destroy() {
        // Ends every subscription created by subscribe.
        RxUtils.dispose(disposables);
    }

}
