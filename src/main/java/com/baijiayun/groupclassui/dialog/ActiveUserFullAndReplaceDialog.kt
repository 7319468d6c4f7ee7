/*
 * Shows a dialog for bringing the applicant userAdd onto a full stage: the user picks an active
 * student or assistant to remove, and confirming removes that user and then adds or approves the
 * applicant. ReplacePresenter is built with this dialog as its FullAndReplaceListener, so the
 * notify callbacks below re-read the room's active and online lists and switch between the vacancy
 * tip, the full tip and a self-closing countdown panel. The fields fullCount, curActiveCount and
 * lastOnlineUserCount hold earlier sizes that each callback compares with fresh sizes.
 * disposeTimer, once set, freezes the panel. onViewCreated subscribes the presenter and seeds the
 * counts, and onDestroy disposes the timer and the presenter.
 */
package com.baijiayun.groupclassui.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment
import com.baijiayun.groupclassui.global.EventCode
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.groupclassui.user.ReplaceListRecyclerViewAdapter
import com.baijiayun.groupclassui.user.ReplacePresenter
import com.baijiayun.groupclassui.user.ReplaceUserWithStatus
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.models.imodels.IUserModel
import com.baijiayun.livebase.widgets.view.StateTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * The router is only handed to the presenter and reached later through presenter.router; userAdd
 * is changed in place when a hand-raise is accepted.
 */
class ActiveUserFullAndReplaceDialog(router: IRouter, private val userAdd: ReplaceUserWithStatus) : BaseGroupDialogFragment(), FullAndReplaceListener {

    private val presenter = ReplacePresenter(this, router)
    /**
     * Read once, when the dialog is constructed, and never refreshed, so it is the stage limit
     * that every later comparison uses.
     */
    private var fullCount = presenter.router.liveRoom.maxActiveUsers
    /**
     * Both counts stay null until onViewCreated sets them, and remindActiveUserChange depends on
     * that having happened.
     */
    private var curActiveCount: Int? = null
    private var lastOnlineUserCount: Int? = null

    /**
     * Built on first access, which is in onViewCreated, from a filtered snapshot of the stage; it
     * stays null if there is no context at that moment, and every use is null-safe.
     */
    private val replaceListRecyclerViewAdapter: ReplaceListRecyclerViewAdapter? by lazy {
        context?.let { ReplaceListRecyclerViewAdapter(filterTeacherFromActiveUserList(), it, presenter) }
    }
    /**
     * Non-null once any countdown has started; the three countdown remind methods return early
     * while it is set, so later changes cannot redraw the panel.
     */
    private var disposeTimer: Disposable? = null

    override fun getLayoutId() = R.layout.bjy_group_dialog_activeuser_full_and_replace

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is subscribed before the lists are read below.
        presenter.subscribe()
        requireView().findViewById<RecyclerView>(R.id.replace_recycler).apply {
            layoutManager = LinearLayoutManager(this@ActiveUserFullAndReplaceDialog.context)
            adapter = replaceListRecyclerViewAdapter
        }
        var activeUserListCur = filterTeacherFromActiveUserList()
        lastOnlineUserCount = presenter.router.liveRoom.onlineUserVM.onlineUserList.size
        curActiveCount = activeUserListCur.size
        // At open the dialog assumes a full stage; if the filtered count differs from the limit,
        // the vacancy tip replaces the layout's text.
        if (fullCount != curActiveCount) {
            remindVacancy()
        }

        requireView().findViewById<StateTextView>(R.id.replace_negative_tv).setOnClickListener {
            RxUtils.dispose(disposeTimer)
            dismissAllowingStateLoss()
        }
        requireView().findViewById<StateTextView>(R.id.replace_positive_tv).setOnClickListener {
            // The list is re-read on click so that the adapter's selected position is matched
            // against the current stage, not the stage as it was at open.
            activeUserListCur = filterTeacherFromActiveUserList()
            replaceListRecyclerViewAdapter?.apply {
                // A position of -1 means nothing is selected: the click does nothing and the
                // dialog stays open.
                if (selectedUserPosition != -1) {
                    val p = selectedUserPosition
                    // The position is bounds-checked against the fresh list; for example, with 3
                    // users and position 3 the removal is skipped, but the applicant is still
                    // handled below.
                    if (activeUserListCur.isNotEmpty() && p <= (activeUserListCur.size - 1)) {
                        val selectedIUserModel = activeUserListCur[p]
                        presenter.router.liveRoom.onlineUserVM.requestRemoveActiveUser(selectedIUserModel)
                        // Besides removing the chosen user from the stage, any speaking it has
                        // going on is closed by userId.
                        presenter.router.liveRoom.speakQueueVM.closeOtherSpeak(selectedIUserModel.userId)
                    }
                    // A hand-raising applicant is accepted by remote control when it is a
                    // responder, or else by agreeing to its speak request; the flags are then
                    // cleared and userAdd is posted on the UserWhenFullActiveAdd subject.
                    // Otherwise a plain add request is sent.
                    if (userAdd.isHandsUp) {
                        if (userAdd.isResponder)
                            presenter.router.liveRoom.speakQueueVM.controlRemoteUser(userAdd.iUserModel.userId, true, true)
                        else
                            presenter.router.liveRoom.speakQueueVM.agreeSpeakApply(userAdd.iUserModel.userId)
                        userAdd.isHandsUp = false
                        userAdd.isResponder = false
                        presenter.router.getPublishSubjectByKey<Any>(EventCode.UserWhenFullActiveAdd).onNext(userAdd)
                    } else
                        presenter.router.liveRoom.onlineUserVM.requestAddActiveUser(userAdd.iUserModel)
                    dismissAllowingStateLoss()
                }
            }

        }
        requireView().findViewById<TextView>(R.id.replace_exit_tv).setOnClickListener {
            RxUtils.dispose(disposeTimer)
            dismissAllowingStateLoss()
        }
    }

    /**
     *  舞台有空位时的提示
     */
    private fun remindVacancy() {
        requireView().findViewById<TextView>(R.id.replace_tips_tv).text = context?.resources?.getString(R.string.bjy_group_activeuser_dialog_vacancy_tips)
        replaceListRecyclerViewAdapter?.notifyCurrentActiveUserChange(filterTeacherFromActiveUserList())
    }

    /**
     * 需要踢人下麦
     */
    private fun remindFull() {
        requireView().findViewById<TextView>(R.id.replace_tips_tv).text = context?.resources?.getString(R.string.bjy_group_activeuser_dialog_tips)
        replaceListRecyclerViewAdapter?.notifyCurrentActiveUserChange(filterTeacherFromActiveUserList())
    }

    /**
     *     已经在舞台
     */
    private fun remindSelfActive() {
        //有定时器的时候 触发新的变化不需要刷新ui
        if (disposeTimer != null) return
        // Hides the selection tip and both choice buttons and shows the countdown panel with its
        // own exit button.
        requireView().findViewById<RelativeLayout>(R.id.replace_tips_container).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_positive_tv).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_negative_tv).visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.replace_countdown_container).visibility = View.VISIBLE
        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).visibility = View.VISIBLE

        // The exit button stops the countdown before closing; it dismisses only when the timer
        // reports disposed or was never set.
        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).setOnClickListener {
            RxUtils.dispose(disposeTimer)
            if (disposeTimer?.isDisposed == true || disposeTimer == null)
                dismissAllowingStateLoss()
        }
        context?.run {
            requireView().findViewById<TextView>(R.id.replace_countdown_mes_tv).text = this.resources.getString(R.string.bjy_group_activeuser_dialog_countdown_already_stage_mes, userAdd.iUserModel.name)
        }
        // Starts the five-second countdown, after which the dialog closes by itself.
        countTimer()
    }

    /**
     *  子状态之一 已经退出教室
     */
    private fun remindSelfLeave() {
        //有定时器的时候 触发新的变化不需要刷新ui
        if (disposeTimer != null) return
        requireView().findViewById<RelativeLayout>(R.id.replace_tips_container).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_positive_tv).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_negative_tv).visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.replace_countdown_container).visibility = View.VISIBLE
        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).visibility = View.VISIBLE

        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).setOnClickListener {
            RxUtils.dispose(disposeTimer)
            if (disposeTimer?.isDisposed == true || disposeTimer == null)
                dismissAllowingStateLoss()
        }
        context?.run {
            requireView().findViewById<TextView>(R.id.replace_countdown_mes_tv).text = this.resources.getString(R.string.bjy_group_activeuser_dialog_countdown_already_leave_mes, userAdd.iUserModel.name)
        }
        countTimer()
    }


    /**
     *  子状态之一，申请人已取消举手
     */
    private fun remindSelfCancelHandsUp() {
        //有定时器的时候 触发新的变化不需要刷新ui
        if (disposeTimer != null) return
        requireView().findViewById<RelativeLayout>(R.id.replace_tips_container).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_positive_tv).visibility = View.GONE
        requireView().findViewById<StateTextView>(R.id.replace_negative_tv).visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.replace_countdown_container).visibility = View.VISIBLE
        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).visibility = View.VISIBLE

        requireView().findViewById<StateTextView>(R.id.replace_exit_sure_tv).setOnClickListener {
            RxUtils.dispose(disposeTimer)
            if (disposeTimer?.isDisposed == true || disposeTimer == null)
                dismissAllowingStateLoss()
        }
        context?.run {
            val msg = this.resources.getString(R.string.bjy_group_activeuser_dialog_countdown_cancel_handsup_mes, userAdd.iUserModel.name)
            requireView().findViewById<TextView>(R.id.replace_countdown_mes_tv).text = msg
        }
        countTimer()
    }

    /**
     * Any running timer is disposed first, so only one countdown is ever live.
     */
    private fun countTimer() {
        RxUtils.dispose(disposeTimer)
        var count = 5
        // interval(0, 1 s).take(6) ticks at 0 through 5 seconds; the post-decrement shows 5, 4, 3,
        // 2 and 1 on the first five ticks, and the sixth tick, at 5 s, dismisses the dialog. Ticks
        // are moved to the main thread because they update views.
        disposeTimer = Observable.interval(0, 1, TimeUnit.SECONDS).take(6)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    context?.run {
                        if (count >= 1) requireView().findViewById<TextView>(R.id.replace_countdown_exit_tv).text =
                                this.resources.getString(R.string.bjy_group_activeuser_dialog_countdown_exit_text, count--)
                        else dismissAllowingStateLoss()
                    }
                }

    }


    /**
     *  在线人数或台上人数变化时刷新提示状态
     */
    private fun remindActiveUserChange() {
        val allOnlineUser = presenter.router.liveRoom.onlineUserVM.onlineUserList
        val activeList = filterTeacherFromActiveUserList()
        // A drop in the online count is handled first. For example, if the count goes from 20 to
        // 19 and the applicant is still online, the vacancy tip is shown only if the stage also
        // shrank; if the applicant is gone, the leave countdown starts. The stored online count is
        // updated only on a drop.
        if (lastOnlineUserCount!! > allOnlineUser.size) {
            lastOnlineUserCount = allOnlineUser.size
            if (allOnlineUser.contains(userAdd.iUserModel)) {
                if (curActiveCount!! > activeList.size) {
                    remindVacancy()
                    curActiveCount = activeList.size
                }
            } else
                remindSelfLeave()
            return
        }
        /** 台上人数未变时，举手申请人已上台或已取消举手的判断*/
        if (userAdd.isHandsUp && curActiveCount != null && curActiveCount == activeList.size) {
            if (isApplicantAlreadyActive(activeList))
                remindSelfActive()
            else
                remindSelfCancelHandsUp()
            return
        }
        // Otherwise the applicant already being on stage wins; next, for example, a limit of 6
        // with 5 on stage gives the vacancy tip, and 6 or more gives the full tip.
        if (isApplicantAlreadyActive(activeList))
            remindSelfActive()
        else if (fullCount > activeList.size)
            remindVacancy()
        else
            remindFull()
        // The stored stage size is updated only on this final path, not on the two early returns
        // above.
        curActiveCount = activeList.size
    }

    /**
     * 只反映房间内的学生和助教，老师默认抹去
     */
    private fun filterTeacherFromActiveUserList(): List<IUserModel> {
        // Keeps only assistants and students, with assistants first; for example, [teacher, S1,
        // A1, S2] becomes [A1, S1, S2]. A null list yields an empty list.
        var activeUserListCur: List<IUserModel>? = presenter.router.liveRoom.onlineUserVM.activeUserList
        val ass = ArrayList<IUserModel>()
        val stu = ArrayList<IUserModel>()

        activeUserListCur?.forEach {
            if (it.type == LPConstants.LPUserType.Assistant)
                ass.add(it)
            if (it.type == LPConstants.LPUserType.Student)
                stu.add(it)
        }
        ass.addAll(stu)
        activeUserListCur = ass
        return activeUserListCur
    }

    /**
     * Matches by userId rather than by object, so a fresh model instance of the applicant still
     * counts.
     */
    private fun isApplicantAlreadyActive(activeList: List<IUserModel>): Boolean {
        activeList.forEach {
            if (it.userId == userAdd.iUserModel.userId)
                return true
        }
        return false
    }



    override fun onDestroy() {
        super.onDestroy()
        // The countdown is stopped before the presenter is torn down, so no tick runs against a
        // destroyed view.
        RxUtils.dispose(disposeTimer)
        presenter.destroy()

    }

    override fun hideUIMenu() = false

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        super.setWindowParams(windowParams)
        context?.run {
            // The dialog is sized from dimension resources and centred; with no context, the base
            // class's parameters are kept.
            windowParams.width = this.resources.getDimension(R.dimen.bjy_group_full_and_replace_width).toInt()
            windowParams.height = this.resources.getDimension(R.dimen.bjy_group_full_and_replace_height).toInt()
            windowParams.gravity = Gravity.CENTER
        }
    }

    override fun notifyActiveUserDataChange() {
        // Callbacks that arrive while the dialog is hidden are ignored, and the counts are not
        // updated for them.
        if (isVisible) {
            remindActiveUserChange()
        }
    }

    override fun notifyUserDataChange() {
        if (isVisible) {
            // A general user change only refreshes the selectable list; the tip and countdown
            // state are left as they are.
            replaceListRecyclerViewAdapter?.notifyCurrentActiveUserChange(filterTeacherFromActiveUserList())
        }
    }

    /**
     * This and the callbacks that follow only defer to the listener's defaults, so these events do
     * not affect the dialog.
     */
    override fun notifyOnlineUserDataSetChange() {
        super.notifyOnlineUserDataSetChange()
    }

    override fun notifyOnlineUserCountChange() {
        super.notifyOnlineUserCountChange()
    }

    override fun notifyHandsUpUserDataSetChange() {
        super.notifyHandsUpUserDataSetChange()
    }

    override fun notifySpeakApplyResult() {
        super.notifySpeakApplyResult()
    }

    override fun notifyForbidStatus() {
        super.notifyForbidStatus()
    }

    override fun notifyForbidHandUp(isForbid: Boolean) {
        super.notifyForbidHandUp(isForbid)
    }

    override fun notifyCurrentSeatFull() {
        super.notifyCurrentSeatFull()
    }

    override fun showBlockedUserFreeAllUI() {
        super.showBlockedUserFreeAllUI()
    }

    override fun notifyStudyRoomSwitch() {
        super.notifyStudyRoomSwitch()
    }


}
