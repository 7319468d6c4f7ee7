// Stand-in for the SDK's ShapeDispatcher: the hub between a room's ShapeVM and the WhiteboardViews of one document (or small blackboard).
package com.baijiayun.livecore.ppt.whiteboard;

import android.text.TextUtils;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPShapeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shapes reach whiteboards through these public methods (what a ShapeVM calls):
 * <ul>
 * <li>{@link #addShape(String, String, int, LPShapeModel)}: add, or replace the shape with the same id;</li>
 * <li>{@link #updateShapes(String, String, int, List)}: the same for several shapes;</li>
 * <li>{@link #setAllShapes(String, String, int, List)}: the page's whole shape list (answer to requestPageAllShape);</li>
 * <li>{@link #appendShape(String, String, int, LPShapeModel)}: points added to a doodle from shape.index on;</li>
 * <li>{@link #showLaser(String, String, int, LPShapeModel)}: a passing laser pointer (null / no points hides it);</li>
 * <li>{@link #removeShapes(String, String, int, String)}: erase the comma-separated shape ids (null or "" = all);</li>
 * <li>{@link #clearShapes(String, String, int)}: erase all shapes of the page.</li>
 * </ul>
 * A whiteboard takes a call when its page equals page and its identity equals docId, or, in
 * small-blackboard mode, layer + "_" + docId (layer "all" = every layer of docId). Shape points are
 * fractions of the page (see LPShapeConverter).
 */
public class ShapeDispatcher {
    private final List<WhiteboardView> whiteboards = new ArrayList<>();
    private boolean inSbbMode, showPaintOwner, touchAble = true;
    private int width, height;
    private Float customStrokeWidth, strokeWidth;
    private Integer color, textSize;
    private LPConstants.ShapeType shapeType;
    private LPConstants.PPTEditMode editMode;

    public ShapeDispatcher() {
    }

    public void setIsInSbbMode(boolean inSbbMode) {
        this.inSbbMode = inSbbMode;
    }

    public boolean isInSbbMode() {
        return inSbbMode;
    }

    // ---- whiteboards ----

    /** The whiteboard takes the dispatcher's current paint settings. */
    public void addWhiteboard(WhiteboardView whiteboard) {
        if (whiteboards.contains(whiteboard)) return;
        whiteboards.add(whiteboard);
        whiteboard.setShowPaintOwnerEnable(showPaintOwner);
        if (!touchAble) whiteboard.setTouchAble(false);
        if (customStrokeWidth != null) whiteboard.setCustomShapeStrokeWidth(customStrokeWidth);
        if (strokeWidth != null) whiteboard.setShapeStrokeWidth(strokeWidth);
        if (color != null) whiteboard.setShapeColor(color);
        if (textSize != null) whiteboard.setPaintTextSize(textSize);
        if (shapeType != null) whiteboard.setCustomShapeType(shapeType);
        if (editMode != null) whiteboard.setPPTEditMode(editMode);
    }

    public void removeWhiteboard(WhiteboardView whiteboard) {
        whiteboards.remove(whiteboard);
    }

    /** Size of the whiteboards in px. */
    public void setWhiteboardWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWhiteboardWidth() {
        return width;
    }

    public int getWhiteboardHeight() {
        return height;
    }

    // ---- settings passed to every whiteboard ----

    public void setShowPaintOwnerEnable(boolean enable) {
        showPaintOwner = enable;
        for (WhiteboardView w : whiteboards) w.setShowPaintOwnerEnable(enable);
    }

    public void setTouchAble(boolean touchAble) {
        this.touchAble = touchAble;
        for (WhiteboardView w : whiteboards) w.setTouchAble(touchAble);
    }

    public void setCustomShapeStrokeWidth(float width) {
        customStrokeWidth = width;
        for (WhiteboardView w : whiteboards) w.setCustomShapeStrokeWidth(width);
    }

    public void setShapeStrokeWidth(float width) {
        strokeWidth = width;
        for (WhiteboardView w : whiteboards) w.setShapeStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        this.color = color;
        for (WhiteboardView w : whiteboards) w.setShapeColor(color);
    }

    public void setCustomShapeType(LPConstants.ShapeType type) {
        shapeType = type;
        for (WhiteboardView w : whiteboards) w.setCustomShapeType(type);
    }

    public void setPPTEditMode(LPConstants.PPTEditMode mode) {
        editMode = mode;
        for (WhiteboardView w : whiteboards) w.setPPTEditMode(mode);
    }

    public void setPaintTextSize(int size) {
        textSize = size;
        for (WhiteboardView w : whiteboards) w.setPaintTextSize(size);
    }

    /** Places the confirmed text (or changes the text being edited, oldText) on the whiteboards. */
    public void sendDrawTextConfirmed(String text, String oldText) {
        for (WhiteboardView w : new ArrayList<>(whiteboards)) w.sendDrawTextConfirmed(text, oldText);
    }

    public void invalidateCurrentPage() {
        for (WhiteboardView w : whiteboards) w.invalidate();
    }

    // ---- local erasing (the caller tells the room) ----

    /** Erases every shape of the whiteboards with this identity and page; returns the erased ids joined by "," ("" = none). */
    public String eraseShapes(String identity, int page) {
        return eraseFilterShapes(identity, page, null);
    }

    /** Like eraseShapes, but shapes drawn by the roles in keep stay. */
    public String eraseFilterShapes(String identity, int page, LPConstants.LPUserType[] keep) {
        StringBuilder ids = new StringBuilder();
        for (WhiteboardView w : whiteboards) {
            if (!TextUtils.equals(w.getIdentity(), identity) || w.getPage() != page) continue;
            String removed = w.removeShapeModels(null, keep);
            if (!removed.isEmpty()) ids.append(ids.length() > 0 ? "," : "").append(removed);
        }
        return ids.toString();
    }

    public void onDestroy() {
        whiteboards.clear();
    }

    // ---- shapes from the room ----

    private List<WhiteboardView> targets(String docId, String layer, int page) {
        List<WhiteboardView> list = new ArrayList<>();
        for (WhiteboardView w : whiteboards) {
            String id = w.getIdentity();
            if (id == null || w.getPage() != page) continue;
            boolean match = !inSbbMode || layer == null ? id.equals(docId)
                    : "all".equals(layer) ? id.endsWith("_" + docId) : id.equals(layer + "_" + docId);
            if (match) list.add(w);
        }
        return list;
    }

    public void addShape(String docId, String layer, int page, LPShapeModel shape) {
        for (WhiteboardView w : targets(docId, layer, page)) w.putShapeModel(copy(shape));
    }

    public void updateShapes(String docId, String layer, int page, List<LPShapeModel> shapes) {
        for (LPShapeModel shape : shapes) addShape(docId, layer, page, shape);
    }

    public void setAllShapes(String docId, String layer, int page, List<LPShapeModel> shapes) {
        for (WhiteboardView w : targets(docId, layer, page)) {
            List<LPShapeModel> copies = new ArrayList<>();
            if (shapes != null) for (LPShapeModel s : shapes) copies.add(copy(s));
            w.setShapeModels(copies);
        }
    }

    public void appendShape(String docId, String layer, int page, LPShapeModel shape) {
        for (WhiteboardView w : targets(docId, layer, page)) w.appendShapeModel(copy(shape));
    }

    public void showLaser(String docId, String layer, int page, LPShapeModel shape) {
        for (WhiteboardView w : targets(docId, layer, page)) w.showLaser(shape);
    }

    public void removeShapes(String docId, String layer, int page, String shapeIds) {
        List<String> ids = TextUtils.isEmpty(shapeIds) ? null : Arrays.asList(shapeIds.split(","));
        for (WhiteboardView w : targets(docId, layer, page)) w.removeShapeModels(ids, null);
    }

    public void clearShapes(String docId, String layer, int page) {
        removeShapes(docId, layer, page, null);
    }

    /** Each whiteboard keeps its own copy, so later changes by the sender don't leak in. */
    private static LPShapeModel copy(LPShapeModel s) {
        LPShapeModel c = new LPShapeModel();
        c.id = s.id;
        c.shapeType = s.shapeType;
        c.strokeStyle = s.strokeStyle;
        c.lineWidth = s.lineWidth;
        c.fontSize = s.fontSize;
        c.dashType = s.dashType;
        c.points = new ArrayList<>(s.points);
        c.text = s.text;
        c.index = s.index;
        c.isEnd = s.isEnd;
        c.number = s.number;
        c.userType = s.userType;
        return c;
    }
}
