package com.baijiayun.groupclassui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.liveuibase.widgets.common.CheckImageView;

/**
 * An icon-only button whose art is a plain placeholder shape: after its image it draws its
 * contentDescription as a short word (light text on a dark rounded backing) along its bottom edge,
 * so such buttons can be told apart. The word is part of the view's own drawing, so it shows and
 * hides with the view. It extends CheckImageView (an ImageView that acts as a plain one until it is
 * given checked drawables) so the toolbar's checkable tools can carry a word too.
 */
public class LabelImageView extends CheckImageView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF back = new RectF();

    public LabelImageView(Context context) {
        this(context, null);
    }

    public LabelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        backPaint.setColor(0xCC1F2329);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (TextUtils.isEmpty(word)) return;
        String text = word.toString();
        float pad = UtilsKt.getDp(2f);
        // 9sp, smaller only when the word would not fit the view's width
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics()));
        float width = textPaint.measureText(text);
        float room = getWidth() - 2 * pad;
        if (width > room && room > 0) {
            textPaint.setTextSize(textPaint.getTextSize() * room / width);
            width = room;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float bottom = getHeight() - UtilsKt.getDp(1f);
        float centerX = getWidth() / 2f;
        back.set(centerX - width / 2 - pad, bottom - (fm.descent - fm.ascent), centerX + width / 2 + pad, bottom);
        canvas.drawRoundRect(back, pad, pad, backPaint);
        canvas.drawText(text, centerX, bottom - fm.descent, textPaint);
    }
}
