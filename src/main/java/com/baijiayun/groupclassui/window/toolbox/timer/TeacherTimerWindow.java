/*
 * Lets the teacher enter a countdown as four digit fields, publish it to the room and revoke it. A
 * publish click reads the digits into seconds, starts a local one-second countdown and sends a
 * timer-start request. Start and revoke events from other users are mirrored when isAdmin() holds.
 * The isPublish flag tells the shared text watcher to ignore the digit rewrites the countdown
 * makes. Closing the window revokes the timer and destroys the component. The last published
 * digits can be read and restored by the caller.
 */
package com.baijiayun.groupclassui.window.toolbox.timer;

import android.content.Context;
import android.media.SoundPool;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.widgets.SimpleTextWatcher;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPDataUserModel;
import com.baijiayun.livecore.models.LPTimerModel;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * 老师端计时器窗口界面
 **/
public class TeacherTimerWindow extends BaseTitledWindow {

    private EditText etMinHigh;
    private EditText etMinLow;
    private EditText etSecondHigh;
    private EditText etSecondLow;
    private TextView tvPublish;
    private Disposable timeDisposable;

    /**
     * True from publish until revoke; while true the text watcher ignores the digit updates made
     * by setTimer.
     */
    private boolean isPublish;//是否在倒计时中

    private CompositeDisposable disposables;

    private long timeDuration;//时间总长度
    private long remainSeconds;//剩余时间

    private SoundPool soundPool;//铃声播放器

    /**
     * Four digits in field order (minute tens, minute ones, second tens, second ones), filled on
     * each local publish.
     */
    private long[] lastTimerSetting;//保存的用户上次输入的计时

    public TeacherTimerWindow(Context context) {
        super(context);
        init(context);
    }

    /**
     * timeDuration is set before init so the final check in init starts the countdown at once; the
     * other constructor leaves it 0 and opens in edit mode.
     */
    public TeacherTimerWindow(Context context, LPTimerModel lpTimeModel) {
        super(context);
        timeDuration = lpTimeModel.value.duration;
        init(context);
    }

    private void init(Context context) {
        title(context.getResources().getString(R.string.bjysc_tool_box_timer))
                .showClose(true)
                .showFull(false)
                .showSync(false)
                .showScaleIcon(false);
        disposables = new CompositeDisposable();
        tvPublish = $.id(R.id.tv_publish).view();
        // Selected means the button publishes; publish clears it so the next click revokes.
        tvPublish.setSelected(true);
        etMinHigh = $.id(R.id.et_min_high).view();
        etMinLow = $.id(R.id.et_min_low).view();
        etSecondHigh = $.id(R.id.et_second_high).view();
        etSecondLow = $.id(R.id.et_second_low).view();
        // Puts 5 in the minute ones field as the default entry.
        etMinLow.setText(String.valueOf(5));

        etMinHigh.addTextChangedListener(textWatcher);
        etMinLow.addTextChangedListener(textWatcher);
        etSecondHigh.addTextChangedListener(textWatcher);
        etSecondLow.addTextChangedListener(textWatcher);
        TextView tvRisk = $.id(R.id.tv_risk).view();
        tvRisk.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        disposables.add(iRouter.getLiveRoom().getToolBoxVM().getObservableOfTimerStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpTimeModel -> {
                    // Events sent by the current user are skipped, since the local click has
                    // already run publish or revoke.
                    if (isAdmin() && !isSelf(lpTimeModel.userId)) {
                        timeDuration = remainSeconds = lpTimeModel.value.duration;
                        publish(timeDuration);
                    }
                }));
        disposables.add(iRouter.getLiveRoom().getToolBoxVM().getObservableOfTimerRevoke()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataUserModel -> {
                    if (isAdmin() && !isSelf(dataUserModel.userId)) {
                        revoke();
                    }
                }));
        // Closing asks the room to destroy the timer component and revoke it, then emits false on
        // the TeacherTimerWindow subject.
        ivClose.setOnClickListener(v -> {
            sendRequestComponentDestroy();
            sendRequestTimerRevoke();
            closeSelf();
        });
        // throttleFirst drops repeat clicks within 500 ms so one quick double press cannot publish
        // and then revoke.
        disposables.add($.id(R.id.tv_publish).clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view -> {
                    // The toast asks for a time when the text watcher has disabled the button.
                    if (!tvPublish.isEnabled()) {
                        showToastMessage("请填入时间，时间不能为空");
                        return;
                    }
                    if (tvPublish.isSelected()) {
                        saveTimerSetting();
                        // publish sets remainSeconds to this duration, so the start request
                        // carries the full length; fields 0,5,0,0 send 300.
                        timeDuration = getTimerSeconds();
                        publish(timeDuration);
                        sendRequestTimerStart(remainSeconds);
                    } else {
                        sendRequestTimerRevoke();
                        revoke();
                    }
                }));
        if (timeDuration > 0) {
            publish(timeDuration);
        }
    }

    /**
     * 把计时设置保存到变量中
     */
    private void saveTimerSetting() {
        // Runs only after the enabled check, so all four fields are non-empty when they are
        // parsed.
        lastTimerSetting = new long[]{
                Long.parseLong(etMinHigh.getText().toString()),
                Long.parseLong(etMinLow.getText().toString()),
                Long.parseLong(etSecondHigh.getText().toString()),
                Long.parseLong(etSecondLow.getText().toString()),
        };
    }

    public long[] getLastTimerSetting() {
        return lastTimerSetting;
    }

    /**
     * Arrays that are null or not exactly four long are ignored; each setText fires the text
     * watcher, which re-checks whether publishing is allowed.
     */
    public void recoverTimerSetting(long[] timer) {
        if (timer != null && timer.length == 4) {
            etMinHigh.setText(String.valueOf(timer[0]));
            etMinLow.setText(String.valueOf(timer[1]));
            etSecondHigh.setText(String.valueOf(timer[2]));
            etSecondLow.setText(String.valueOf(timer[3]));
        }
    }

    @Override
    protected void onCreateContentView(Context context) {
        View.inflate(context, R.layout.bjy_group_window_timer_teacher_content, rlContentContainer);
    }

    private boolean isSelf(String userId) {
        return TextUtils.equals(iRouter.getLiveRoom().getCurrentUser().getUserId(), userId);
    }

    private void closeSelf() {
        iRouter.getSubjectByKey(EventKey.TeacherTimerWindow).onNext(false);
    }

    /**
     * isPublish is set before setTimer so the watcher returns early on the four setText calls
     * instead of changing the button state. A duration of exactly 60 starts in the warning look;
     * longer ones turn to it later in startTime.
     */
    private void publish(long seconds) {
        timeDuration = seconds;
        remainSeconds = seconds;
        showViewState(remainSeconds != 60);
        isPublish = true;

        setTimer(timeDuration);
        showEditable(false);
        tvPublish.setSelected(false);
        tvPublish.setText(getString(R.string.bjysc_revoke));

        startTime();
    }

    /**
     * isPublish is cleared before setTimer, so the watcher re-checks the restored digits and sets
     * the enabled state. The fields show the full duration again, not the time left.
     */
    private void revoke() {
        RxUtils.dispose(timeDisposable);
        isPublish = false;

        setTimer(timeDuration);
        showEditable(true);
        showViewState(true);
        tvPublish.setSelected(true);
        tvPublish.setText(getString(R.string.bjysc_timer_publish));
    }

    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isPublish) {
                return;
            }
            if (TextUtils.isEmpty(s)) {
                tvPublish.setSelected(false);
                tvPublish.setEnabled(false);
            } else {
                boolean isNotLegal = false;
                if (TextUtils.isEmpty(etMinHigh.getText()) ||
                        TextUtils.isEmpty(etMinLow.getText()) ||
                        TextUtils.isEmpty(etSecondHigh.getText()) ||
                        TextUtils.isEmpty(etSecondLow.getText())) {
                    isNotLegal = true;
                } else if (!isLegal()) {
                    isNotLegal = true;
                }
                tvPublish.setSelected(!isNotLegal);
                tvPublish.setEnabled(!isNotLegal);
            }
        }
    };

    /**
     * Replaces any running interval. When remainSeconds is 0 on a tick the sound plays and the
     * interval stops, and the decrement branch is skipped, so the sound comes one tick after 00 :
     * 00 is shown.
     */
    private void startTime() {
        RxUtils.dispose(timeDisposable);
        timeDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (remainSeconds == 0) {
                        if (soundPool != null) {
                            soundPool.release();
                        }
                        soundPool = BaseUIUtils.playAudio(context, R.raw.timer_end);
                        RxUtils.dispose(timeDisposable);
                        showViewState(false);
                    }
                    if (remainSeconds > 0) {
                        remainSeconds--;
                        setTimer(remainSeconds);
                        // Timers under a minute keep the normal look until the end.
                        if (remainSeconds <= 60 && timeDuration >= 60) {
                            showViewState(false);
                        }
                    }
                });
    }

    private boolean isLegal() {
        //时间不能为零
        return getTimerSeconds() > 0;
    }

    /**
     * Splits the value into four digit fields: 750 gives minutes 12 and seconds 30, so 1, 2, 3, 0.
     * At 100 minutes or more, two digits go into the minute tens field.
     */
    private void setTimer(long seconds) {
        long min = seconds / 60;
        long second = seconds % 60;

        etMinHigh.setText(String.valueOf(min / 10));
        etMinLow.setText(String.valueOf(min % 10));
        etSecondHigh.setText(String.valueOf(second / 10));
        etSecondLow.setText(String.valueOf(second % 10));
    }

    /**
     * Turning off focusability and the cursor blocks typing while counting without disabling the
     * fields, which showViewState controls separately.
     */
    private void showEditable(boolean isEdit) {
        etMinHigh.setFocusable(isEdit);
        etMinLow.setFocusable(isEdit);
        etSecondHigh.setFocusable(isEdit);
        etSecondLow.setFocusable(isEdit);
        etMinHigh.setFocusableInTouchMode(isEdit);
        etMinLow.setFocusableInTouchMode(isEdit);
        etSecondHigh.setFocusableInTouchMode(isEdit);
        etSecondLow.setFocusableInTouchMode(isEdit);
        etMinHigh.setCursorVisible(isEdit);
        etMinLow.setCursorVisible(isEdit);
        etSecondHigh.setCursorVisible(isEdit);
        etSecondLow.setCursorVisible(isEdit);
    }

    /**
     * 设置计时字体颜色改变
     *
     * @param isNormal 是否正常状态
     */
    private void showViewState(boolean isNormal) {
        // In the warning state the digit fields are disabled and the tv_risk text takes the
        // warning colour.
        etMinHigh.setEnabled(isNormal);
        etMinLow.setEnabled(isNormal);
        etSecondHigh.setEnabled(isNormal);
        etSecondLow.setEnabled(isNormal);
        if (isNormal) {
            TextView tvRisk = $.id(R.id.tv_risk).view();
            tvRisk.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        } else {
            TextView tvRisk = $.id(R.id.tv_risk).view();
            tvRisk.setTextColor(ContextCompat.getColor(context, R.color.bjysc_warning_color));
        }
    }

    private void sendRequestTimerStart(long seconds) {
        LPTimerModel lpTimerModel = new LPTimerModel();
        LPTimerModel.ValueBean valueBean = new LPTimerModel.ValueBean();
        valueBean.duration = seconds;
        lpTimerModel.value = valueBean;
        iRouter.getLiveRoom().getToolBoxVM().requestTimerStart(lpTimerModel);
    }

    private void sendRequestTimerRevoke() {
        iRouter.getLiveRoom().getToolBoxVM().requestTimerRevoke();
    }

    private void sendRequestComponentDestroy() {
        iRouter.getLiveRoom().getToolBoxVM().requestComponentDestroy(LPConstants.ComponentType.Timer);
    }

    /**
     * A parse failure is logged, and whatever was not yet assigned stays 0. If the minutes fail,
     * both parts stay 0; if only the seconds fail, the minutes still count. Fields 1,2,3,0 give
     * 12*60+30 = 750.
     */
    private long getTimerSeconds() {
        long min = 0, second = 0;
        try {
            min = Long.parseLong(etMinHigh.getText().toString()) * 10 +
                    Long.parseLong(etMinLow.getText().toString());
            second = Long.parseLong(etSecondHigh.getText().toString()) * 10 +
                    Long.parseLong(etSecondLow.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return min * 60 + second;
    }

    @Override
    public void onDestroy() {
        // The watchers are removed before super.onDestroy. The pool is set to null after release,
        // so a second call skips the release.
        if (disposables != null) {
            disposables.dispose();
        }
        RxUtils.dispose(timeDisposable);
        etMinHigh.removeTextChangedListener(textWatcher);
        etMinLow.removeTextChangedListener(textWatcher);
        etSecondHigh.removeTextChangedListener(textWatcher);
        etSecondLow.removeTextChangedListener(textWatcher);
        super.onDestroy();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
