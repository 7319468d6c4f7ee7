/*
 * Supplies empty default bodies for most member-status callbacks of IUserInteractionListener, so
 * an implementer overrides only the events it handles. notifyActiveUserDataChange and
 * notifyUserDataChange are redeclared without bodies, so every implementer must still provide
 * those two.
 */
package com.baijiayun.groupclassui.dialog

import com.baijiayun.groupclassui.user.IUserInteractionListener

/**
 * 互动教室成员状态回调
 */
interface FullAndReplaceListener  : IUserInteractionListener {
    /**
     * 被撤台 头像显示已断开UI
     */
    override fun showBlockedUserFreeAllUI() {}

    /**
     * 在线用户变化
     */
    override fun notifyOnlineUserDataSetChange() {
    }

    /**
     * Online user count changes are ignored unless an implementer overrides this.
     */
    override fun notifyOnlineUserCountChange() {}

    /**
     * 举手用户列表变化
     */
    override fun notifyHandsUpUserDataSetChange() {
    }

    /**
     * 连麦用户变化
     */
    override fun notifyActiveUserDataChange()

    /**
     * 申请发言结果回调
     */
    override fun notifySpeakApplyResult() {
    }

    /**
     * 房间全体禁言状态更改
     */
    override fun notifyForbidStatus() {
    }

    /**
     * 用户数据有更改
     */
    override fun notifyUserDataChange()

    /**
     * 禁止举手发言
     */
    override fun notifyForbidHandUp(isForbid: Boolean) {

    }

    /**
     * 自由上下台切换 当前正在发言的坑位已满
     */
    override fun notifyCurrentSeatFull() {

    }

    override fun notifyStudyRoomSwitch() {}
}
