/*
 * Shows a dialog with a QR code for the "url" argument and a close button. The bitmap is generated
 * on the io scheduler and set on the main thread through a subscription kept in qrCodeDispose.
 * onStart gives the window a rounded themed background, and setWindowParams gives it a fixed
 * centred size. onDestroyView disposes the subscription so a late bitmap cannot reach a view that
 * no longer exists.
 */
package com.baijiayun.groupclassui.dialog

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.zxing.ZxingUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class QRcodeDialog : BaseGroupDialogFragment() {

    private var qrCodeDispose: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a "url" argument nothing is generated, and the image view keeps what the layout
        // gives it.
        arguments?.getString("url")?.let { url ->
            val width = view.resources.getDimensionPixelSize(R.dimen.bjy_base_ascamera_qrcode_size)
            // The same width is passed for both sides, so the code is square. The source emits at
            // most one bitmap and never completes; when generation returns null, nothing is
            // emitted and the image stays empty.
            qrCodeDispose = Observable.create<Bitmap> {
                ZxingUtils.generateQRCodeBitmap(url, width, width)?.let { bitmap ->
                    it.onNext(bitmap)
                }
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { bitmap ->
                    requireView().findViewById<AppCompatImageView>(R.id.ivQRcode).setImageBitmap(bitmap)
                }

        }
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        // The close icon is tinted with the theme's bottom-menu text colour so it matches the
        // current theme.
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).imageTintList = ColorStateList.valueOf(
            ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_bottom_menu_text_color))
    }

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {

    }

    override fun getLayoutId(): Int = R.layout.bjy_group_qrcode_dialog

    override fun onStart() {
        super.onStart()
        // Touches outside the window do not dismiss it, so the close button is the visible way
        // out.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.run{
            setBackgroundDrawable(DrawableBuilder().rectangle().run {
                solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(requireContext(), R.attr.base_theme_window_bg_color))
                cornerRadius(getDp(4))
                build()
            })
        }
    }

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        super.setWindowParams(windowParams)
        // The window size comes from container dimens, independent of the QR bitmap size read
        // above.
        windowParams.width = resources.getDimensionPixelSize(R.dimen.bjy_base_zxing_qrcode_container_width)
        windowParams.height = resources.getDimensionPixelSize(R.dimen.bjy_base_zxing_qrcode_container_height)
        windowParams.gravity = Gravity.CENTER
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops a pending emission from calling requireView, which throws once the
        // view is gone.
        RxUtils.dispose(qrCodeDispose)
    }
}
