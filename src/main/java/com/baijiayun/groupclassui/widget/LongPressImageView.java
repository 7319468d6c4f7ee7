/*
 * Wraps an image view so one touch stream reports three separate outcomes to a single listener: a
 * tap, the start of a long press, and the release that ends it. Every touch event goes first to a
 * gesture detector driven by the inner gesture class, which reports taps and long presses. The
 * view's own touch handler then watches for the finger lifting and reports the end of a long
 * press. A flag on the gesture object, set by the detector callback and cleared on release, is the
 * only state the two share.
 */
package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

public class LongPressImageView extends AppCompatImageView {
    private LongPressGesture longPressGesture;
    private GestureDetectorCompat gestureDetectorCompat;

    private OnLongPressListener onLongPressListener;

    public interface OnLongPressListener {
        void onLongPress(View v);
        void onClick(View v);
        void onCancelLongPress(View v);
    }

    public LongPressImageView(Context context) {
        this(context, null);
    }

    public LongPressImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongPressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        longPressGesture = new LongPressGesture();
        gestureDetectorCompat = new GestureDetectorCompat(getContext(), longPressGesture);
        // An empty click listener makes the view clickable, so the default touch handling claims
        // the press and later events, including ACTION_UP, keep arriving here.
        setOnClickListener((v) -> {});
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event before the switch, so on release the tap callback has
        // already run by the time the long-press flag is checked.
        gestureDetectorCompat.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The end of a long press is reported even when the listener has hidden the view.
                if (longPressGesture.isLongPressed) {
                    longPressGesture.isLongPressed = false;
                    if (onLongPressListener != null) onLongPressListener.onCancelLongPress(this);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    class LongPressGesture extends GestureDetector.SimpleOnGestureListener {
        /**
         * Written only by onLongPress and read and cleared by the outer view's ACTION_UP branch.
         */
        boolean isLongPressed;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (onLongPressListener != null) {
                onLongPressListener.onClick(LongPressImageView.this);
            }
            // Returning true marks the tap as consumed by the detector; the outer view still
            // passes the event on to the default handling.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (onLongPressListener != null) {
                onLongPressListener.onLongPress(LongPressImageView.this);
            }
            // The flag is set after the callback and is cleared on ACTION_UP.
            isLongPressed = true;
        }
    }

    public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
        this.onLongPressListener = onLongPressListener;
    }
}
