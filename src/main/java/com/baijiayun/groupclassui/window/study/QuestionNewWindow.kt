/*
 * Shows a small themed popup with one tappable row; a tap reports position 0 to itemClickListener
 * and closes the popup. The constructor builds a rounded, stroked vertical container, adds the
 * row, measures the row's natural width and hands the container to createView. show then turns
 * that stored width into a horizontal offset before placing the popup against the anchor.
 */
package com.baijiayun.groupclassui.window.study

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.utils.BaseUIUtils
import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow

class QuestionNewWindow(context: Context, val router: IRouter) : BaseAutoArrangePopupWindow(context) {
    var itemClickListener: OnItemClickListener? = null
    /**
     * Natural width of the single row in pixels, set once in init and read by show; it stays 0 if
     * measuring never ran.
     */
    private var viewWidth = 0

    init {
        val contentParent = LinearLayout(context)
        contentParent.orientation = LinearLayout.VERTICAL
        setDirectionMode(1)
        contentParent.background = DrawableBuilder()
                .cornerRadius(context.resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeColor(ContextCompat.getColor(context, R.color.base_bg_stroke_10))
                .strokeWidth(1)
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                .build()
        BaseUIUtils.setRoundCorner(contentParent, context.resources.getDimension(R.dimen.bjy_base_common_bg_radius))

        val txtNewMsg = addViews(contentParent, context.getString(R.string.bjysc_study_room_question_new_msg))
        txtNewMsg.setOnClickListener {
            itemClickListener?.onItemClick(0)
            dismiss()
        }
        // Nothing is laid out yet inside init, so the row is measured with no size limits to get
        // the width its text and padding need; without this, measuredWidth would still be 0.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        txtNewMsg.measure(unspecified, unspecified)
        viewWidth = txtNewMsg.measuredWidth
        createView(contentParent, false)
    }

    private fun addViews(contentParent: LinearLayout, text: String): View {
        val txtQuestion = TextView(this.context).apply {
            this.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color))
        }

        // Full-width row, with getDp(8) as the padding unit: 16dp left and right, 8dp top and
        // bottom.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER

        val padding = getDp(8)
        txtQuestion.setPadding(padding * 2, padding, padding * 2, padding)
        txtQuestion.text = text
        contentParent.addView(txtQuestion, layoutParams)

        return txtQuestion
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun initViewDataHashMap() {
    }

    override fun show(anchor: View?) {
        // The offset is minus half the row width, using integer division: a 201 px row gives -100.
        initCustomOffset(-viewWidth / 2, 0)
        showWithViewOfDirection(anchor, 1)
    }
}
