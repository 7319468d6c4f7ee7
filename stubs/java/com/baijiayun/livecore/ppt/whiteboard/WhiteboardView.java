// Stand-in for the SDK's WhiteboardView: keeps the shapes of one page (identity + page), draws them plainly and lets the user draw, erase, select, point and place text.
package com.baijiayun.livecore.ppt.whiteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.LPWhiteboardViewInfo;
import com.baijiayun.livecore.ppt.util.LPShapeConverter;
import com.baijiayun.livecore.ppt.whiteboard.shape.DoodleShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.LaserShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.ppt.whiteboard.shape.TextShape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * What a touch does follows the names of the edit mode and the custom shape type: Normal /
 * PPTTouchMode only tap; a name with "eras" erases, "select" selects, "laser" points, "text" marks
 * where the next confirmed text goes; otherwise it draws the shape type (free hand for Doodle kinds).
 */
public class WhiteboardView extends View {
    /** What the view asks of its owner. */
    public interface LPShapeSendListener {
        void sendShape(Shape shape, LPWhiteboardViewInfo info);

        /** true = the shape may go (it is then removed here). */
        boolean eraseShape(Shape shape, String identity, int page);

        void shapeUpdate(List<Shape> shapes, LPWhiteboardViewInfo info);

        void laserShapeUpdate(Shape shape, LPWhiteboardViewInfo info);

        void sendShapeAppend(Shape shape, LPWhiteboardViewInfo info, int index);

        void setCurrentLayer(String identity);

        void eraseShapes();

        void setPPTEditMode(LPConstants.PPTEditMode mode);

        void invalidateTextBoundary();
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnShapeSelectedListener {
        void onShapeSelected(Boolean selected);
    }

    private final List<LPShapeModel> models = new ArrayList<>();
    private final List<Shape> shapes = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final Paint markPaint = LPShapeConverter.newPaint(Color.GRAY, 2);
    private Shape drawing, selected;
    /** The selected shape's points (page fractions) when it was selected: what the bitmap scale starts from. */
    private List<Float> selectedPoints;
    private LaserShape laser;
    private TextShape editingText;
    private PointF textPos, pointer;
    private LPShapeSendListener listener;
    private OnViewTapListener tapListener;
    private OnShapeSelectedListener selectedListener;
    private OnDoubleTapListener2 doubleTapListener;
    private String identity;
    private int page;
    private boolean touchAble = true, enableEraseTeacherPaint, showPaintOwner;
    private float customStrokeWidth = 2, strokeWidth = 2;
    private int color = Color.RED, textSize = 20;
    private LPConstants.ShapeType customShapeType;
    private LPConstants.PPTEditMode editMode;
    private LPConstants.LPUserType userRole;

    public WhiteboardView(Context context) {
        this(context, null);
    }

    public WhiteboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setTextSize(24);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) tapListener.onViewTap(WhiteboardView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Shape hit = hit(e.getX(), e.getY(), true);
                if (doubleTapListener == null) return true;
                if (hit != null) {
                    editingText = (TextShape) hit;
                    doubleTapListener.onDoubleTapOnShape(hit);
                } else {
                    doubleTapListener.onDoubleTapConfirmed();
                }
                return true;
            }
        });
    }

    public void setShapeSendListener(LPShapeSendListener listener) {
        this.listener = listener;
    }

    /** The third value (a page count) is not needed by this view. */
    public void setIdentity(String identity, int page, int pageCount) {
        this.identity = identity;
        this.page = page;
    }

    public String getIdentity() {
        return identity;
    }

    public int getPage() {
        return page;
    }

    public void setTouchAble(boolean touchAble) {
        this.touchAble = touchAble;
        if (!touchAble) drawing = null;
    }

    public void setCustomShapeStrokeWidth(float width) {
        customStrokeWidth = width;
    }

    public void setShapeStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setShapeColor(int color) {
        this.color = color;
    }

    public void setPaintTextSize(int size) {
        textSize = size;
    }

    public void setCustomShapeType(LPConstants.ShapeType type) {
        customShapeType = type;
    }

    public void setPPTEditMode(LPConstants.PPTEditMode mode) {
        editMode = mode;
        if (selected != null) {
            selected = null;
            if (selectedListener != null) selectedListener.onShapeSelected(false);
        }
        invalidate();
    }

    public void setUserRole(LPConstants.LPUserType role) {
        userRole = role;
    }

    public void setEnableEraseTeacherPaint(boolean enable) {
        enableEraseTeacherPaint = enable;
    }

    public void setShowPaintOwnerEnable(boolean enable) {
        showPaintOwner = enable;
        invalidate();
    }

    public void setOnDoubleTapListener(OnDoubleTapListener2 listener) {
        doubleTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    public void setOnShapeSelectedListener(OnShapeSelectedListener listener) {
        selectedListener = listener;
    }

    // ---- shapes handed in by ShapeDispatcher ----

    List<LPShapeModel> getShapeModels() {
        return Collections.unmodifiableList(models);
    }

    void setShapeModels(List<LPShapeModel> list) {
        models.clear();
        if (list != null) models.addAll(list);
        rebuild();
    }

    /** Adds the shape, or replaces the one with its id. */
    void putShapeModel(LPShapeModel model) {
        int i = indexOf(model.id);
        if (i >= 0) models.set(i, model);
        else models.add(model);
        rebuild();
    }

    /** Adds model's points from model.index on to the shape with its id (or adds it). */
    void appendShapeModel(LPShapeModel model) {
        int i = indexOf(model.id);
        if (i < 0) {
            putShapeModel(model);
            return;
        }
        List<Float> points = models.get(i).points;
        int from = Math.min(points.size(), Math.max(0, model.index * 2));
        points.subList(from, points.size()).clear();
        points.addAll(model.points);
        rebuild();
    }

    /** Removes the shapes whose ids are listed (null = all, keep = roles whose shapes stay); returns the removed ids joined by ",". */
    String removeShapeModels(List<String> ids, LPConstants.LPUserType[] keep) {
        StringBuilder removed = new StringBuilder();
        for (int i = models.size() - 1; i >= 0; i--) {
            LPShapeModel m = models.get(i);
            if (ids != null && !ids.contains(m.id)) continue;
            if (keep != null && m.userType != null && contains(keep, m.userType)) continue;
            models.remove(i);
            if (removed.length() > 0) removed.append(',');
            removed.append(m.id);
        }
        rebuild();
        return removed.toString();
    }

    /** Shows a laser pointer at the model's last point; a model without points hides it. */
    void showLaser(LPShapeModel model) {
        laser = null;
        if (model != null && !model.points.isEmpty() && getWidth() > 0) {
            Shape s = LPShapeConverter.getShapeFromModel(model, getWidth(), getHeight(), 0, 0);
            laser = new LaserShape(s.getPaint());
            laser.points.addAll(s.points);
        }
        invalidate();
    }

    /** The hand-writing board's pen position in px. */
    public void showPointer(float x, float y) {
        pointer = new PointF(x, y);
        invalidate();
    }

    void sendDrawTextConfirmed(String text, String oldText) {
        if (text == null || text.isEmpty() || getWidth() == 0) return;
        if (editingText != null) {
            editingText.setText(text);
            putShapeModel(toModel(editingText));
            if (listener != null) {
                List<Shape> list = new ArrayList<>();
                list.add(editingText);
                listener.shapeUpdate(list, info());
            }
        } else {
            TextShape shape = new TextShape(newPaint(strokeWidth), text);
            shape.getPaint().setTextSize(textSize * getResources().getDisplayMetrics().density);
            shape.points.add(textPos != null ? textPos : new PointF(getWidth() * 0.1f, getHeight() * 0.1f));
            finish(shape);
        }
        editingText = null;
        textPos = null;
    }

    // ---- the selected shape: erased, moved in the drawing order or scaled (an image) ----

    public boolean isImageSelected() {
        return selected != null && selected.shapeType == LPConstants.ShapeType.Image;
    }

    /** Erases the selected shape as the eraser would. */
    public void eraseSelectedShape() {
        Shape s = selected;
        if (s == null) return;
        if (listener == null || listener.eraseShape(s, identity, page)) {
            removeShapeModels(Collections.singletonList(s.id), null);
        }
        if (selectedListener != null) selectedListener.onShapeSelected(false);
    }

    /** 0 up one, 1 down one, 2 to the top, 3 to the bottom of the drawing order. */
    public void switchSelectedShapeLayer(int code) {
        if (selected == null) return;
        String id = selected.id;
        int i = indexOf(id);
        LPShapeModel model = models.remove(i);
        int to = code == 0 ? Math.min(i + 1, models.size()) : code == 1 ? Math.max(i - 1, 0) : code == 2 ? models.size() : 0;
        models.add(to, model);
        rebuild();
        reselect(id);
    }

    /** Scales the selected shape about its centre: percent 50 is the size it had when selected, 100 twice that. */
    public void scaleSelectedShape(int percent) {
        if (selected == null || selectedPoints == null || selectedPoints.isEmpty()) return;
        String id = selected.id;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < selectedPoints.size(); i += 2) {
            minX = Math.min(minX, selectedPoints.get(i));
            maxX = Math.max(maxX, selectedPoints.get(i));
            minY = Math.min(minY, selectedPoints.get(i + 1));
            maxY = Math.max(maxY, selectedPoints.get(i + 1));
        }
        float factor = Math.max(percent, 1) / 50f, cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        List<Float> points = models.get(indexOf(id)).points;
        points.clear();
        for (int i = 0; i + 1 < selectedPoints.size(); i += 2) {
            points.add(cx + (selectedPoints.get(i) - cx) * factor);
            points.add(cy + (selectedPoints.get(i + 1) - cy) * factor);
        }
        rebuild();
        reselect(id);
        if (listener != null && selected != null) {
            listener.shapeUpdate(Collections.singletonList(selected), info());
        }
    }

    private void reselect(String id) {
        for (Shape s : shapes) if (id.equals(s.id)) selected = s;
        invalidate();
    }

    // ---- drawing ----

    private int indexOf(String id) {
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i).id != null && models.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    private static boolean contains(LPConstants.LPUserType[] types, LPConstants.LPUserType type) {
        for (LPConstants.LPUserType t : types) if (t == type) return true;
        return false;
    }

    private void rebuild() {
        shapes.clear();
        selected = null;
        if (getWidth() > 0) {
            for (LPShapeModel m : models) shapes.add(LPShapeConverter.getShapeFromModel(m, getWidth(), getHeight(), 0, 0));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Shape s : shapes) {
            s.draw(canvas);
            if (showPaintOwner && s.number != null && !s.points.isEmpty()) {
                canvas.drawText(s.number, s.points.get(0).x, s.points.get(0).y, markPaint);
            }
        }
        if (selected != null) canvas.drawRect(selected.bounds(), markPaint);
        if (drawing != null) drawing.draw(canvas);
        if (laser != null) laser.draw(canvas);
        if (pointer != null) canvas.drawCircle(pointer.x, pointer.y, 4, markPaint);
    }

    private String mode() {
        if (editMode == null || !touchAble) return "";
        if (editMode == LPConstants.PPTEditMode.Normal || editMode == LPConstants.PPTEditMode.PPTTouchMode) return "";
        String name = (editMode.name() + " " + customShapeType).toLowerCase();
        if (name.contains("eras")) return "erase";
        if (name.contains("select")) return "select";
        if (name.contains("laser")) return "laser";
        if (name.contains("text")) return "text";
        return "draw";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        switch (mode()) {
            case "draw":
                if (action == MotionEvent.ACTION_DOWN) {
                    boolean doodle = customShapeType == null || customShapeType.name().contains("Doodle");
                    drawing = doodle ? new DoodleShape(newPaint(strokeWidth)) : new Shape(newPaint(customStrokeWidth));
                    drawing.shapeType = customShapeType;
                }
                if (drawing == null) break;
                drawing.points.add(new PointF(x, y));
                if (action == MotionEvent.ACTION_UP) {
                    finish(drawing);
                    drawing = null;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    drawing = null;
                }
                invalidate();
                break;
            case "erase":
                Shape hit = hit(x, y, false);
                boolean teacherPaint = hit != null && (hit.userType == LPConstants.LPUserType.Teacher || hit.userType == LPConstants.LPUserType.Assistant);
                if (hit != null && !(userRole == LPConstants.LPUserType.Student && teacherPaint && !enableEraseTeacherPaint)) {
                    if (listener == null || listener.eraseShape(hit, identity, page)) {
                        removeShapeModels(Collections.singletonList(hit.id), null);
                    }
                }
                break;
            case "select":
                if (action == MotionEvent.ACTION_DOWN) {
                    selected = hit(x, y, false);
                    selectedPoints = selected == null ? null : new ArrayList<>(models.get(indexOf(selected.id)).points);
                    if (selectedListener != null) selectedListener.onShapeSelected(selected != null);
                    invalidate();
                }
                break;
            case "laser":
                laser = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? null : new LaserShape(newPaint(strokeWidth));
                if (laser != null) {
                    laser.id = UUID.randomUUID().toString();
                    laser.points.add(new PointF(x, y));
                    if (listener != null) {
                        listener.laserShapeUpdate(laser, info());
                    }
                }
                invalidate();
                break;
            case "text":
                if (action == MotionEvent.ACTION_UP) textPos = new PointF(x, y);
                break;
            default:
        }
        return true;
    }

    private Paint newPaint(float width) {
        return LPShapeConverter.newPaint(color, width);
    }

    private Shape hit(float x, float y, boolean textOnly) {
        for (int i = shapes.size() - 1; i >= 0; i--) {
            Shape s = shapes.get(i);
            if ((!textOnly || s instanceof TextShape) && s.isHit(x, y, 12)) return s;
        }
        return null;
    }

    private LPShapeModel toModel(Shape shape) {
        return LPShapeConverter.getModelFromShape(shape, getWidth(), getHeight(), 0, 0, shape instanceof DoodleShape ? 0 : 1);
    }

    /** A shape the user finished: kept here and sent to the owner. */
    private void finish(Shape shape) {
        shape.id = UUID.randomUUID().toString();
        shape.userType = userRole;
        putShapeModel(toModel(shape));
        if (listener != null) {
            listener.sendShape(shape, info());
        }
    }

    private LPWhiteboardViewInfo info() {
        LPWhiteboardViewInfo info = new LPWhiteboardViewInfo();
        info.viewWidth = getWidth();
        info.viewHeight = getHeight();
        info.isEnd = true;
        return info;
    }
}
