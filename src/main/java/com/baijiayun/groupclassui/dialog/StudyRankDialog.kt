/*
 * Shows a non-cancelable dialog that ranks study-room users by study time, with a rank badge or
 * number, name, status and formatted duration on each row. A list given through setStudyRankList
 * before the view exists fills the ListView once in onViewCreated. If the host context is a
 * RouterListener, the dialog also subscribes to the router's StudyRankList subject and feeds each
 * later list to the adapter on the main thread. The empty-state layout is shown whenever the
 * current list is null or empty. The subscription lives until onDestroyView disposes it.
 */
package com.baijiayun.groupclassui.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.bjyutils.screen.DisplayUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment
import com.baijiayun.groupclassui.global.EventKey
import com.baijiayun.groupclassui.global.RouterListener
import com.baijiayun.groupclassui.util.convertTime
import com.baijiayun.livebase.widgets.view.StateTextView
import com.baijiayun.livecore.models.LPStudyUserStatus
import com.baijiayun.liveuibase.base.BaseAdapter
import com.baijiayun.liveuibase.base.ViewHolder
import com.baijiayun.liveuibase.utils.BaseUIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class StudyRankDialog : BaseGroupDialogFragment() {

    /**
     * Holds the current rows. It is set by setStudyRankList, either by the caller before showing
     * or by the router subscription.
     */
    private var lpStudyTimeRanks: List<LPStudyUserStatus>? = null
    private var disposableOfTimeRank: Disposable? = null

    override fun getLayoutId(): Int {
        return R.layout.bjysc_dialog_study_rank
    }

    private var studyRankAdapter: StudyRankAdapter? = null

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {

    }

    /**
     * This only stores the list. It must run before onViewCreated to affect the first render,
     * because only onViewCreated and the subscription read this field.
     */
    fun setStudyRankList(lpStudyTimeRanks: List<LPStudyUserStatus>) {
        this.lpStudyTimeRanks = lpStudyTimeRanks
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (context is RouterListener) {
            // observeOn posts emissions to the main thread's queue, so the callback runs after
            // this method returns, by which time the adapter setup below has run.
            val disposable = (context as RouterListener).router.getSubjectByKey<List<LPStudyUserStatus>>(
                EventKey.StudyRankList,
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // An empty or null emission shows the empty layout but leaves the previous
                    // rows and the stored list untouched.
                    if (it.isNullOrEmpty()) {
                        requireView().findViewById<View>(R.id.layoutEmpty).visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<View>(R.id.layoutEmpty).visibility = View.GONE
                        setStudyRankList(it)
                        // studyRankAdapter is created only when the first list was non-empty.
                        // Otherwise this step does nothing, and the update only hides the empty
                        // layout and stores the list.
                        studyRankAdapter?.apply {
                            setNewData(lpStudyTimeRanks)
                        }
                    }
                }
            disposableOfTimeRank = disposable
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // The divider, its 1dp height and the adapter are set up only in this branch, so an empty
        // first list leaves the ListView without an adapter.
        if (!lpStudyTimeRanks.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.layoutEmpty).visibility = View.GONE
            requireView().findViewById<ListView>(R.id.listView).divider = DrawableBuilder().solidColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.base_divider_line_other,
                ),
            ).build()
            requireView().findViewById<ListView>(R.id.listView).dividerHeight = getDp(1)
            studyRankAdapter = StudyRankAdapter(context)
            requireView().findViewById<ListView>(R.id.listView).adapter = studyRankAdapter
        } else {
            requireView().findViewById<View>(R.id.layoutEmpty).visibility = View.VISIBLE
        }

        studyRankAdapter?.apply {
            setNewData(lpStudyTimeRanks)
        }
    }

    override fun onStart() {
        super.onStart()
        // Outside taps never dismiss the dialog. ivClose is the on-screen way to close it.
        dialog?.setCanceledOnTouchOutside(false)
        view?.apply {
            BaseUIUtils.setRoundCorner(this, getDp(4F))
        }
    }

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        super.setWindowParams(windowParams)
        windowParams.apply {
            // The height is 330/376 of the screen height, so a 1080px screen gives 356400 / 376 =
            // 947.87, truncated to 947. A null context yields 0.
            height = ((context?.let { DisplayUtils.getScreenHeightPixels(it) } ?: 0) * 330F / 376).toInt()
            width = getDp(320)
            gravity = Gravity.CENTER
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops router updates after the view is gone, so the callback never calls requireView on
        // a destroyed view.
        RxUtils.dispose(disposableOfTimeRank)
    }

    class StudyRankAdapter(context: Context?) :
        BaseAdapter<LPStudyUserStatus>(context, R.layout.bjysc_item_study_rank, null) {
        /**
         * Every branch sets enabled state, text and rank background, so each row's content is
         * fully rewritten from the item.
         */
        override fun convert(helper: ViewHolder, item: LPStudyUserStatus, position: Int) {
            val status: String?
            if (item.isLeave == 1 || item.isHangUp == 1) {
                helper.convertView.findViewById<StateTextView>(R.id.tvStudyStatus).isEnabled = false
                helper.convertView.findViewById<StateTextView>(R.id.tvStudyDuration).isEnabled = false
                status = mContext.getString(R.string.bjysc_study_room_study_seat_leave)
            } else {
                helper.convertView.findViewById<StateTextView>(R.id.tvStudyStatus).isEnabled = true
                helper.convertView.findViewById<StateTextView>(R.id.tvStudyDuration).isEnabled = true
                // An active tutor shows the helping text, any other active user shows seat-up, and
                // an inactive user shows seat-down.
                status = if (item.isActive == 1) {
                    if (item.isTutor == 1) { // 辅导老师
                        mContext.getString(R.string.bjysc_study_room_tutor_status_helping)
                    } else {
                        mContext.getString(R.string.bjysc_study_room_study_seat_up)
                    }
                } else {
                    mContext.getString(R.string.bjysc_study_room_study_seat_down)
                }
            }

            helper.convertView.findViewById<StateTextView>(R.id.tvStudyStatus).text = status

            helper.convertView.findViewById<TextView>(R.id.tvStudyUserName).text = item.userName

            helper.convertView.findViewById<StateTextView>(R.id.tvStudyDuration).text = convertTime(item.duration)

            // Ranks 1–3 get an image background and blank text. Every other rank, including 0 or
            // negative values, clears the background and shows the number.
            when (item.rank) {
                1 -> {
                    helper.convertView.findViewById<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.uibase_ic_study_rank_1)
                    helper.convertView.findViewById<TextView>(R.id.tvRank).text = ""
                }
                2 -> {
                    helper.convertView.findViewById<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.uibase_ic_study_rank_2)
                    helper.convertView.findViewById<TextView>(R.id.tvRank).text = ""
                }
                3 -> {
                    helper.convertView.findViewById<TextView>(R.id.tvRank).setBackgroundResource(R.drawable.uibase_ic_study_rank_3)
                    helper.convertView.findViewById<TextView>(R.id.tvRank).text = ""
                }
                else -> {
                    helper.convertView.findViewById<TextView>(R.id.tvRank).background = null
                    helper.convertView.findViewById<TextView>(R.id.tvRank).text = item.rank.toString()
                }
            }
        }
    }
}
