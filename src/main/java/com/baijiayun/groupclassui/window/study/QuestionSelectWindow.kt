/*
 * Builds a two-row popup menu: a quick-question row that reports position 0 and a question-record
 * row that reports position 1, each closing the popup after notifying itemClickListener. The first
 * row is pinned to the top of a ConstraintLayout and the second is pinned below it. The record row
 * can carry a small red dot, kept in the container's tag so an event subscription can hide it
 * later. The two subscriptions made in init stay active until onDestroy disposes them.
 */
package com.baijiayun.groupclassui.window.study

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.EventKey
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.utils.BaseUIUtils
import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class QuestionSelectWindow(context: Context, val router: IRouter, hasDot: Boolean) : BaseAutoArrangePopupWindow(context) {
    var itemClickListener: OnItemClickListener? = null
    private var disposableOfNewMsg: Disposable? = null
    private var disposableOfNewMsgClose: Disposable? = null

    init {
        val contentParent = ConstraintLayout(context)
        setDirectionMode(1)
        contentParent.background = DrawableBuilder()
                .cornerRadius(context.resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeColor(ContextCompat.getColor(context, R.color.base_bg_stroke_10))
                .strokeWidth(1)
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                .build()
        BaseUIUtils.setRoundCorner(contentParent, context.resources.getDimension(R.dimen.bjy_base_common_bg_radius))

        val txtQuestion = addTextView(contentParent, isAddDiv = true, text = context.getString(R.string.bjysc_study_room_quick_question))
        txtQuestion.setOnClickListener {
            itemClickListener?.onItemClick(0)
            dismiss()
        }

        // hasDot only sets the dot's starting visibility; the dot view is added either way.
        val txtQuestionRecord = addTextView(contentParent, txtQuestion, context.getString(R.string.bjysc_study_room_question_record), isAddDiv = false, showDot = hasDot)
        txtQuestionRecord.setOnClickListener {
            itemClickListener?.onItemClick(1)
            dismiss()
        }
        createView(contentParent, false)

        // Each tutor answer closes the popup; observeOn moves this to the main thread because
        // dismiss touches views.
        disposableOfNewMsg = router.liveRoom.studyRoomVM.observableOfTutorAnswer
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    dismiss()
                }
        disposableOfNewMsgClose = router.getSubjectByKey<DisplayStudyQuestion>(EventKey.DisplayStudyQuestion)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The tag is non-null only once addTextView has added a dot, so opening the
                    // question record hides the badge while this popup exists.
                    if (it == DisplayStudyQuestion.Question_Record_Open && contentParent.tag != null) {
                        val dot = contentParent.tag as View
                        dot.visibility = View.GONE
                    }
                }
    }

    /**
     * Adds one themed, full-width row below topTextView, or at the parent top when it is null, and
     * returns it so the caller can attach a click handler. Each row gets a generated id because
     * the next row and the dot are constrained to it. A null showDot skips the dot, but the
     * default false is not null, so a hidden dot is still added.
     */
    private fun addTextView(contentParent: ConstraintLayout, topTextView: TextView? = null, text: String, isAddDiv: Boolean = false, showDot: Boolean? = false): TextView {
        val txt = TextView(this.context).apply {
            this.id = View.generateViewId()
            this.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color))
        }

        val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        if (topTextView == null) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            layoutParams.topToBottom = topTextView.id
        }

        val padding = getDp(8)
        txt.setPadding(padding * 2, padding, padding * 2, padding)
        txt.text = text
        // The pressed state fills with the product color; the normal state is an empty drawable
        // built with no options.
        val colorDrawable = DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color)).build()
        txt.background = StateListDrawableBuilder()
                .normal(DrawableBuilder().build())
                .pressed(colorDrawable)
                .build()
        contentParent.addView(txt, layoutParams)

        if (isAddDiv) {
            val txtDiv = TextView(this.context).apply {
                this.setBackgroundColor(ContextCompat.getColor(context, R.color.base_divider_line_other))
            }
            val layoutParamsDiv = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))
            layoutParamsDiv.topToBottom = txt.id
            contentParent.addView(txtDiv, layoutParamsDiv)
        }

        if (showDot != null) {
            val imgDot = ImageView(this.context).apply {
                this.id = View.generateViewId()
                this.setImageResource(R.drawable.shape_red_exclamation)
            }
            val size = getDp(6)
            val layoutParamsDot = ConstraintLayout.LayoutParams(size, size)
            layoutParamsDot.topToTop = txt.id
            layoutParamsDot.endToEnd = txt.id
            // Puts the 6dp dot's centre on the corner of the text area: with 8dp padding, the end
            // margin is 16 - 3 = 13dp and the top margin is 8 - 3 = 5dp.
            layoutParamsDot.marginEnd = padding * 2 - size / 2
            layoutParamsDot.topMargin = padding - size / 2

            // Each new dot overwrites the tag, so after init it holds the dot of the last row
            // added, the record row.
            contentParent.tag = imgDot
            imgDot.visibility = if (showDot == true) View.VISIBLE else View.GONE
            contentParent.addView(imgDot, layoutParamsDot)
        }


        return txt
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun initViewDataHashMap() {
    }

    /**
     * The owner must call this, because the window never disposes its own subscriptions; skipping
     * it keeps both streams delivering to this instance.
     */
    fun onDestroy() {
        RxUtils.dispose(disposableOfNewMsg)
        RxUtils.dispose(disposableOfNewMsgClose)
    }

    override fun show(anchor: View?) {
        showWithViewOfDirection(anchor, 1)
    }
}
