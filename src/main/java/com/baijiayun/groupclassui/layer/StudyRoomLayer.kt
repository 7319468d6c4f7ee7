package com.baijiayun.groupclassui.layer

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.container.VideoContainerListener
import com.baijiayun.groupclassui.dialog.QRcodeDialog
import com.baijiayun.groupclassui.global.EventKey
import com.baijiayun.groupclassui.util.LayoutUtils
import com.baijiayun.groupclassui.window.video.VideoContainerWindow
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.widgets.dialog.NoteDialog
import com.baijiayun.livecore.models.imodels.IMediaModel
import com.baijiayun.livecore.models.roomresponse.LPResRoomUserInModel
import kotlin.math.ceil
import kotlin.math.min

/**
 * 自习室布局
 */
class StudyRoomLayer : SeatLayer {
    private var noteDialog: NoteDialog? = null
    var lisenter: VideoContainerListener? = null

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attributeSet: AttributeSet?) : super(ctx, attributeSet)

    constructor(ctx: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        ctx,
        attributeSet,
        defStyleAttr
    )

    override fun showTeacherPlaceholder(): Boolean {
        // The teacher placeholder is shown only in Tutor mode, and only when the base layer also
        // allows it.
        return super.showTeacherPlaceholder() && router.liveRoom.studyRoomVM.studyRoomMode == LPConstants.StudyRoomMode.Tutor
    }

    fun switchStudyRoomMode(roomMode: LPConstants.StudyRoomMode) {
        // Store the mode first, because removeEmptyView and addEmptyView read studyRoomMode.
        studyRoomMode = roomMode
        if (studyRoomMode.isGalleryLayout) {
            removeEmptyView()
        } else {
            // In board layout the empty view is added only while no teacher is in mSpeakList.
            if (!hasTeacherSpeaker()) {
                addEmptyView()
            }
        }
        // Passes true for board layout and false for gallery layout.
        switchLayoutMode(!roomMode.isGalleryLayout)
    }

    override fun addEmptyView() {
        // Skips the call until router and mLiveRoom are set, so a mode switch before the room is
        // ready adds nothing.
        if (router == null || mLiveRoom == null) return
        super.addEmptyView()
    }

    private fun hasTeacherSpeaker(): Boolean {
        if (mSpeakList == null || mSpeakList.isEmpty()) {
            return false
        }
        for (mediaModel in mSpeakList) {
            if (mediaModel.user.type == LPConstants.LPUserType.Teacher) {
                return true
            }
        }
        return false
    }

    override fun handsAutoAttachAudio(): Boolean {
        // Raised hands attach audio automatically in every mode except SelfStudy.
        return router.liveRoom.studyRoomVM.studyRoomMode != LPConstants.StudyRoomMode.SelfStudy
    }

    override fun isBoardLayout(): Boolean {
        return !studyRoomMode.isGalleryLayout
    }

    override fun onActiveUserDeny(lpResRoomUserInModel: LPResRoomUserInModel) {
        // A denial for another user goes to the base handling. Only the current user's own denial
        // opens the note dialog.
        if (!TextUtils.equals(
                router.liveRoom.currentUser.userId,
                lpResRoomUserInModel.user.userId
            )
        ) {
            super.onActiveUserDeny(lpResRoomUserInModel)
            return
        }
        val contextC = context
        // The dialog needs a FragmentActivity for its fragment manager. Any other context shows
        // nothing.
        if (contextC is FragmentActivity) {
            val activity = contextC
            // Dismiss the previous dialog before replacing the reference, so at most one stays
            // open.
            noteDialog?.let { if (it.isAdded) noteDialog?.dismissAllowingStateLoss() }
            noteDialog = NoteDialog()
            noteDialog?.run {
                setMainText(activity.getString(R.string.bjysc_study_room_grab_seat_fail_main_tip))
                setAssistantText(activity.getString(R.string.bjysc_study_room_grab_seat_fail_assistant_tip))

                // 隐藏checkbox和取消按钮
                setHideCheckBox(true)
                setHideNegativeButton(true)

                context?.run {
                    setWidth(resources.getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_width))
                    setHeight(resources.getDimensionPixelSize(R.dimen.bjy_base_common_dialog_container_height))
                }

                show(activity.supportFragmentManager, NoteDialog::class.java.simpleName)
            }
        }

    }

    /**
     * 自习室不自动上台
     */
    override fun autoOnStage(): Boolean {
        return false
    }

    override fun addVideo(iMediaModel: IMediaModel, isPlay: Boolean) {
        super.addVideo(iMediaModel, isPlay)
        // 我上台，or 上台人数已经满了，显示"便签"按钮
        if ((TextUtils.equals(
                iMediaModel.user.number,
                mLiveRoom.currentUser.number
            ) || mSpeakVideos.size >= maxSpeakers)
        ) {
            router.getSubjectByKey<Any>(EventKey.NoteSelfActive).onNext(true)
        }
    }

    override fun removeVideo(iMediaModel: IMediaModel) {
        super.removeVideo(iMediaModel)
        // 我下台，or 上台人数没满，隐藏"便签"按钮
        if (mSpeakVideos.size < maxSpeakers && !mSpeakVideos.containsKey(mLiveRoom.currentUser.userId)) {
            router.getSubjectByKey<Any>(EventKey.NoteSelfActive).onNext(false)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childWidth: Int
        var childHeight: Int
        var childCount: Int
        val selfWidth = MeasureSpec.getSize(widthMeasureSpec)
        val selfHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(selfWidth, selfHeight)
        // Until maxSpeakers is positive, only this view is sized and the children are not
        // measured.
        if (maxSpeakers <= 0) return
        childCount = mSpeakVideos.size
        if (!studyRoomMode.isGalleryLayout) {
            // 16:9 ratio. For example, a height of 180 gives a width of 320.
            val ration = 1.7777778f
            val maxEqualWindow = 6
            // The placeholder takes a slot of its own, at child index 0.
            if (hasPlaceHolder) childCount++
            childHeight = selfHeight
            //如果已经上台的人数没有点 6 人，则固定自视图大小，不进行拉伸
            childWidth = if (childCount <= maxEqualWindow) {
                (childHeight * ration).toInt()
            } else {
                // Above 6 windows the width is split evenly. For example, 1920 / 8 gives 240 each.
                selfWidth / childCount
            }
        } else {
            childWidth =
                selfWidth / LayoutUtils.getMaxNumPerLine(maxSpeakers)
            childHeight = selfHeight / LayoutUtils.getLineCount(maxSpeakers)
        }
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val childAt = getChildAt(i)
            childAt.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        }
    }

    /**
     * 用于视频排版
     * @param changed 是否发生布局变化
     * @param left    左边坐标
     * @param top     上边坐标值
     * @param right   右边坐标
     * @param bottom  底边坐标
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val placeHolderCount = if (hasPlaceHolder) 1 else 0
        var childCount = placeHolderCount
        // Counts only the windows that will be laid out visibly, so the row can be centred on that
        // count.
        val videoWindows = mSpeakVideos.values.toTypedArray()
        for (videoWindow in videoWindows) {
            val isTeacherVideo =
                videoWindow.mediaModel.user.type == LPConstants.LPUserType.Teacher ||
                        videoWindow.mediaModel.user.type == LPConstants.LPUserType.Assistant
            val isLocalVideo: Boolean = videoWindow.videoWindow.isLocalVideo
            // 当是学生上台时，隐藏其他学生视频（通过界面移除，处理比较简单，不影响他人视频）
            if (!disableOtherStudentVideo || isTeacherVideo || isLocalVideo || router.liveRoom.isTeacherOrAssistant || !isBoardLayout()) {
                childCount++
            }
        }
        var hasAddCount = 0
        // Child i pairs with videoWindows[i - placeHolderCount]. When the placeholder exists, it
        // is child 0.
        for (i in 0 until mSpeakVideos.size + placeHolderCount) {
            val childAt = getChildAt(i)
            var childLeft = 0
            var childRight = 0
            var childTop = 0
            var childBottom = 0
            if (!studyRoomMode.isGalleryLayout) {
                var hideThisWindow = false
                if (!hasPlaceHolder || i != 0) {
                    val isTeacherOrAssistantVideo: Boolean =
                        videoWindows[i - placeHolderCount].mediaModel.user.type == LPConstants.LPUserType.Teacher ||
                                videoWindows[i - placeHolderCount].mediaModel.user.type == LPConstants.LPUserType.Assistant
                    val isLocalVideo: Boolean =
                        videoWindows[i - placeHolderCount].videoWindow.isLocalVideo
                    if (disableOtherStudentVideo && !isTeacherOrAssistantVideo && !isLocalVideo && !router.liveRoom.isTeacherOrAssistant) {
                        hideThisWindow = true
                    }
                }
                // A hidden window gets zero-size bounds and does not advance hasAddCount, so
                // visible windows stay contiguous.
                if (hideThisWindow) {
                    childLeft = 0
                    childRight = 0
                    childTop = 0
                    childBottom = 0
                } else {
                    // Centres the visible windows. For example, a width of 1920 with 3 windows of
                    // 320 starts at 480, then 800, then 1120.
                    childLeft = (measuredWidth - childAt.measuredWidth * childCount) / 2 +
                            childAt.measuredWidth * hasAddCount++
                    childRight = childLeft + childAt.measuredWidth
                    childTop = top
                    childBottom = bottom
                }
            } else {
                val maxNumPerLine =
                    LayoutUtils.getMaxNumPerLine(maxSpeakers)
                val nowLine = i / maxNumPerLine
                val itemHeight =
                    (measuredHeight / ceil(maxSpeakers.toDouble() / maxNumPerLine)).toInt()
                childTop = top + nowLine * itemHeight
                //- 1 是在两个子view中间加上一个像素的缝隙
                val isLastLine = (nowLine + 1) * maxNumPerLine >= maxSpeakers
                // Every row except the last loses 1px, which leaves a gap below it.
                childBottom = childTop + itemHeight - if (isLastLine) 0 else 1
                val itemWidth = measuredWidth / maxNumPerLine
                //该行的人数
                val nowLineMaxNum = min(maxSpeakers - maxNumPerLine * nowLine, maxNumPerLine)
                // 因为使用fitcenter来显示widow肯定有空缺，为了美观把window放在中间
                val nowLineLeftOffect = (maxNumPerLine - nowLineMaxNum) * itemWidth / 2
                childLeft = nowLineLeftOffect + (i - maxNumPerLine * nowLine) * itemWidth
                //- 1 是在两个子view中间加上一个像素的缝隙
                val isLastItemInNowLine = (i + 1) / maxNumPerLine != nowLine
                childRight = childLeft + itemWidth - if (isLastItemInNowLine) 0 else 1
            }
            childAt.layout(childLeft, childTop, childRight, childBottom)
        }

        // The video windows have moved, so the video menu is told to reposition.
        router.getSubjectByKey<Any>(EventKey.RepositionVideoMenu).onNext(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any grab-seat dialog still open when the layer is destroyed.
        noteDialog?.dismiss()
    }
}
