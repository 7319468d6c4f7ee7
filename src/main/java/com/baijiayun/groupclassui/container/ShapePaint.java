/*
 * Holds the whiteboard drawing settings and pushes each change to registered listeners in
 * registration order. The settings are colour and doodle width per SelectSrc, a custom stroke
 * width, text size, shape type and PPT edit mode. setShapeType picks the current source and
 * replays that source's stored colour and width to listeners, and the colour and width getters
 * read the values for that current source. The constructor seeds colours for Graph, Text, Brush
 * and Marker and widths for Brush and Marker.
 */
package com.baijiayun.groupclassui.container;

import com.baijiayun.groupclassui.window.toolbar.DrawWidthSettingWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.liveuibase.base.BaseUIConstant;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;
import com.baijiayun.liveuibase.widgets.toolbar.WidthSelectData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShapePaint {


    /**
     * Filled for Graph, Text, Brush and Marker by the constructor; each later setShapeColor adds
     * or replaces one entry.
     */
    private HashMap<BaseUIConstant.SelectSrc, Integer> mShapeColor;
    /**
     * Only Brush and Marker are seeded, so Graph or Text have no width unless one is set, and
     * getDoodleStrokeWidth then returns 0.
     */
    private HashMap<BaseUIConstant.SelectSrc, Float> mDoodleStrokeWidth;
    private float mCustomStrokeWidth;
    /**
     * Stays 20 until setTextSize is called.
     */
    private int mTextSize = 20;
    private LPConstants.ShapeType shapeType;

    /**
     * Null until setShapeType runs. HashMap.get(null) finds no entry here, so getShapeColor and
     * getDoodleStrokeWidth both return 0 before the first setShapeType.
     */
    private BaseUIConstant.SelectSrc shapeSelectSrc;
    private LPConstants.PPTEditMode pptEditMode = LPConstants.PPTEditMode.Normal;

    /**
     * Seeds use index 1 of the window's pencil and marker size tables. The shapePaintListeners
     * initializer runs before this body, so the list already exists but is empty and these setters
     * notify no one.
     */
    public ShapePaint(int defaultColorValue, float defaultStrokWidthValue) {
        // 自定义画笔大小
        setCustomStrokeWidth(defaultStrokWidthValue);
        //初始化默认画笔大小 - 马克笔、画笔
        setDoodleStrokeWidth(new WidthSelectData(BaseUIConstant.SelectSrc.Brush, DrawWidthSettingWindow.pencilPaintSize[1]));
        setDoodleStrokeWidth(new WidthSelectData(BaseUIConstant.SelectSrc.Marker, DrawWidthSettingWindow.markerPaintSize[1]));
        // 图形、文字，画笔、马克笔的默认颜色
        setShapeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Graph, defaultColorValue));
        setShapeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Text, defaultColorValue));
        setShapeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Brush, defaultColorValue));
        setShapeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Marker, defaultColorValue));

    }

    /**
     * ArrayList keeps duplicates: a listener registered twice is called twice per change, and
     * unregister removes one occurrence.
     */
    private final List<IShapePaintListener> shapePaintListeners = new ArrayList<>();


    public void setCustomStrokeWidth(float strokeWidth) {
        mCustomStrokeWidth = strokeWidth;
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeCustomStrokeWidthChange(strokeWidth);
        }
    }


    /**
     * Stores the colour under its source and notifies listeners with it, whether or not that
     * source is the current shapeSelectSrc.
     */
    public void setShapeColor(ColorSelectData colorSelectData) {
        if (mShapeColor == null)
            mShapeColor = new HashMap<>();
        mShapeColor.put(colorSelectData.getSelectSrc(), colorSelectData.getSelectColor());
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeColorChange(colorSelectData.getSelectColor());
        }
    }

    public void setDoodleStrokeWidth(WidthSelectData widthSelectData) {
        if (mDoodleStrokeWidth == null)
            mDoodleStrokeWidth = new HashMap<>();
        mDoodleStrokeWidth.put(widthSelectData.getSelectSrc(), widthSelectData.getWidth());
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeDoodleStrokeWidthChange(widthSelectData.getWidth());
        }
    }

    public LPConstants.ShapeType getShapeType() {
        return shapeType;
    }

    /**
     * Example: setShapeType(Brush, t) right after construction sends each listener
     * onShapeTypeChange(t), then the seeded Brush colour, then pencilPaintSize[1]. With Graph the
     * width call is skipped, because Graph has no width entry.
     */
    public void setShapeType(BaseUIConstant.SelectSrc shapeSelectSrc, LPConstants.ShapeType shapeType) {
        this.shapeType = shapeType;
        this.shapeSelectSrc = shapeSelectSrc;
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeTypeChange(shapeType);
            Integer shapeColor = mShapeColor.get(shapeSelectSrc);
            if (shapeColor != null) {
                shapePaintListener.onShapeColorChange(shapeColor);
            }
            Float shapeStrokeWidth = mDoodleStrokeWidth.get(shapeSelectSrc);
            if (shapeStrokeWidth != null) {
                shapePaintListener.onShapeDoodleStrokeWidthChange(shapeStrokeWidth);
            }
        }
    }

    /**
     * 设置编辑模式
     */
    public void setPPtEditMode(LPConstants.PPTEditMode editMode) {
        pptEditMode = editMode;
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeEditModeChange(editMode);
        }
    }

    public LPConstants.PPTEditMode getPPtEditMode() {
        return pptEditMode;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onShapeTextSizeChange(textSize);
        }
    }
    /**
     * Nothing is stored; both strings go to every listener in the same order.
     */
    public void sendTextConfirmed(String newText, String oldText) {
        for (IShapePaintListener shapePaintListener : shapePaintListeners) {
            shapePaintListener.onSendDrawTextConfirmed(newText, oldText);
        }
    }

    public int getTextSize() {
        return mTextSize;
    }

    public float getCustomStrokeWidth() {
        return mCustomStrokeWidth;
    }

    /**
     * Returns the width for the current source, or 0 when there is no current source or no entry
     * for it.
     */
    public float getDoodleStrokeWidth() {
        Float shapeStrokeWidth = mDoodleStrokeWidth.get(shapeSelectSrc);
        if (shapeStrokeWidth != null) {
            return shapeStrokeWidth;
        }
        return 0;
    }

    public int getShapeColor() {
        Integer shapeColor = mShapeColor.get(shapeSelectSrc);
        if (shapeColor != null) {
            return shapeColor;
        }
        return 0;
    }

    public BaseUIConstant.SelectSrc getShapeSelectSrc() {
        return shapeSelectSrc;
    }

    public void registerShapePaintListener(IShapePaintListener listener) {
        shapePaintListeners.add(listener);
    }

    public void unregisterShapePaintListener(IShapePaintListener listener) {
        shapePaintListeners.remove(listener);
    }

    public void removeAllListener() {
        shapePaintListeners.clear();
    }

    public interface IShapePaintListener {
        void onShapeCustomStrokeWidthChange(float strokeWidth);

        void onShapeDoodleStrokeWidthChange(float strokeWidth);

        void onShapeColorChange(int color);

        void onShapeTypeChange(LPConstants.ShapeType type);

        void onShapeEditModeChange(LPConstants.PPTEditMode pptEditMode);

        void onShapeTextSizeChange(int textSize);

        void onSendDrawTextConfirmed(String textViewContent, String themeColor);
    }
}
