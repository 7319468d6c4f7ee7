// Stand-in for the SDK's LaserShape: a laser pointer dot at its last point.
package com.baijiayun.livecore.ppt.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class LaserShape extends Shape {
    public LaserShape(Paint paint) {
        super(paint);
    }

    @Override
    public void draw(Canvas canvas) {
        if (points.isEmpty()) return;
        PointF p = points.get(points.size() - 1);
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(p.x, p.y, Math.max(6, paint.getStrokeWidth() * 2), paint);
        paint.setStyle(style);
    }
}
