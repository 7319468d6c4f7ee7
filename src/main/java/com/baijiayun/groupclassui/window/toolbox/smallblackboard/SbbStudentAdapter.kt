/*
 * A RecyclerView adapter that shows users as rows with a tappable icon and works in two modes.
 * When isSelectPage is true, tapping a row's icon takes that user out of studentList. Otherwise
 * the tap flips the user's flag in selectMap and redraws the row. In both modes the tap then
 * reports the user and the new flag to onSelectListener. Callers change the rows through setData,
 * the notifyItem overloads, setSelectList and clear, and each of these raises the matching
 * RecyclerView notification itself.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.models.imodels.IUserModel

class SbbStudentAdapter(val studentList: MutableList<IUserModel>,
                        val isSelectPage: Boolean = false)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_USER = 0
        private const val VIEW_TYPE_LOADING = 1
    }

    /**
     * Selection flags keyed by the user model's equality. A missing key counts as unselected, and
     * setData and notifyItemChanged leave keys in place with the value false.
     */
    private var selectMap: HashMap<IUserModel, Boolean> = hashMapOf()
    var onSelectListener: OnSelectListener? = null
    var isLoading: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_USER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bjy_group_item_sbb_student, parent, false)
                SbbStudentViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bjy_group_item_online_user_loadmore, parent, false)
                SbbLoadingViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SbbStudentViewHolder -> {
                val userModel = studentList[position]
                holder.nameTv.text = userModel.name
                holder.selectIv.setImageResource(
                    if (isSelectPage) R.drawable.bjy_group_ic_sbb_close
                    else R.drawable.bjy_group_sel_sbb_student_select
                )
                holder.selectIv.isSelected = selectMap[userModel] ?: false
                // The listener holds on to the userModel and position it had when the row was
                // bound.
                holder.selectIv.setOnClickListener {
                    val select = selectMap[userModel] ?: false
                    // The flag flips in both modes, so on the select page it is also stored for a
                    // row that is about to be removed.
                    selectMap[userModel] = !select
                    if (isSelectPage) {
                        // the bound position may be stale after earlier removals
                        val index = studentList.indexOf(userModel)
                        studentList.remove(userModel)
                        if (index != -1) {
                            this.notifyItemRemoved(index)
                        }
                    } else {
                        notifyItemChanged(position)
                    }
                    // Reports the flag after the toggle. For example, a first tap on an unselected
                    // user sends true.
                    onSelectListener?.select(userModel, selectMap[userModel] ?: false)
                }
            }
            else -> {
                (holder as SbbLoadingViewHolder).progressBar.isIndeterminate = true
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // While isLoading is set, only the final position is given the loading type.
            this.isLoading && position == itemCount - 1 -> VIEW_TYPE_LOADING
            else -> VIEW_TYPE_USER
        }
    }

    /**
     * Replaces every row. Each tracked user no longer in the list has its flag set to false.
     * Assigning to an existing key is not a structural change, so the HashMap iteration goes on.
     * These users are sent together in one unSelect call, which happens even when the batch is
     * empty.
     */
    fun setData(userModels: List<IUserModel>) {
        studentList.clear()
        studentList.addAll(userModels)
        // 清除掉以前选过现在已经不存在的人
        val removeList = mutableListOf<IUserModel>()
        selectMap.forEach {
            if (studentList.contains(it.key).not()) {
                removeList.add(it.key)
                selectMap[it.key] = false
            }
        }
        onSelectListener?.unSelect(removeList)
        notifyDataSetChanged()
    }

    /**
     * Appends the user, so the new row's index is the last one.
     */
    fun notifyItemInserted(userModel: IUserModel) {
        studentList.add(userModel)
        this.notifyItemInserted(itemCount - 1)
    }

    /**
     * Does nothing if the user is not shown. Otherwise it also removes the user's selection entry.
     */
    fun notifyItemRemoved(userModel: IUserModel) {
        val index = studentList.indexOf(userModel)
        if (index != -1) {
            studentList.remove(userModel)
            selectMap.remove(userModel)
            this.notifyItemRemoved(index)
        }
    }

    /**
     * Uses a full refresh because the indices of the removed users are not collected.
     */
    fun notifyItemRemoved(userModels: List<IUserModel>) {
        userModels.forEach {
            selectMap.remove(it)
        }
        studentList.removeAll(userModels)
        this.notifyDataSetChanged()
    }

    /**
     * Clears the selection of only the first equal user and redraws that one row. No listener
     * callback is made.
     */
    fun notifyItemChanged(userModel: IUserModel) {
        for ((index, user) in studentList.withIndex()) {
            if (user == userModel) {
                selectMap[user] = false
                notifyItemChanged(index)
                break
            }
        }
    }

    fun setSelectList(selectList: List<IUserModel>) {
        // The select page replaces its rows with the given users. The other page keeps its rows
        // and marks only the given users selected.
        if (isSelectPage) {
            studentList.clear()
            studentList.addAll(selectList)
        } else {
            selectMap.clear()
            selectList.forEach {
                selectMap[it] = true
            }
        }
        notifyDataSetChanged()
    }

    /**
     * The select page removes all its rows. The other page keeps its rows and removes every
     * selection. Neither mode calls the listener.
     */
    fun clear() {
        if (isSelectPage) {
            studentList.clear()
        } else {
            selectMap.clear()
        }
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return studentList.size
    }

    /**
     * select fires once for each icon tap. unSelect receives the batch of users that setData has
     * dropped.
     */
    interface OnSelectListener{
        fun select(userModel: IUserModel, selected: Boolean)

        fun unSelect(users: List<IUserModel>)
    }

    class SbbStudentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTv: TextView = itemView.findViewById(R.id.sbb_name_tv)
        val selectIv: ImageView = itemView.findViewById(R.id.sbb_select_iv)
    }

    class SbbLoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The progress bar for the loading row, which is set to indeterminate when bound.
         */
        var progressBar: ProgressBar = itemView.findViewById(R.id.item_online_user_progress) as ProgressBar
    }
}
