/*
 * Shows a non-cancellable dialog with a running seconds counter and an end button. On view
 * creation it uses router to post false to the AttachAudio and AttachVideo subjects when the
 * recorder has them attached. Clicking the end button only calls endHangListener; the dialog does
 * not dismiss itself. The caller must set router and endHangListener before the view is created,
 * and onDestroyView stops the timer.
 */
package com.baijiayun.groupclassui.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.bjyutils.screen.DisplayUtils
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment
import com.baijiayun.groupclassui.global.EventCode
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.groupclassui.util.convertTime
import com.baijiayun.liveuibase.utils.BaseUIUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class StudyHangDialog() : BaseGroupDialogFragment() {

    private var standardTimer: Disposable? = null
    /**
     * Receives the dialog's root view on click; if it is null, the end button does nothing.
     */
    var endHangListener: View.OnClickListener? = null

    override fun getLayoutId(): Int {
        return R.layout.bjysc_dialog_study_hang
    }

    /**
     * When null, audio and video are left as they are.
     */
    var router: IRouter? = null

    override fun init(savedInstanceState: Bundle?, arguments: Bundle?) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvEndHang).background = DrawableBuilder().solidColor(ContextCompat.getColor(view.context, R.color.base_warning_color))
            .cornerRadius(view.context.resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
            .build()
        startTimer()
        router?.let {
            // Events are posted only for attached streams, so a stream that is already off is not
            // signalled again.
            if (it.liveRoom.recorder.isAudioAttached) {
                it.getPublishSubjectByKey<Any>(EventCode.AttachAudio).onNext(false)
            }
            if (it.liveRoom.recorder.isVideoAttached) {
                it.getPublishSubjectByKey<Any>(EventCode.AttachVideo).onNext(false)
            }
        }
        requireView().findViewById<TextView>(R.id.tvEndHang).setOnClickListener {
            endHangListener?.onClick(view)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun startTimer() {
        // Disposing any earlier timer first keeps repeated calls from running two counters at
        // once.
        RxUtils.dispose(standardTimer)
        // interval emits 0 at once and then 1, 2, ... each second, so the value is the number of
        // seconds since the dialog opened; after 75 ticks the text is convertTime(75).
        standardTimer = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val time = it.convertTime()
                requireView().findViewById<TextView>(R.id.tvHangDuration).text = time
            }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setCanceledOnTouchOutside(false)
        // Neither back nor an outside touch closes the dialog; leaving goes through
        // endHangListener.
        dialog?.setCancelable(false)
        view?.let {
            BaseUIUtils.setRoundCorner(it, getDp(4f))
        }

    }

    override fun setWindowParams(windowParams: WindowManager.LayoutParams) {
        super.setWindowParams(windowParams)
        // Height is the screen height scaled by 300/376, and width keeps a 440:300 ratio: a 752 px
        // screen gives 600 px by 880 px. With no context, both come out 0.
        windowParams.height = ((context?.let { DisplayUtils.getScreenHeightPixels(it) } ?: 0) * 300f / 376).toInt()
        windowParams.width = (windowParams.height * 440f / 300).toInt()
        windowParams.gravity = Gravity.CENTER
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the counter, whose ticks would otherwise call requireView after the view is
        // destroyed.
        RxUtils.dispose(standardTimer)

    }
}
