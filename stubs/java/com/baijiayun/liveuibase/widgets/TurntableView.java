// Stand-in for the SDK's TurntableView: a wheel of six numbered sectors under a fixed pointer that
// spins a number of rounds and stops with the chosen sector under the pointer.
package com.baijiayun.liveuibase.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

public class TurntableView extends View {
    private static final int SECTORS = 6;
    private static final float SWEEP = 360f / SECTORS;

    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private final Random random = new Random();
    private int sectorColor = Color.parseColor("#331795FF");
    private int centerBottomColor = Color.parseColor("#331795FF");
    private float rotation;
    private ValueAnimator animator;
    private int selectedSector = -1;

    public TurntableView(Context context) {
        this(context, null);
    }

    public TurntableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        pointerPaint.setColor(Color.parseColor("#1795FF"));
    }

    public void setSectorColor(int color) {
        sectorColor = color;
        invalidate();
    }

    public void setCenterBottomColor(int color) {
        centerBottomColor = color;
        invalidate();
    }

    public boolean isTurning() {
        return animator != null && animator.isRunning();
    }

    /** Sector (1..6) that the last turn stopped on, or -1 before any turn. */
    public int getSelectedSector() {
        return selectedSector;
    }

    /**
     * Spins the wheel rounds full turns and stops with sector result (1..6) under the pointer. A
     * result that is not a sector number stops on a randomly picked sector.
     */
    public void startTurn(String result, int rounds) {
        if (isTurning()) return;
        int sector;
        try {
            sector = Integer.parseInt(result.trim()) - 1;
        } catch (NumberFormatException | NullPointerException e) {
            sector = -1;
        }
        if (sector < 0 || sector >= SECTORS) {
            sector = random.nextInt(SECTORS);
        }
        // Sector i is centred at (i + 0.5) * SWEEP clockwise from the pointer; turning the wheel
        // back by that much brings it under the pointer.
        float stop = ((-(sector + 0.5f) * SWEEP) % 360f + 360f) % 360f;
        float current = (rotation % 360f + 360f) % 360f;
        float delta = (stop - current + 360f) % 360f;
        float target = rotation + Math.max(0, rounds) * 360f + delta;
        final int chosen = sector + 1;
        animator = ValueAnimator.ofFloat(rotation, target);
        animator.setDuration(1000L + Math.max(0, rounds) * 600L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            rotation = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                selectedSector = chosen;
            }
        });
        animator.start();
    }

    /** Stops a running turn where it is. */
    public void release() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f * 0.9f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        textPaint.setTextSize(radius / 4f);

        canvas.save();
        canvas.rotate(rotation, cx, cy);
        for (int i = 0; i < SECTORS; i++) {
            float start = -90f + i * SWEEP;
            sectorPaint.setColor(i % 2 == 0 ? sectorColor : Color.WHITE);
            canvas.drawArc(oval, start, SWEEP, true, sectorPaint);
            double mid = Math.toRadians(start + SWEEP / 2);
            float tx = cx + (float) Math.cos(mid) * radius * 0.65f;
            float ty = cy + (float) Math.sin(mid) * radius * 0.65f - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(String.valueOf(i + 1), tx, ty, textPaint);
        }
        canvas.restore();

        sectorPaint.setColor(centerBottomColor);
        canvas.drawCircle(cx, cy, radius * 0.22f, sectorPaint);
        canvas.drawCircle(cx, cy, radius * 0.14f, pointerPaint);
        pointer.reset();
        pointer.moveTo(cx, cy - radius * 0.38f);
        pointer.lineTo(cx - radius * 0.1f, cy - radius * 0.1f);
        pointer.lineTo(cx + radius * 0.1f, cy - radius * 0.1f);
        pointer.close();
        canvas.drawPath(pointer, pointerPaint);
    }
}
