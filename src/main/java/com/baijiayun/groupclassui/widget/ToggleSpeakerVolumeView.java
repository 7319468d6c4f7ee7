/*
 * Pill-shaped slider that shows and sets the voice-call stream volume. At start it reads the
 * stream's maximum and current level from the audio service. onDraw fills a rounded track and
 * overlays a filled portion whose width is current divided by max. A horizontal drag maps the
 * finger position to a level and writes it to the stream and to the listener. Volume keys step the
 * level by one, updating the stream and the bar but not the listener.
 */
package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;

public class ToggleSpeakerVolumeView extends View {
    private RectF rect;
    private Paint paint;

    private AudioManager mAudioManager;

    /**
     * Volume levels of the voice-call stream; min is always 0, and current is a local copy kept in
     * step by touch and key handling.
     */
    private int max, min, current;
    @ColorInt
    private int bgColor, curColor;

    private OnTouchSpeakVolumeChangeListener listener;

    public ToggleSpeakerVolumeView(Context context) {
        this(context, null);
    }

    public ToggleSpeakerVolumeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleSpeakerVolumeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ToggleSpeakerVolumeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setListener(OnTouchSpeakVolumeChangeListener listener) {
        this.listener = listener;
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        bgColor = ContextCompat.getColor(getContext(), R.color.bjysc_half_black);
        curColor = ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_live_product_color);
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            // Without the audio service the levels stay 0 and the stream is never touched.
            max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            min = 0;
            current = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        rect = new RectF();
        rect.top = 0;
        rect.left = 0;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The same rect is reused for both layers; only its right edge changes between them.
        rect.right = width;
        rect.bottom = height;
        paint.setColor(bgColor);
        // 背景
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), paint);

        // The fill's width is proportional to the level. For example, current 3 of max 6 on a 200
        // px view ends the fill at x = 100.
        rect.right = (float) current / max * width;
        paint.setColor(curColor);
        // 前景
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), paint);
        // When the level is between the ends, a plain rectangle from the left cap's center to the
        // fill edge squares off the fill's right end. The fill then keeps a rounded left end and a
        // flat edge at the current level.
        if (current > min && current < max) {
            canvas.drawRect((float)(height / 2), 0.0F, rect.right, (float)height, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Maps the finger x to a level and clamps it to [min, max]. For example, width
                // 200, max 6 and x 150 give 4.5, which truncates to 4. A drag past either end
                // gives max or 0.
                int cur = Math.max(min, Math.min(max, (int) (x / getWidth() * max)));
                // Work only happens when the level changes, so moving within one step does not
                // write the stream or call the listener again.
                if (current != cur) {
                    current = cur;
                    invalidate();
                    if(mAudioManager != null){
                        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, current, 0);
                    }
                    if (listener != null) {
                        listener.onVolumeChange(current, min, max);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // Claiming every event, including ACTION_DOWN, is what keeps the ACTION_MOVE events
        // coming.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mAudioManager == null){
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The stream is adjusted by the system, while the local level is moved by one and
                // clamped to match, so the bar redraws without reading the volume back.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);
                current = Math.min(max, current + 1);
                invalidate();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
                current = Math.max(min, current - 1);
                invalidate();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @FunctionalInterface
    public interface OnTouchSpeakVolumeChangeListener {
        void onVolumeChange(int cur, int min, int max);
    }
}
