// Stand-in for the SDK's LPShapeConverter: turns view shapes (px) into room shape models (fractions of the page) and back.
package com.baijiayun.livecore.ppt.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.ppt.whiteboard.shape.DoodleShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.ppt.whiteboard.shape.TextShape;

public class LPShapeConverter {
    /**
     * The page starts at (offsetWidth, offsetHeight) px in a view of viewWidth x viewHeight px.
     * flag 0 = a doodle (the model is typed Doodle when the shape has no type), 1 = any other shape.
     */
    public static LPShapeModel getModelFromShape(Shape shape, float viewWidth, float viewHeight, float offsetWidth, float offsetHeight, int flag) {
        LPShapeModel model = new LPShapeModel();
        float w = viewWidth > 0 ? viewWidth : 1, h = viewHeight > 0 ? viewHeight : 1;
        model.id = shape.id;
        model.shapeType = shape.shapeType == null && flag == 0 ? LPConstants.ShapeType.Doodle : shape.shapeType;
        model.strokeStyle = getColorHex(shape.getPaint().getColor());
        model.lineWidth = shape.getPaint().getStrokeWidth() / w;
        model.number = shape.number;
        model.userType = shape.userType;
        for (PointF p : shape.points) {
            model.points.add((p.x - offsetWidth) / w);
            model.points.add((p.y - offsetHeight) / h);
        }
        if (shape instanceof TextShape) {
            model.text = ((TextShape) shape).getText();
            model.fontSize = shape.getPaint().getTextSize() / h;
        }
        return model;
    }

    /** The reverse of getModelFromShape (a model with text is a TextShape). */
    public static Shape getShapeFromModel(LPShapeModel model, float viewWidth, float viewHeight, float offsetWidth, float offsetHeight) {
        Paint paint = newPaint(parseColor(model.strokeStyle), Math.max(1, model.lineWidth * viewWidth));
        Shape shape;
        if (model.text != null) {
            paint.setTextSize(Math.max(8, model.fontSize * viewHeight));
            shape = new TextShape(paint, model.text);
        } else if (model.shapeType == null || model.shapeType == LPConstants.ShapeType.Doodle) {
            shape = new DoodleShape(paint);
        } else {
            shape = new Shape(paint);
        }
        shape.id = model.id;
        shape.shapeType = model.shapeType;
        shape.number = model.number;
        shape.userType = model.userType;
        for (int i = 0; i + 1 < model.points.size(); i += 2) {
            shape.points.add(new PointF(model.points.get(i) * viewWidth + offsetWidth, model.points.get(i + 1) * viewHeight + offsetHeight));
        }
        return shape;
    }

    public static Paint newPaint(int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    /** "#rrggbb". */
    public static String getColorHex(int color) {
        return String.format("#%06x", color & 0xffffff);
    }

    private static int parseColor(String hex) {
        try {
            return hex == null ? Color.BLACK : Color.parseColor(hex);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }
}
