/*
 * Shows the title and content of a study room note in a centred dialog with a fixed size, 500 by
 * 340 dp. The confirm button uses the theme's product colour and closes the dialog. onStart sets a
 * rounded window background from the theme and blocks dismissal by outside touches.
 */
package com.baijiayun.groupclassui.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.livecore.models.LPStudyRoomNote

class StudyNoteDialog() : BaseGroupDialogFragment() {

    /**
     * Must be assigned before the view is created, because it is read only in onViewCreated. When
     * it is null, the layout's own texts stay.
     */
    var studyRoomNote: LPStudyRoomNote? = null

    override fun getLayoutId(): Int {
        return R.layout.bjysc_dialog_study_note
    }

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvConfirm).background = DrawableBuilder().solidColor(ThemeDataUtil
            .getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
            .cornerRadius(view.context.resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
            .build()
        requireView().findViewById<TextView>(R.id.tvContent).letterSpacing = 0.05f
        requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // Allowing state loss keeps a tap that comes after the state is saved from throwing.
            dismissAllowingStateLoss()
        }
        studyRoomNote?.let {
            requireView().findViewById<TextView>(R.id.tvTitle).text = it.title
            requireView().findViewById<TextView>(R.id.tvContent).text = it.content
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.setBackgroundDrawable(
            DrawableBuilder().rectangle()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(requireContext(), R.attr.base_theme_window_bg_color))
                .cornerRadius(requireContext().resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build()
        )
    }

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        super.setWindowParams(windowParams)
        // The size is fixed in dp and does not adapt to the screen size, unlike StudyHangDialog.
        windowParams.width = getDp(500)
        windowParams.height = getDp(340)
        windowParams.gravity = Gravity.CENTER
    }
}
