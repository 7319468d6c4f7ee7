/*
 * Lays out a dialog as a 330dp-wide panel pinned to the top-start corner, pushed down by an offset
 * from its arguments and filling the rest of the screen height. Subclasses decide whether the
 * system bottom menu is hidden. A chat message callback is kept until destroy.
 */
package com.baijiayun.groupclassui.base

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.kt.UtilsKt
import com.baijiayun.bjyutils.screen.DisplayUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.chat.preview.IChatMessageCallback
import com.baijiayun.livebase.base.BaseDialogFragment
import com.baijiayun.liveuibase.utils.ToastUtil

abstract class BaseGroupDialogFragment: BaseDialogFragment() {
    companion object {
        protected const val OFFSET_Y = "offsetY"
    }

    private var offsetY: Int = 0

    var callback: IChatMessageCallback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(context!!)

    /**
     * Defaults to true; overriding it to false leaves the bottom UI menu visible.
     */
    protected open fun hideUIMenu() = true

    protected open fun getContentBackgroundColor() = ContextCompat.getColor(contextReference, R.color.bjysc_half_black)

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        if (hideUIMenu()) {
            dialog?.window?.apply {
                DisplayUtils.hideBottomUIMenu(this)
            }
        }
        // With no arguments or no OFFSET_Y entry, offsetY stays 0 and the panel spans the full
        // screen height.
        arguments?.let { offsetY = it.getInt(OFFSET_Y) }
        windowParams.width = UtilsKt.getDp(330)
        // For example, a 1080 px screen with offsetY 120 gives a height of 960 starting at y =
        // 120.
        windowParams.height = DisplayUtils.getScreenHeightPixels(context!!) - offsetY
        windowParams.y = offsetY
        windowParams.gravity = Gravity.TOP or Gravity.START
    }

    // 显示提示
    protected open fun showToast(msg: String) {
        ToastUtil(context).setText(msg).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the callback reference once the fragment is destroyed.
        callback?.let { callback = null }
    }

    fun setChatMsgCallback(callback: IChatMessageCallback?) {
        this.callback = callback
    }

}
