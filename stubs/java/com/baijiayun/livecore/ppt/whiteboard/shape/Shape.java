// Stand-in for the SDK's whiteboard Shape: points in view px drawn plainly (line, rectangle, oval by shape type; else a polyline).
package com.baijiayun.livecore.ppt.whiteboard.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.baijiayun.livebase.context.LPConstants;

import java.util.ArrayList;
import java.util.List;

public class Shape {
    public String id;
    public boolean isHoverTrace;
    public LPConstants.ShapeType shapeType;
    /** Drawer's number and role. */
    public String number;
    public LPConstants.LPUserType userType;
    public final List<PointF> points = new ArrayList<>();
    protected final Paint paint;

    public Shape(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    protected String kind() {
        return shapeType == null ? "" : shapeType.name().toLowerCase();
    }

    public void draw(Canvas canvas) {
        if (points.isEmpty()) return;
        PointF a = points.get(0), b = points.get(points.size() - 1);
        String kind = kind();
        if (kind.contains("rect") || kind.contains("square") || kind.contains("image")) {
            canvas.drawRect(bounds(), paint);
        } else if (kind.contains("oval") || kind.contains("circle") || kind.contains("ellipse")) {
            canvas.drawOval(bounds(), paint);
        } else if (kind.contains("triangle")) {
            RectF r = bounds();
            Path path = new Path();
            path.moveTo(r.left, r.bottom);
            path.lineTo(r.centerX(), r.top);
            path.lineTo(r.right, r.bottom);
            path.close();
            canvas.drawPath(path, paint);
        } else if (kind.contains("line") || kind.contains("arrow")) {
            canvas.drawLine(a.x, a.y, b.x, b.y, paint);
        } else if (points.size() == 1) {
            canvas.drawPoint(a.x, a.y, paint);
        } else {
            Path path = new Path();
            path.moveTo(a.x, a.y);
            for (PointF p : points) path.lineTo(p.x, p.y);
            canvas.drawPath(path, paint);
        }
    }

    public RectF bounds() {
        RectF r = new RectF();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            if (i == 0) r.set(p.x, p.y, p.x, p.y);
            else r.union(p.x, p.y);
        }
        return r;
    }

    /** Whether (x, y) lies within slop px of the shape's outline box. */
    public boolean isHit(float x, float y, float slop) {
        RectF r = bounds();
        r.inset(-slop - paint.getStrokeWidth() / 2, -slop - paint.getStrokeWidth() / 2);
        return !points.isEmpty() && r.contains(x, y);
    }
}
