/*
 * Shows a popup of study-room modes: a tutor row and a discuss row, each only when studyRoomVM
 * enables it, then a self-study row that is always present. Each row is inflated from a layout
 * holding an icon and a label. The row matching studyRoomMode at construction is highlighted. A
 * tap calls itemClickListener with that row's mode only when it differs from the mode read at tap
 * time, and always closes the popup. Rows are added top to bottom in that order, each followed by
 * a one-dp divider.
 */
package com.baijiayun.groupclassui.window.study

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.utils.BaseUIUtils
import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow

class StudyModeWindow(context: Context, val router: IRouter) : BaseAutoArrangePopupWindow(context) {
    var itemClickListener: OnItemClickListener? = null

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

        // The tutor row exists only when the room enables tutor mode; otherwise the list starts
        // with discuss or self-study.
        if (router.liveRoom.studyRoomVM.enableTutorMode()) {
            val txtTutor = addViews(contentParent, context.getString(R.string.bjysc_study_room_mode_tutor),
                    R.drawable.bjysc_ic_mode_tutor)
            txtTutor.setOnClickListener {
                // The mode is compared at tap time, not at construction, so picking the mode
                // already active just closes the popup without a callback.
                if (router.liveRoom.studyRoomVM.studyRoomMode != LPConstants.StudyRoomMode.Tutor) {
                    itemClickListener?.onItemClick(LPConstants.StudyRoomMode.Tutor)
                }
                dismiss()
            }
            // Highlights the active mode. The background takes the product color on every API
            // level, while the icon tint and text color use the positive text color only on API 21
            // and above, where ImageView tint lists exist.
            if (router.liveRoom.studyRoomVM.studyRoomMode == LPConstants.StudyRoomMode.Tutor) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val color = ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_positive_text_color)
                    txtTutor.findViewById<AppCompatImageView>(R.id.ivMode).imageTintList = ColorStateList.valueOf(color)
                    txtTutor.findViewById<TextView>(R.id.tvMode).setTextColor(color)
                }
                txtTutor.setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
            }
        }

        // The discuss row follows the same enable, compare-before-notify and highlight rules as
        // the tutor row.
        if (router.liveRoom.studyRoomVM.enableDiscussMode()) {
            val txtDiscuss = addViews(contentParent, context.getString(R.string.bjysc_study_room_mode_discuss),
                    R.drawable.bjysc_ic_mode_discuss)
            txtDiscuss.setOnClickListener {
                if (router.liveRoom.studyRoomVM.studyRoomMode != LPConstants.StudyRoomMode.Discuss) {
                    itemClickListener?.onItemClick(LPConstants.StudyRoomMode.Discuss)
                }
                dismiss()
            }
            if (router.liveRoom.studyRoomVM.studyRoomMode == LPConstants.StudyRoomMode.Discuss) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val color = ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_positive_text_color)
                    txtDiscuss.findViewById<AppCompatImageView>(R.id.ivMode).imageTintList = ColorStateList.valueOf(color)
                    txtDiscuss.findViewById<TextView>(R.id.tvMode).setTextColor(color)
                }
                txtDiscuss.setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
            }
        }

        // The self-study row has no enable check, so the popup always has at least this one row.
        val txtStudy = addViews(contentParent, context.getString(R.string.bjysc_study_room_mode_study),
                R.drawable.bjysc_ic_mode_study)
        txtStudy.setOnClickListener {
            if (router.liveRoom.studyRoomVM.studyRoomMode != LPConstants.StudyRoomMode.SelfStudy) {
                itemClickListener?.onItemClick(LPConstants.StudyRoomMode.SelfStudy)
            }
            dismiss()
        }
        if (router.liveRoom.studyRoomVM.studyRoomMode == LPConstants.StudyRoomMode.SelfStudy) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val color = ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_positive_text_color)
                txtStudy.findViewById<AppCompatImageView>(R.id.ivMode).imageTintList = ColorStateList.valueOf(color)
                txtStudy.findViewById<TextView>(R.id.tvMode).setTextColor(color)
            }
            txtStudy.setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
        }
        createView(contentParent, false)
    }

    /**
     * Inflates one mode row, sets its icon and label, appends it and returns the inflated root, so
     * callers can set its click handler and look up ivMode and tvMode for highlighting. Inflating
     * with a null parent means the row is added with the LinearLayout's default layout params.
     * isAddDiv defaults to true and no call here passes false, so a divider also follows the last
     * row.
     */
    private fun addViews(contentParent: LinearLayout, text: String, @DrawableRes resId: Int, isAddDiv: Boolean = true): View {
        val txtModeMode = View.inflate(this.context, R.layout.bjysc_window_study_mode, null)
        txtModeMode.findViewById<AppCompatImageView>(R.id.ivMode).setImageResource(resId)
        txtModeMode.findViewById<TextView>(R.id.tvMode).text = text

        contentParent.addView(txtModeMode)

        if (isAddDiv) {
            val txtDiv = TextView(this.context).apply {
                this.setBackgroundColor(ContextCompat.getColor(context, R.color.base_divider_line_other))
            }
            val layoutParamsDiv = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1))
            contentParent.addView(txtDiv, layoutParamsDiv)
        }

        return txtModeMode
    }

    interface OnItemClickListener {
        /**
         * Receives the chosen mode itself rather than a row position, because which rows exist,
         * and so their positions, depends on the enabled modes.
         */
        fun onItemClick(studyRoomMode: LPConstants.StudyRoomMode)
    }

    override fun initViewDataHashMap() {
    }

    override fun show(anchor: View?) {
        showWithViewOfDirection(anchor, 1)
    }
}
