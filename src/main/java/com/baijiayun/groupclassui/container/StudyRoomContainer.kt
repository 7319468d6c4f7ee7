/*
 * Builds and runs the study-room video area. initVideo stacks a layer of empty seat placeholders,
 * the StudyRoomLayer with its VideoDragLayer, and an overlay holding a grab-seat button and a tip
 * banner, then subscribes to router events. switchStudyRoomMode sets what is visible, the layout
 * constraints and the background from the mode, and it shows the placeholders and grab button only
 * for gallery layouts. Time-rank lists from studyRoomVM are ranked and re-published under
 * EventKey.StudyRankList. release disposes the full-seat and timer subscriptions and tears down
 * the child layers, and it runs both when the room goes inactive and on destroy.
 */
package com.baijiayun.groupclassui.container

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.EventKey
import com.baijiayun.groupclassui.layer.BaseLayer
import com.baijiayun.groupclassui.layer.StudyRoomLayer
import com.baijiayun.groupclassui.layer.StudyRoomPlaceholderLayer
import com.baijiayun.groupclassui.layer.VideoDragLayer
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.livecore.models.LPStudyUserStatus

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Collections
import java.util.concurrent.TimeUnit

class StudyRoomContainer : BaseLayer, VideoContainerListener {

    private val TAG = "StudyRoomContainer"
    private var studyRoomMode: LPConstants.StudyRoomMode = LPConstants.StudyRoomMode.SelfStudy
    private var studyRoomLayer: StudyRoomLayer? = null
    private var placeholderContainer: ViewGroup? = null
    private var videoDragLayer: VideoDragLayer? = null
    private var disposableOfFullSeat: Disposable? = null
    private var disposableOfTimer: Disposable? = null
    private var imgBtn: ImageView? = null
    private var text: TextView? = null
    /**
     * Holds the last Boolean received on EventKey.NoteSelfActive; while true, the grab-seat button
     * stays hidden even in gallery mode.
     */
    private var isFullSeat: Boolean = false

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attributeSet: AttributeSet?) : super(ctx, attributeSet)

    constructor(ctx: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(ctx, attributeSet, defStyleAttr)

    override fun onRoomInActive() {
        super.onRoomInActive()
        release()
    }

    override fun onRoomActive() {
        super.onRoomActive()
        changeContainerHeight(studyRoomMode)
    }

    /**
     * The layout params are changed in place and cast to ConstraintLayout.LayoutParams, so this
     * view must sit in a ConstraintLayout; any other parent makes the cast throw.
     */
    private fun changeContainerHeight(studyRoomMode: LPConstants.StudyRoomMode) {
        val layoutParams = layoutParams as ConstraintLayout.LayoutParams
        // Gallery layouts stretch to the parent's bottom on the blackboard color, while other
        // modes end above the sync container on the room background color.
        if (studyRoomMode.isGalleryLayout()) {
            layoutParams.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_blackboard_color))
        } else {
            layoutParams.bottomToTop = R.id.activity_group_class_sync_container
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_room_bg_color))
        }
    }


    private fun subscribe() {
        val subjectByKey = router.getSubjectByKey<Any>(EventKey.NoteSelfActive)
        disposableOfFullSeat = subjectByKey.subscribe {
            // The payload must be a Boolean, or this cast throws inside the subscriber.
            isFullSeat = it as Boolean
            imgBtn?.visibility = if (studyRoomMode.isGalleryLayout() && !isFullSeat) View.VISIBLE else View.GONE
        }
        val observableOfTimeRank = router.liveRoom.studyRoomVM.observableOfTimeRank
        // The map comes after observeOn, so the sort and rank assignment run on the main thread
        // before re-publishing.
        compositeDisposable.add(observableOfTimeRank.observeOn(AndroidSchedulers.mainThread()).map {
            sortList(it)
        }.subscribe {
            router.getSubjectByKey<Any>(EventKey.StudyRankList).onNext(it)
        })
    }

    // Sorts by study duration descending; equal durations share the same rank
    private fun sortList(list: List<LPStudyUserStatus>): List<LPStudyUserStatus> {
        if (list.isEmpty()) {
            return list
        }
        // Sorts the given list in place, so the caller's list must be mutable and its elements get
        // their rank fields overwritten.
        Collections.sort(list) { o1, o2 -> (o2.duration - o1.duration).toInt() }
        // Example: durations 50, 30, 30, 10 get ranks 1, 2, 2, 4, because a tied entry copies the
        // rank of the first entry with that duration, and the next distinct duration takes its
        // index plus one.
        var temp = list[0]
        list.forEachIndexed { i, lpStudyUserStatus ->
            lpStudyUserStatus.rank = i + 1
            if (lpStudyUserStatus.duration == temp.duration) {
                lpStudyUserStatus.rank = temp.rank
            } else {
                temp = lpStudyUserStatus
            }
        }
        return list
    }

    override fun initVideo() {
        isFullSeat = false
        // Children are added in z-order: placeholders at index 0 at the bottom, then the study
        // room layer, then the button and banner on top.
        studyRoomLayer = StudyRoomLayer(context)
        studyRoomLayer?.lisenter = this
        videoDragLayer = VideoDragLayer(context)
        studyRoomLayer?.setVideoDragLayer(videoDragLayer)
        // This is deferred with post because measuredHeight is still 0 until the first layout
        // pass.
        post {
            videoDragLayer?.setSeatContainerHeight(measuredHeight)
        }
        addPlaceholderViews()
        addView(studyRoomLayer, ViewGroup.LayoutParams(-1, -1))
        addOuterLayer()
        subscribe()
    }

    private fun addOuterLayer() {
        val imgParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        imgParams.gravity = Gravity.CENTER
        imgBtn = ImageView(context)
        imgBtn?.setImageResource(R.drawable.sel_grab_seat)
        addView(imgBtn, imgParams)
        // Tapping asks the online-user VM to add the current user as an active user, which is how
        // a seat is grabbed.
        imgBtn?.setOnClickListener {
            router.liveRoom.onlineUserVM
                .requestAddActiveUser(router.liveRoom.currentUser)
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text = TextView(context)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        params.topMargin = getDp(8)
        params.width = getDp(300)
        val padding = getDp(10)
        text?.apply {
            setTextColor(Color.WHITE)
            setPadding(0, padding, 0, padding)
            gravity = Gravity.CENTER
            addView(this, params)
            // The banner stays hidden until switchStudyRoomMode shows it for SelfStudy or Discuss.
            visibility = View.GONE
            background = DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context,
                    R.attr.base_theme_live_product_color)).cornerRadius(getDp(4)).build()
        }
    }


    private fun addPlaceholderViews() {
        placeholderContainer = StudyRoomPlaceholderLayer(context)
        // One empty seat view is made per allowed active user; a value of 0 or less leaves the
        // placeholder layer empty.
        var maxSpeaks = router.liveRoom.maxActiveUsers
        for (i in 0 until maxSpeaks) {
            val empty = View.inflate(context, R.layout.bjysc_layout_video_empty, null)
            empty.findViewById<AppCompatImageView>(R.id.window_video_container_to_seat_placeholder)
                    .setImageResource(R.drawable.base_ic_video_default_head)
            empty.findViewById<TextView>(R.id.window_video_container_seat_name)
                    .setText(context.getString(R.string.bjysc_study_room_video_empty))
            placeholderContainer?.addView(empty)
        }
        // Inserting at index 0 keeps the placeholders beneath the study room layer added
        // afterward.
        addView(placeholderContainer, 0, ViewGroup.LayoutParams(-1, -1))
    }


    override fun switchLayoutMode(isBoardLayout: Boolean) {

    }

    override fun getVideoDragLayer(): VideoDragLayer? {
        return videoDragLayer
    }

    override fun switchStudyRoomMode(roomMode: LPConstants.StudyRoomMode) {
        studyRoomMode = roomMode
        val hidePlaceholder = !roomMode.isGalleryLayout()
        // The grab button shows only in a gallery layout when isFullSeat is false.
        imgBtn?.visibility = if (hidePlaceholder || isFullSeat) View.GONE else View.VISIBLE
        placeholderContainer?.visibility = if (hidePlaceholder) View.GONE else View.VISIBLE
        studyRoomLayer?.switchStudyRoomMode(roomMode)
        changeContainerHeight(roomMode)

        // The pending timer is disposed first so that a timer from an earlier switch cannot hide
        // the new tip early.
        RxUtils.dispose(disposableOfTimer)
        when (roomMode) {
            LPConstants.StudyRoomMode.SelfStudy -> {
                text?.apply {
                    visibility = View.VISIBLE
                    setText(context.getString(R.string.bjysc_study_room_switch_self_study_tip))
                    // Inside apply, this call resolves to the container's startTimer, which hides
                    // the banner again after 15 seconds.
                    startTimer()
                }

            }
            LPConstants.StudyRoomMode.Discuss -> {
                text?.apply {
                    visibility = View.VISIBLE
                    setText(context.getString(R.string.bjysc_study_room_switch_tutor_tip))
                    startTimer()
                }
            }

            else -> {
                // Modes other than SelfStudy and Discuss show no tip.
                text?.visibility = View.GONE
            }
        }
    }

    private fun startTimer() {
        // The timer fires once, and its result is moved to the main thread because it touches a
        // view.
        val observable = Observable.timer(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
        disposableOfTimer = observable.subscribe {
            text?.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    override fun release() {
        RxUtils.dispose(disposableOfFullSeat)
        RxUtils.dispose(disposableOfTimer)
        // All child views are dropped here, so initVideo has to run again to rebuild the seats,
        // layers and overlay.
        removeAllViews()
        videoDragLayer?.onDestroy()
        studyRoomLayer?.onDestroy()
    }

}
