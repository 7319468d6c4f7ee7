/*
 * Shows a read-only countdown for students. The starting duration comes from the timer model given
 * to the constructor, and each later timer-start event from the live room's tool box resets
 * timeDuration and remainSeconds and restarts the count. A one-second RxJava interval on the main
 * thread decrements remainSeconds and rewrites the text as mm : ss. Near or at the end the text
 * switches to a warning background with white text, and at the end a sound plays through a
 * SoundPool that onDestroy releases.
 */
package com.baijiayun.groupclassui.window.toolbox.timer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPTimerModel;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 学生端显示计时器窗口界面
 *
 */
public class StudentTimerWindow extends InteractiveBaseWindow {

    private TextView tvTimer;

    private long timeDuration;//时间总长度

    private Disposable disposableOfInterval;
    private Disposable disposableOfTimerStart;

    private long remainSeconds;//剩余时间

    private Drawable normalDrawable;
    private Drawable warningDrawable;

    //铃声播放器
    private SoundPool soundPool;

    /**
     * tvTimer must be looked up before initDrawable and init, since both write to it;
     * remainSeconds is set first because init reads it.
     */
    public StudentTimerWindow(Context context, LPTimerModel lpTimeModel) {
        super(context);
        timeDuration = remainSeconds = lpTimeModel.value.duration;
        tvTimer = $.id(R.id.student_timer_main_text).view();
        initDrawable();
        init();
    }

    private void initDrawable() {
        normalDrawable = ThemeDataUtil.getCommonWindowBg(context);
        warningDrawable = new DrawableBuilder()
                .solidColor(ContextCompat.getColor(context, R.color.bjysc_warning_color))
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build();
        tvTimer.setBackground(normalDrawable);
    }

    @Override
    protected View onCreateView(Context context) {
        setNeedShowShadow(true);
        return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_timer_student, null);
    }

    /**
     * The warning look is applied up front only when exactly 60 seconds remain. The countdown
     * starts here only for a positive duration, but a remote start always restarts it.
     */
    private void init() {
        setAllowTouch(true);

        setTimer(remainSeconds);
        showViewState(remainSeconds != 60);
        if (remainSeconds > 0) {
            startInterval();
        }
        disposableOfTimerStart = iRouter.getLiveRoom().getToolBoxVM().getObservableOfTimerStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpTimeModel -> {
                    timeDuration = remainSeconds = lpTimeModel.value.duration;
                    setTimer(remainSeconds);
                    showViewState(remainSeconds != 60);
                    startInterval();
                });
    }

    /**
     * Disposing the previous interval first keeps a single countdown alive when a new start
     * arrives. The first tick comes one second after subscribing, so the sound plays one tick
     * after 00 : 00 is shown: a duration of 2 shows 00 : 01, then 00 : 00, then stops and plays.
     */
    private void startInterval() {
        RxUtils.dispose(disposableOfInterval);
        disposableOfInterval = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (remainSeconds > 0) {
                        remainSeconds--;
                        setTimer(remainSeconds);

                        // Timers shorter than a minute never turn to warning here; a 90-second
                        // timer turns to warning when 60 seconds remain.
                        if (remainSeconds <= 60 && timeDuration >= 60) {
                            showViewState(false);
                        }
                    } else {
                        RxUtils.dispose(disposableOfInterval);
                        // The earlier pool is released before a new one replaces the field, so
                        // only one player is held.
                        if (soundPool != null) {
                            soundPool.release();
                        }
                        soundPool = BaseUIUtils.playAudio(context, R.raw.timer_end);
                        showViewState(false);
                    }
                });
    }

    /**
     * Minutes are not capped: 125 gives "02 : 05" and 6000 gives "100 : 00".
     */
    private void setTimer(long seconds) {
        long min = seconds / 60;
        long second = seconds % 60;

        String minStr = min > 9 ? String.valueOf(min) : "0" + min;
        String secondStr = second > 9 ? String.valueOf(second) : "0" + second;
        tvTimer.setText(String.format("%s : %s", minStr, secondStr));
    }

    /**
     * 设置计时的背景和字体颜色
     *
     * @param showMain 是否正常状态（否则为警告状态）
     */
    private void showViewState(boolean showMain) {
        tvTimer.setBackground(showMain ? normalDrawable : warningDrawable);
        tvTimer.setTextColor(showMain ? ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color) :
                ContextCompat.getColor(context, R.color.bjysc_live_white));
    }

    /**
     * Both subscriptions are dropped so no tick or start event touches the view after teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        RxUtils.dispose(disposableOfTimerStart);
        RxUtils.dispose(disposableOfInterval);
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
