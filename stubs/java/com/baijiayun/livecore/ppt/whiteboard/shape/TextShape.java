// Stand-in for the SDK's TextShape: a text whose top-left is its first point.
package com.baijiayun.livecore.ppt.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class TextShape extends Shape {
    private String text;

    public TextShape(Paint paint, String text) {
        super(paint);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        if (points.isEmpty() || text == null) return;
        PointF p = points.get(0);
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, p.x, p.y - paint.ascent(), paint);
        paint.setStyle(style);
    }

    @Override
    public RectF bounds() {
        if (points.isEmpty() || text == null) return new RectF();
        PointF p = points.get(0);
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return new RectF(p.x, p.y, p.x + r.width(), p.y + paint.descent() - paint.ascent());
    }
}
