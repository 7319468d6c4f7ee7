/*
 * Extends the note dialog with the negative button and checkbox hidden, and can run a per-second
 * countdown while its view exists. When hasTimer is true, onViewCreated starts an interval on the
 * main thread that reports each tick to countDownListener and calls onTimeOut at the final tick.
 * onDestroyView disposes the interval. hasTimer and setTimerCount only take effect if set before
 * the view is created.
 */
package com.baijiayun.groupclassui.dialog

import android.os.Bundle
import android.view.View
import com.baijiayun.bjyutils.kt.getDp
import com.baijiayun.bjyutils.reactivex.RxUtils
import com.baijiayun.livebase.widgets.dialog.NoteDialog
import com.baijiayun.livecore.listener.OnCountDownListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class TimerNoteDialog : NoteDialog() {

    init {
        hideNegativeButton = true
        hideCheckBox = true
    }

    private var positiveTextWidth = -1
    private var counter: Long = 5
    private var disposableOfTimer: Disposable? = null
    var countDownListener: OnCountDownListener? = null
    var hasTimer = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A width of -1 means unset. The button then gets 140dp with a timer and 120dp without
        // one.
        if (positiveTextWidth != -1) {
            tvPositive.width = positiveTextWidth
        } else {
            if (hasTimer) {
                tvPositive.width = getDp(140)
            } else {
                tvPositive.width = getDp(120)
            }
        }
        if (hasTimer) {
            // The first tick fires immediately with 0, and take(counter + 1) yields ticks 0
            // through counter. With the default 5, ticks 0..5 span five seconds and onTimeOut
            // fires at tick 5.
            disposableOfTimer = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .take(counter + 1)
                .subscribe {
                    countDownListener?.onTimeCountDown(it.toInt(), counter.toInt())
                    if (it == counter) {
                        countDownListener?.onTimeOut()
                    }
                }
        }
    }

    /**
     * This is read only when onViewCreated starts the timer, so changing it afterwards does not
     * alter a running countdown.
     */
    fun setTimerCount(counter: Long) {
        this.counter = counter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        RxUtils.dispose(disposableOfTimer)
    }
}
