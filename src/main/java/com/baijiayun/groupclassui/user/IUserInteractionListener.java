/*
 * Callbacks through which a user-list view learns of changes; both implementers give themselves to
 * an OnlineUserPresenter and leave unneeded callbacks empty.
 */
package com.baijiayun.groupclassui.user;

public interface IUserInteractionListener {
    /**
     * 在线用户数据变化
     */
    void notifyOnlineUserDataSetChange();

    /**
     * 在线人数变化
     */
    void notifyOnlineUserCountChange();

    /**
     * 提出上台用户数据变化
     */
    void notifyHandsUpUserDataSetChange();


    /**
     * 上台用户变化
     */
    void notifyActiveUserDataChange();

    /**
     * 上台申请结果
     */
    void notifySpeakApplyResult();

    /**
     * 全员禁言
     */
    void notifyForbidStatus();

    /**
     * 用户数据变化
     */
    void notifyUserDataChange();

    /**
     * Carries the new forbid state, from which the hands-up fragment picks its view.
     */
    void notifyForbidHandUp(boolean forbidHandUp);

    void notifyCurrentSeatFull();

    void showBlockedUserFreeAllUI();

    /**
     * 小房间切换更新事件
     */
    void notifyStudyRoomSwitch();
}
