/*
 * Builds a two-list student picker inside the given container, filled from the room's online-user
 * view model. The left list holds online students and the right list holds the picked ones. A pick
 * or unpick in either list updates the other list and the count label. The outer SelectListener
 * then gets the right list's users after each change made in the lists or by the clear button. A
 * subscription to online-user updates reloads the left list and its empty hint, and scrolling to
 * the last left row asks the view model for more users. createView must run before setSelectList
 * or getSelectUsers because the adapters are lateinit, and destroy ends the subscription.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.models.imodels.IUserModel
import com.baijiayun.liveuibase.utils.LinearLayoutWrapManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * 小黑板选择学生面板
 */
class SbbStudentSelectView(val iRouter: IRouter, val contentContainer: FrameLayout) {
    var selectListener: SelectListener? = null
    private var disposableOfOnlineUser: Disposable? = null
    /**
     * Set when a load-more request is sent and cleared on the next online-user emission, so a
     * scroll reaching the end sends only one request until new data arrives.
     */
    private var isLoading = false
    private var lastVisibleItem = 0
    private lateinit var studentAdapter: SbbStudentAdapter
    private lateinit var studentSelectAdapter: SbbStudentAdapter

    @SuppressLint("ClickableViewAccessibility")
    fun createView() {
        // inflate with a root attaches the layout to the container and returns the container
        // itself, so without this clear a second createView would stack a second layout.
        contentContainer.removeAllViews()
        val context = contentContainer.context
        val view = LayoutInflater.from(context).inflate(
                R.layout.bjy_group_layout_sbb_student_select, contentContainer
        )
        val studentSelectCountTv: TextView = view.findViewById(R.id.sbb_student_select_count_tv)
        val studentCountTv: TextView = view.findViewById(R.id.sbb_student_count_tv)
        val studentRecyclerView: RecyclerView = view.findViewById(R.id.sbb_student_recycler_view)
        val studentSelectRecyclerView: RecyclerView = view.findViewById(R.id.sbb_student_select_recycler_view)
        val noStudentIv: ImageView = view.findViewById(R.id.sbb_no_student_iv)
        val noStudentTv: TextView = view.findViewById(R.id.sbb_no_student_tv)

        val studentList = iRouter.liveRoom.onlineUserVM.studentList
        // Starts at 0 because the right adapter is created empty; setSelectList later corrects it.
        studentSelectCountTv.text = context.getString(R.string.bjy_group_sbb_student_select_count, 0)
        studentCountTv.text = context.getString(R.string.bjy_group_sbb_student_count, studentList.size)

        studentRecyclerView.layoutManager = LinearLayoutWrapManager(context)
        studentSelectRecyclerView.layoutManager = LinearLayoutWrapManager(context)

        // studentList is a Set (see the emission handler), so it is copied into a mutable list for
        // the left adapter.
        studentAdapter = SbbStudentAdapter(studentList.toMutableList(), false)
        studentSelectAdapter = SbbStudentAdapter(mutableListOf(), true)
        studentRecyclerView.adapter = studentAdapter
        studentSelectRecyclerView.adapter = studentSelectAdapter

        // Left-list events add users to or remove them from the right adapter; unSelect removes a
        // whole batch at once.
        studentAdapter.onSelectListener = (object : SbbStudentAdapter.OnSelectListener {
            override fun select(userModel: IUserModel, selected: Boolean) {
                if (selected) {
                    studentSelectAdapter.notifyItemInserted(userModel)
                } else {
                    studentSelectAdapter.notifyItemRemoved(userModel)
                }
                showSelectCount()
                selectListener?.select(studentSelectAdapter.studentList)
            }

            override fun unSelect(users: List<IUserModel>) {
                studentSelectAdapter.notifyItemRemoved(users)
                showSelectCount()
                selectListener?.select(studentSelectAdapter.studentList)
            }
        })
        // Right-list events only refresh the matching row in the left list, and unSelect does
        // nothing here.
        studentSelectAdapter.onSelectListener = (object : SbbStudentAdapter.OnSelectListener {
            override fun select(userModel: IUserModel, selected: Boolean) {
                studentAdapter.notifyItemChanged(userModel)
                showSelectCount()
                selectListener?.select(studentSelectAdapter.studentList)
            }

            override fun unSelect(users: List<IUserModel>) {

            }
        })

        // 清空选择
        view.findViewById<View>(R.id.sbb_student_clear_iv).setOnClickListener {
            // Both adapters are cleared before the count is redrawn, so the label and the listener
            // see an empty selection.
            studentSelectAdapter.clear()
            studentAdapter.clear()
            showSelectCount()
            selectListener?.select(studentSelectAdapter.studentList)
        }

        // 监听滚动，加载更多
        studentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (dy > 0) can trigger loading more.
                if (dy > 0) {
                    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutWrapManager?
                    lastVisibleItem = linearLayoutManager!!.findLastVisibleItemPosition()
                    // Example: with 20 rows, reaching last visible index 19 sends one request
                    // while isLoading is false.
                    if (!isLoading && lastVisibleItem == studentAdapter.itemCount - 1) {
                        isLoading = true
                        //触发加载下一页数据请求
                        iRouter.getLiveRoom().onlineUserVM.loadMoreUser()
                        studentAdapter.notifyDataSetChanged()
                    }
                }
            }
        })

        // Drops any subscription from an earlier createView so that only one stays active.
        RxUtils.dispose(disposableOfOnlineUser)
        disposableOfOnlineUser =
                iRouter.liveRoom.onlineUserVM.observableOfOnlineUser
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            isLoading = false
                            val studentListNow: Set<IUserModel> = iRouter.liveRoom.onlineUserVM.studentList
                            // Replaces the left list with the full current student set, and the
                            // count label is recomputed from the same set.
                            studentAdapter.setData(studentListNow.toMutableList())
                            studentCountTv.text = context.getString(R.string.bjy_group_sbb_student_count, studentListNow.size)
                            // 展示无学生提示
                            if (studentAdapter.studentList.isEmpty()) {
                                noStudentIv.visibility = View.VISIBLE
                                noStudentTv.visibility = View.VISIBLE
                            } else {
                                noStudentIv.visibility = View.GONE
                                noStudentTv.visibility = View.GONE
                            }
                        }

        // 展示无学生提示
        if (studentList.isEmpty()) {
            noStudentIv.visibility = View.VISIBLE
            noStudentTv.visibility = View.VISIBLE
        } else {
            noStudentIv.visibility = View.GONE
            noStudentTv.visibility = View.GONE
        }
    }

    /**
     * Applies an outside selection to both adapters but does not notify selectListener.
     */
    fun setSelectList(selectList: List<IUserModel>) {
        studentSelectAdapter.setSelectList(selectList)
        studentAdapter.setSelectList(selectList)
        showSelectCount()
    }

    private fun showSelectCount() {
        // findViewById returns null once destroy has emptied the container, and then no text is
        // set.
        contentContainer.findViewById<TextView>(R.id.sbb_student_select_count_tv)?.text =
                contentContainer.context.getString(R.string.bjy_group_sbb_student_select_count, studentSelectAdapter.itemCount)
    }

    /**
     * Returns the right adapter's list, which is the same object passed to selectListener.
     */
    fun getSelectUsers(): List<IUserModel> {
        return studentSelectAdapter.studentList
    }

    fun destroy() {
        // Ends the online-user subscription before the views are removed, so later emissions no
        // longer reach the removed views.
        RxUtils.dispose(disposableOfOnlineUser)
        contentContainer.removeAllViews()
    }

    interface SelectListener {
        fun select(users: List<IUserModel>)
    }
}
