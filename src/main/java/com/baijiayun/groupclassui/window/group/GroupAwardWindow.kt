/*
 * Shows the current group's award count in a floating window. A single tap toggles a detail panel,
 * which is added beside the window into the window's parent ViewGroup. onRoomStatusChange(true)
 * records that parent and inflates the panel, so it must run before a tap can show anything.
 * Opening the panel picks one of four corners from the free space around the window; moving the
 * window flips that corner and re-places the panel through FrameLayout margins. The panel text
 * comes from the live room's group map and award map, including a rank among all awarded groups.
 */
package com.baijiayun.groupclassui.window.group

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.baijiahulian.common.cropperv2.uikit.CircleColorView
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.dp
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.model.GroupAwardInfoModel
import com.baijiayun.groupclassui.window.InteractiveBaseWindow
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.livecore.models.LPGroupItem
import com.baijiayun.liveuibase.base.BaseWindow

class GroupAwardWindow(context: Context) : InteractiveBaseWindow(context) {

    /**
     * Positive codes align the panel's top with the window's top and negative codes align their
     * bottoms; magnitude 1 puts the panel on the left and 2 on the right, so negating flips it
     * vertically and doubling or halving flips it horizontally.
     */
    private val LEFT_TOP = 1  //以本身左上角为原点  左上角
    private val RIGHT_TOP = 2  //  右上角
    private val LEFT_BOTTOM = -1 //  左下角
    private val RIGHT_BOTTOM = -2  //  右下角

    /**
     * Corner of the open panel; it is set when the panel opens and changed by onWindowMove.
     */
    private var groupPopupState = LEFT_TOP

    private var parentView: ViewGroup? = null
    private var contentView: View? = null

    init {
        setAllowTouch(true)

        setOnSingleTapListener {
            if (isShowInfoWindow())
                parentView?.removeView(contentView)
            else
                showGroupInfoPopupWindow()
        }

        setOnWindowRepositionListener(object : BaseWindow.OnWindowRepositionListener {
            override fun OnWindowScale(newWidth: Int, newHeight: Int) {}

            override fun onWindowMove(x: Int, y: Int) {
                if (!isShowInfoWindow()) return

                val parentView = view.parent
                if (parentView !is ViewGroup) return

                val contentWidth = context.resources.getDimensionPixelSize(R.dimen.bjysc_award_info_width)
                val contentHeight = context.resources.getDimensionPixelSize(R.dimen.bjysc_award_info_height)

                val wLeft = view.left
                val wTop = view.top
                val wRight = view.right

                // A top-aligned panel would run past the parent's bottom, so negating the code
                // bottom-aligns it, e.g. RIGHT_TOP 2 becomes RIGHT_BOTTOM -2.
                if (wTop + contentHeight >= parentView.measuredHeight && isStateTop()) {
                    groupPopupState = -groupPopupState
                }
                // A bottom-aligned panel extends contentHeight above the window's bottom; when
                // that would reach past the parent's top, it flips back to top-aligned.
                if (wTop <= contentHeight - view.measuredHeight && !isStateTop()) {
                    groupPopupState = -groupPopupState
                }
                // A right-side panel without room on the right moves left: halving turns 2 into 1
                // or -2 into -1.
                if (wRight + contentWidth >= parentView.measuredWidth && !isStateLeft()) {
                    groupPopupState /= 2
                }
                // A left-side panel too close to the parent's left edge moves right: doubling
                // turns 1 into 2 or -1 into -2.
                if (wLeft <= contentWidth && isStateLeft()) {
                    groupPopupState *= 2
                }
                val contentView = contentView ?: return
                val params = contentView.layoutParams
                // Margins only place the panel inside a FrameLayout parent, so other layout params
                // are left untouched.
                if (params !is FrameLayout.LayoutParams) return
                when (groupPopupState) {
                    LEFT_TOP -> {   //以本身左上角为原点  左上角
                        params.topMargin = view.top
                        params.leftMargin = view.left - contentWidth
                    }
                    RIGHT_TOP -> { //  右上角
                        params.topMargin = view.top
                        params.leftMargin = view.right
                    }
                    LEFT_BOTTOM -> {//  左下角
                        params.topMargin = view.bottom - contentHeight
                        params.leftMargin = view.left - contentWidth
                    }
                    RIGHT_BOTTOM -> { //  右下角
                        params.topMargin = view.bottom - contentHeight
                        params.leftMargin = view.right
                    }
                }
            }
        })
    }

    override fun onCreateView(context: Context?): View {
        return View.inflate(context, R.layout.bjy_window_group_award, null)
    }


    override fun onRoomStatusChange(isActive: Boolean): Boolean {
        if (isActive) {
            // The window's current parent is kept so the panel can later be added beside it.
            val parent = view.parent
            if (parent is ViewGroup)
                parentView = parent
            (contentView?.parent as? ViewGroup)?.removeView(contentView)
            // Each activation inflates a fresh panel with a rounded, theme-coloured background
            // after the old panel has been detached, so no stale panel stays in the parent.
            contentView = View.inflate(context, R.layout.bjy_layout_award_group_info, null)
            contentView?.apply {
                background = DrawableBuilder()
                        .cornerRadius(4.dp)
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(this@GroupAwardWindow.context, R.attr.base_theme_window_bg_color))
                        .build()
            }
        }
        return super.onRoomStatusChange(isActive)
    }


    private fun isStateTop(): Boolean {
        return groupPopupState == LEFT_TOP || groupPopupState == RIGHT_TOP
    }

    private fun isStateLeft(): Boolean {
        return groupPopupState == LEFT_TOP || groupPopupState == LEFT_BOTTOM
    }


    fun setGroupAwardCount(groupAwardCount: Int) {
        view.findViewById<TextView>(R.id.tvAwardCount).text = groupAwardCount.toString()
    }

    private fun showGroupInfoPopupWindow() {
        val contentWidth = context.resources.getDimensionPixelSize(R.dimen.bjysc_award_info_width)
        val contentHeight = context.resources.getDimensionPixelSize(R.dimen.bjysc_award_info_height)
        var state = LEFT_TOP
        val wTop = view.top
        val wRight = view.right
        var isBottomDir = false
        var isRightDir = false
        // Without a recorded parent there is nowhere to add the panel.
        val parentView = parentView ?: return
        // For example, a window top of 500 plus a panel height of 200 gives 700, which is at least
        // a parent height of 650, so the panel is bottom-aligned.
        if (wTop + contentHeight >= parentView.measuredHeight) {
            isBottomDir = true
        }
        if (wRight + contentWidth >= parentView.measuredWidth) {
            isRightDir = true
        }
        val params = FrameLayout.LayoutParams(contentWidth, contentHeight)

        // No room on the right puts the panel on the left, and no room below bottom-aligns it;
        // this seeds the state that onWindowMove later flips.
        if (isBottomDir && isRightDir) {
            //左下角
            state = LEFT_BOTTOM
            params.topMargin = view.bottom - contentHeight
            params.leftMargin = view.left - contentWidth
        } else if (isBottomDir) {
            //右下角
            state = RIGHT_BOTTOM
            params.topMargin = view.bottom - contentHeight
            params.leftMargin = view.right
        } else if (isRightDir) {
            //左上角
            state = LEFT_TOP
            params.topMargin = view.top
            params.leftMargin = view.left - contentWidth
        } else {
            //右上角
            state = RIGHT_TOP
            params.topMargin = view.top
            params.leftMargin = view.right
        }
        groupPopupState = state
        parentView.addView(contentView, params)
        setGroupAwardContent(getGroupAwardInfoModel())
    }

    /**
     * Competition ranking over awarded groups sorted by descending count: groups with equal counts
     * share a rank, and the next count skips past them. Counts 5, 5, 3 give ranks 1, 1, 3, because
     * the second 5 raises tempCount to 1 and the 3 then adds tempCount + 1 = 2 to rank 1. An empty
     * map returns 0, and a group absent from the map gets the rank of the last count reached.
     */
    private fun getGroupRank(groupId: Int): Int {
        var rank = 0
        var lastCount = -1
        var tempCount = 0

        val awardGroupMap = iRouter.liveRoom.toolBoxVM.awardGroupMap

        val groupItem : MutableList<LPGroupItem> = mutableListOf()

        awardGroupMap.keys.forEach {
            val id = it.toInt()
            val count = awardGroupMap[id]!!
            groupItem.add(LPGroupItem(id).apply { this.count = count })
        }

        groupItem.sortWith(kotlin.Comparator { l1, l2 ->
            l2.count - l1.count
        })
        for (item in groupItem) {
            if (item.count == lastCount) {
                tempCount++
            } else {
                // This skips past the groups tied at the previous count.
                rank += tempCount + 1
                tempCount = 0
                lastCount = item.count
            }
            if (item.id == groupId)
                break
        }
        return rank
    }


    /**
     * Fills the panel's views; with a null model, the member count falls back to 0 and the rank to
     * 1.
     */
    private fun setGroupAwardContent(groupAwardInfoModel: GroupAwardInfoModel?) {
        val contentView = contentView ?: return
        val groupName = contentView.findViewById<TextView>(R.id.tv_group_name)
        val groupColor = contentView.findViewById<CircleColorView>(R.id.view_group_color)
        val groupAwardCount = contentView.findViewById<TextView>(R.id.tv_group_award_count)
        val groupCount = contentView.findViewById<TextView>(R.id.tv_group_count)
        val groupRank = contentView.findViewById<TextView>(R.id.tv_group_rank)
        groupName.text = groupAwardInfoModel?.groupName
        // The colour is only applied when one was parsed.
        groupAwardInfoModel?.groupColor?.apply { groupColor.setColor(this) }
        groupAwardCount.text = groupAwardInfoModel?.groupAwardCount.toString()
        groupCount.text = context.getString(R.string.bjysc_group_count, groupAwardInfoModel?.groupCount ?: 0)
        groupRank.text = context.getString(R.string.bjysc_group_rank, groupAwardInfoModel?.groupRank ?: 1)
    }

    /**
     * Builds panel data for the current user's group. That group must be in groupMap, or the
     * non-null assertion throws. Groups without awards get an award count of 0.
     */
    private fun getGroupAwardInfoModel(): GroupAwardInfoModel {
        val groupAwardInfoModel = GroupAwardInfoModel()
        val groupId = iRouter.liveRoom.currentUser.group
        val lpGroupItem = iRouter.liveRoom.onlineUserVM.groupMap[groupId]!!
        val awardCount = iRouter.liveRoom.toolBoxVM.awardGroupMap[groupId] ?: 0
        groupAwardInfoModel.apply {
            this.groupId = groupId
            groupName = lpGroupItem.groupItemModel.name
            groupCount = lpGroupItem.count
            groupAwardCount = awardCount
            // An unparseable colour string is only logged, which leaves groupColor at the model's
            // default.
            try {
                groupColor = Color.parseColor(lpGroupItem.groupItemModel.color)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            groupRank = getGroupRank(groupId)
        }
        return groupAwardInfoModel
    }

    fun updateGroupAwardContent() {
        if (isShowInfoWindow()) {
            val groupAwardInfoModel = getGroupAwardInfoModel()
            setGroupAwardContent(groupAwardInfoModel)
        }
    }

    /**
     * The panel counts as shown when it is a child of the recorded parent, and also whenever no
     * parent has been recorded yet.
     */
    private fun isShowInfoWindow(): Boolean {
        return parentView == null || parentView?.indexOfChild(contentView) != -1
    }

    fun dismissInfoWindow() {
        if (isShowInfoWindow())
            parentView?.removeView(contentView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Takes the panel out of the parent view so it is not left behind after the window is
        // destroyed.
        dismissInfoWindow()
    }
}
