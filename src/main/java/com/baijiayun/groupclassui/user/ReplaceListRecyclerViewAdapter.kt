/*
 * Binds on-stage users into rows of a replacement list: each row shows a name, camera and mic
 * state, an assistant label and a selection mark. The row count is the user list size, capped by
 * the room's maximum active users (one higher when the 1v1 teacher-off-stage check is enabled).
 * Camera and mic state come from a teacher-free copy of the speak queue's active list, from the
 * presenter's own state for the current user, or from the player's media map.
 * notifyCurrentActiveUserChange rebuilds that copy before every full rebind.
 */
package com.baijiayun.groupclassui.user

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.models.imodels.IUserModel
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.livecore.models.LPMediaModel
import com.baijiayun.livecore.models.imodels.IMediaModel
import com.baijiayun.livecore.wrapper.LPPlayer

class ReplaceListRecyclerViewAdapter(var activeUserListCur: List<IUserModel>, val context: Context, val presenter: ReplacePresenter) : RecyclerView.Adapter<ReplaceListRecyclerViewAdapter.ViewHolder>() {

    // 非老师的上台用户列表
    private var activeUserListWithStatus: List<IMediaModel>? = null

    /**
     * Index of the chosen row, -1 while nothing is chosen; only the row click listener changes it,
     * while callers can read it.
     */
    var selectedUserPosition: Int = -1
        private set
    /**
     * Previous selection, kept so a click can also redraw the row that lost its mark.
     */
    private var selectedUserOldPosition = -1

    init {
        // Builds the filtered speak list at construction, so it is non-null before the first bind.
        filterTeacherFromSpeakUserList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.bjy_group_item_replace_user, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val positionSelected = position
        // The mark is set on every bind because a recycled holder keeps the image of the row it
        // showed before.
        if (positionSelected == selectedUserPosition) {
            holder.replaceIv.setImageResource(R.drawable.bjy_group_replace_shape_rb_bg_selected)
        } else {
            holder.replaceIv.setImageResource(R.drawable.bjy_group_replace_shape_rb_bg_normal)
        }

        val users = activeUserListCur
        // The listener captures this bind's position; it marks the row at once and records the
        // previous choice.
        holder.itemView.setOnClickListener {
            selectedUserOldPosition = selectedUserPosition
            holder.replaceIv.setImageResource(R.drawable.bjy_group_replace_shape_rb_bg_selected)
            selectedUserPosition = positionSelected
            notifyItemChanged(positionSelected)
            // Refreshing both rows lets onBindViewHolder draw the new mark and turn the old one
            // back to normal.
            notifyItemChanged(selectedUserOldPosition)
        }
        if (users.isEmpty()) {
            holder.replaceUserNameTv.text = context.resources.getString(R.string.bjy_group_activeuser_dialog_vacancy)
            holder.replaceIconContainer.visibility = View.GONE
            holder.replaceUserLabelTv.visibility = View.GONE
        } else if (positionSelected <= users.size - 1) {
            val iUserModel = users[positionSelected]
            holder.replaceUserNameTv.text = iUserModel.name
            holder.replaceIconContainer.visibility = View.VISIBLE
            val speakLists = activeUserListWithStatus
            // The speak-list lookup is used only when the filtered list has exactly as many
            // entries as the user list; for example, 3 users against 2 non-teacher speakers falls
            // to the else branch.
            if (speakLists != null && speakLists.size == users.size) {
                val useId = iUserModel.userId
                val userModel = getMediaModelFromSpeakList(useId)
                if(userModel != null) {
                    // 从 speakQueue的 activeUserList中获取
                    holder.replaceUserCameraIv.isSelected = !userModel.isVideoOn
                    holder.replaceUserMicIv.isSelected = !userModel.isAudioOn
                } else if(isSelf(iUserModel)){
                    // 从 activeUserList中若拿不到，且是属于本身的，则根据自己的音视频状态来展示
                    holder.replaceUserCameraIv.isSelected = !presenter.isSelfVideoOn
                    holder.replaceUserMicIv.isSelected = !presenter.isSelfAudioOn
                } else {
                    // 既不是自己，也未获取到activeUserList中的信息，则表示当前用户视频和麦克风是关闭的
                    holder.replaceUserCameraIv.isSelected = true
                    holder.replaceUserMicIv.isSelected = true
                }
            } else {
                // Both default to false, so a user who is neither self nor in the player's map
                // shows camera and mic as off.
                var videoOn = false
                var audioOn = false
                if (isSelf(iUserModel)) {
                    // 这个中是属于本身的，则根据自己的音视频状态来展示
                    audioOn = presenter.isSelfAudioOn
                    videoOn = presenter.isSelfVideoOn
                } else {
                    // 从播放器的用户媒体信息中获取
                    val lpMediaModel: LPMediaModel? = getMediaModel(iUserModel)
                    if(lpMediaModel != null) {
                        lpMediaModel.let {
                            videoOn = it.videoOn
                            audioOn = it.audioOn
                        }
                    }
                }
                holder.replaceUserCameraIv.isSelected = !videoOn
                holder.replaceUserMicIv.isSelected = !audioOn
            }
            // Assistants get the presenter's custom label on a theme-colored background; other
            // users hide the label a recycled holder may still show.
            if (iUserModel.type == LPConstants.LPUserType.Assistant) {
                holder.replaceUserLabelTv.text = presenter.assistantCustomLabelText
                holder.replaceUserLabelTv.background = ThemeDataUtil.getCustomLabelBg(context, ThemeDataUtil.getColorFromThemConfigByColorId(context, R.color.bjy_base_assistant_custom_label_bg_color))
                holder.replaceUserLabelTv.visibility = View.VISIBLE
            } else {
                holder.replaceUserLabelTv.visibility = View.GONE
            }
        } else {
            // Positions beyond the user list show the vacancy text with icons and label hidden.
            holder.replaceUserNameTv.text = context.resources.getString(R.string.bjy_group_activeuser_dialog_vacancy)
            holder.replaceIconContainer.visibility = View.GONE
            holder.replaceUserLabelTv.visibility = View.GONE
        }
    }

    private fun isSelf(userModel: IUserModel): Boolean {
        // TextUtils.equals returns true when both ids are null and false when only one is.
        return TextUtils.equals(userModel.userId, presenter.router.liveRoom.currentUser.userId)
    }

    fun notifyCurrentActiveUserChange(activeUserListCur: List<IUserModel>) {
        // The selection indices are not reset, so after a new list the marked position may belong
        // to a different user.
        this.activeUserListCur = activeUserListCur
        filterTeacherFromSpeakUserList()
        notifyDataSetChanged()
    }

    /**
     * 过滤掉当前上台老师
     */
    private fun filterTeacherFromSpeakUserList() {
        // Read fresh from the speak queue each time, so the copy reflects the queue at call time.
        val speakLists: List<IMediaModel>? = presenter.router.liveRoom.speakQueueVM.activeUserList
        val userList = ArrayList<IMediaModel>()
        speakLists?.let {
            for (user in speakLists) {
                // Keeps every entry whose user type is not Teacher; a null queue leaves an empty
                // list rather than null.
                if (user.user.type != LPConstants.LPUserType.Teacher) {
                    userList.add(user)
                }
            }
        }
        activeUserListWithStatus = userList
    }

    private fun getMediaModelFromSpeakList(useId: String): IMediaModel? {
        // Set in init before any bind, so it is non-null here; returns the first entry with the
        // same userId.
        for (userModel in activeUserListWithStatus!!) {
            if (useId == userModel.user.userId) {
                return userModel
            }
        }
        return null
    }

    private fun getMediaModel(userModel: IUserModel): LPMediaModel? {
        val player: LPPlayer = presenter.router.liveRoom.player
        // Looks the user id up in the player's chmUserMediaModel map; an absent id gives null.
        return player.chmUserMediaModel[userModel.userId]
    }

    override fun getItemCount(): Int {
        // Example: maxActiveUsers 6 with this check enabled gives 7, and with 4 users the count is
        // min(7, 4) = 4.
        val enable1v1TeacherCanNotOffStage = presenter.router.liveRoom.onlineUserVM.enable1v1TeacherOffStage()
        var maxActive = presenter.router.liveRoom.maxActiveUsers
        if (enable1v1TeacherCanNotOffStage) {
            maxActive += 1
        }
        return minOf(maxActive, activeUserListCur.size)
    }

    /**
     * Looks up the row's views once so each bind reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var replaceIv: ImageView = view.findViewById(R.id.replace_iv)
        var replaceUserNameTv: TextView = view.findViewById(R.id.replace_user_name_tv)
        var replaceUserLabelTv: TextView = view.findViewById(R.id.replace_user_label_tv)
        var replaceIconContainer: LinearLayout = view.findViewById(R.id.replace_icon_container)
        var replaceUserCameraIv: ImageView = view.findViewById(R.id.replace_user_camera_iv)
        var replaceUserMicIv: ImageView = view.findViewById(R.id.replace_user_mic_iv)
    }
}
