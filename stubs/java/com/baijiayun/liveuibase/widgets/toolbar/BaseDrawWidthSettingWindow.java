// Stand-in for the SDK's BaseDrawWidthSettingWindow: pen (or highlighter) width and colour popup.
package com.baijiayun.liveuibase.widgets.toolbar;

import android.content.Context;
import android.view.View;

import com.baijiayun.liveuibase.base.BaseUIConstant;

import java.util.ArrayList;
import java.util.List;

public class BaseDrawWidthSettingWindow extends BaseToolbarSettingWindow {
    /** Pen widths offered; index 1 is the default. */
    public static float[] pencilPaintSize = {2f, 4f, 8f};
    /** Highlighter widths offered; index 1 is the default. */
    public static float[] markerPaintSize = {10f, 16f, 24f};

    private final BaseUIConstant.SelectSrc selectSrc;

    public BaseDrawWidthSettingWindow(boolean showMarker, Context context) {
        super(context);
        selectSrc = showMarker ? BaseUIConstant.SelectSrc.Marker : BaseUIConstant.SelectSrc.Brush;
        float[] sizes = showMarker ? markerPaintSize : pencilPaintSize;
        List<View> options = new ArrayList<>();
        for (float size : sizes) options.add(widthOption(size));
        addOptionRow(options, 1, index -> onChangeWidth(new WidthSelectData(selectSrc, sizes[index])));
        createView(panel, true);
    }

    @Override
    protected void onColorSelected(int color) {
        onChangeColor(new ColorSelectData(selectSrc, color));
    }

    protected void onChangeWidth(WidthSelectData widthSelectData) {
    }

    protected void onChangeColor(ColorSelectData colorSelectData) {
    }
}
