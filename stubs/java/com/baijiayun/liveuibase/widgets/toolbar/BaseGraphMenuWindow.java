// Stand-in for the SDK's BaseGraphMenuWindow: the shape tool popup (shape, stroke width, colour).
// The default shape is handed to initDefaultDrawable() while the popup is built.
package com.baijiayun.liveuibase.widgets.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.view.View;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.liveuibase.base.BaseUIConstant;

import java.util.ArrayList;
import java.util.List;

public class BaseGraphMenuWindow extends BaseToolbarSettingWindow {
    private static final LPConstants.ShapeType[] SHAPES = {
            LPConstants.ShapeType.Line, LPConstants.ShapeType.Arrow, LPConstants.ShapeType.DoubleArrow,
            LPConstants.ShapeType.Rect, LPConstants.ShapeType.Oval, LPConstants.ShapeType.Triangle};
    private static final int DEFAULT_SHAPE = 3;
    private static final float[] WIDTHS = {2f, 4f, 8f};
    private static final int NORMAL_COLOR = Color.parseColor("#666666");
    private static final int SELECT_COLOR = Color.parseColor("#1795FF");

    public BaseGraphMenuWindow(Context context) {
        super(context);
        List<View> shapes = new ArrayList<>();
        for (LPConstants.ShapeType shape : SHAPES) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ShapeIconDrawable(shape, NORMAL_COLOR));
            icon.setPadding(dp(6), dp(6), dp(6), dp(6));
            shapes.add(icon);
        }
        addOptionRow(shapes, DEFAULT_SHAPE, index -> onChangeShape(new OnShapeChangeModel(SHAPES[index], false)));
        List<View> widths = new ArrayList<>();
        for (float width : WIDTHS) widths.add(widthOption(width));
        addOptionRow(widths, 1, index -> onChangeWidth(new WidthSelectData(BaseUIConstant.SelectSrc.Graph, WIDTHS[index])));
        createView(panel, true);
        initDefaultDrawable(new OnShapeChangeModel(SHAPES[DEFAULT_SHAPE], true));
    }

    @Override
    protected void onColorSelected(int color) {
        onChangeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Graph, color));
    }

    /** Receives the default shape while the popup is built (init drawable set). */
    protected void initDefaultDrawable(OnShapeChangeModel initShapeModel) {
    }

    protected void onChangeShape(OnShapeChangeModel onShapeChangeModel) {
    }

    protected void onChangeWidth(WidthSelectData widthSelectData) {
    }

    protected void onChangeColor(ColorSelectData colorSelectData) {
    }

    /** A chosen shape with the toolbar icons that stand for it. */
    public static class OnShapeChangeModel {
        private final LPConstants.ShapeType shapeType;
        private final Drawable selectDrawable;
        private final Drawable normalDrawable;
        private boolean initDrawable;

        public OnShapeChangeModel(LPConstants.ShapeType shapeType, boolean initDrawable) {
            this.shapeType = shapeType;
            this.selectDrawable = new ShapeIconDrawable(shapeType, SELECT_COLOR);
            this.normalDrawable = new ShapeIconDrawable(shapeType, NORMAL_COLOR);
            this.initDrawable = initDrawable;
        }

        public LPConstants.ShapeType getShapeType() {
            return shapeType;
        }

        public Drawable getSelectDrawable() {
            return selectDrawable;
        }

        public Drawable getNormalDrawable() {
            return normalDrawable;
        }

        /** True when the shape only sets the icons (a default or a reset) and does not pick the tool. */
        public boolean isInitDrawable() {
            return initDrawable;
        }

        public void setInitDrawable(boolean initDrawable) {
            this.initDrawable = initDrawable;
        }
    }

    /** Outline of a shape, drawn in its bounds. */
    private static class ShapeIconDrawable extends Drawable {
        private final LPConstants.ShapeType shape;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ShapeIconDrawable(LPConstants.ShapeType shape, int color) {
            this.shape = shape;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float l = b.left + 4, t = b.top + 4, r = b.right - 4, bt = b.bottom - 4;
            path.reset();
            switch (shape) {
                case Rect:
                    canvas.drawRect(l, t, r, bt, paint);
                    return;
                case Oval:
                    canvas.drawOval(l, t, r, bt, paint);
                    return;
                case Triangle:
                    path.moveTo((l + r) / 2, t);
                    path.lineTo(r, bt);
                    path.lineTo(l, bt);
                    path.close();
                    break;
                case DoubleArrow:
                    path.moveTo(l, t + 6);
                    path.lineTo(l, t);
                    path.lineTo(l + 6, t);
                    // fall through to the line and the end arrow head
                case Arrow:
                    path.moveTo(r - 6, bt);
                    path.lineTo(r, bt);
                    path.lineTo(r, bt - 6);
                    // fall through to the line
                default:
                    path.moveTo(l, t);
                    path.lineTo(r, bt);
                    break;
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
