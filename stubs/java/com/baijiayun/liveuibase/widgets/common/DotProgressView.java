// Stand-in for the SDK's DotProgressView: a row of dots lit one after another while visible, to show
// that something is in progress.
package com.baijiayun.liveuibase.widgets.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotProgressView extends View {
    private static final int DOTS = 3;
    private static final long STEP_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeColor = Color.parseColor("#1795FF");
    private int inactiveColor = Color.parseColor("#661795FF");
    private int step;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            step = (step + 1) % DOTS;
            invalidate();
        }
    };

    public DotProgressView(Context context) {
        super(context);
    }

    public DotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getHeight() / 2f, getWidth() / (DOTS * 4f));
        if (radius <= 0) return;
        float gap = radius * 3f;
        float startX = getWidth() / 2f - (DOTS - 1) * gap / 2f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == step ? activeColor : inactiveColor);
            canvas.drawCircle(startX + i * gap, getHeight() / 2f, radius, paint);
        }
        removeCallbacks(ticker);
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            postDelayed(ticker, STEP_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
