/*
 * Shows a spinning turntable in a window with a themed close button, and drives its spins.
 * onCreateView inflates the layout, colours the turntable and close button from the theme, and
 * sends close clicks to the callback stored by setCloseListener. teacherTurn picks a result from 1
 * to 6 locally and returns it, while studentTurn spins to a result it is given. Both start a spin
 * only when the view is not already turning. onDestroy releases the turntable after the base
 * window's teardown.
 */
package com.baijiayun.groupclassui.window.toolbox.turntable

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.groupclassui.R
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.base.BaseWindow
import com.baijiayun.liveuibase.widgets.TurntableView

/**
 * 大转盘
 */
class TurntableWindow(context: Context) : BaseWindow(context) {
    private var turntable: TurntableView? = null
    private var closeBtn: LinearLayout? = null
    private var onClose: (() -> Unit)? = null

    override fun onCreateView(context: Context?): View {
        val view = View.inflate(context, R.layout.bjy_group_layout_turntable_window, null)
        turntable = view.findViewById(R.id.bjy_group_turntable_view)
        closeBtn = view.findViewById(R.id.bjy_group_turntable_close)

        turntable?.apply {
            setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color))
            setSectorColor(ThemeDataUtil.getColorFromThemeConfigByAttrIdWithAlpha(
                    context,
                    R.attr.base_theme_bottom_menu_text_color, 0.2f
            ))
            setCenterBottomColor(ThemeDataUtil.getColorFromThemeConfigByAttrIdWithAlpha(
                    context,
                    R.attr.base_theme_bottom_menu_text_color, 0.2f
            ))
        }
        closeBtn?.background = DrawableBuilder()
                .shape(1)
                .size(40, 40)
                .solidColor(
                        ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color)
                )
                .strokeWidth(1)
                .strokeColor(
                        ContextCompat.getColor(context!!, R.color.base_main_color_layer_10)
                )
                .build()
        closeBtn?.setOnClickListener {
            // Does nothing until setCloseListener has stored a callback.
            onClose?.invoke()
        }

        allowTouch = true
        return view
    }

    /**
     * 老师转
     */
    fun teacherTurn(): Int {
        // Math.random()*100 truncates to 0..99, and % 6 maps that to 0..5. For example, 0.83 gives
        // 83, and 83 % 6 = 5, so 6 is returned.
        val select = ((Math.random() * 100).toInt() % 6)
        // A request made during a spin is dropped. The method still returns the newly picked
        // number, even though the wheel keeps spinning to its earlier result.
        if (turntable?.isTurning != true)
            turntable?.startTurn((select + 1).toString(), 5)
        return select + 1
    }

    /**
     * 学生转
     */
    fun studentTurn(select: String) {
        if (turntable?.isTurning != true)
            turntable?.startTurn(select, 5)
    }

    fun setClickable(isClickable: Boolean) {
        turntable?.isClickable = isClickable
    }

    fun setCloseEnable(isEnable: Boolean) {
        closeBtn?.visibility = if (isEnable) View.VISIBLE else View.GONE
    }

    fun setCloseListener(close: (() -> Unit)) {
        onClose = close
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        turntable?.setOnClickListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy(), so the view is released last.
        turntable?.release()
    }
}
