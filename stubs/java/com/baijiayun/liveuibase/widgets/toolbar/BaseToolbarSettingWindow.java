// Part of the stand-ins for the SDK's drawing-tool popups: the shared panel (rows of selectable
// options plus the colour palette) shown beside a toolbar icon.
package com.baijiayun.liveuibase.widgets.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow;

import java.util.ArrayList;
import java.util.List;

abstract class BaseToolbarSettingWindow extends BaseAutoArrangePopupWindow {
    protected final LinearLayout panel;

    BaseToolbarSettingWindow(Context context) {
        super(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(8), dp(8), dp(8), dp(8));
        panel.setBackground(panelBackground());
        setDirectionMode(DIRECTION_RIGHT);
    }

    /** Adds the palette below the panel's rows; colours are reported through onColorSelected. */
    @Override
    protected void initViewDataHashMap() {
        if (colorViewMap.isEmpty()) {
            panel.addView(createColorPalette());
        }
    }

    /**
     * Adds a row of options; tapping one selects it alone and passes its index on. The option at
     * selected starts selected.
     */
    protected List<View> addOptionRow(List<View> options, int selected, OnOptionPicked picked) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        List<View> views = new ArrayList<>(options);
        int size = dp(32);
        for (int i = 0; i < views.size(); i++) {
            View option = views.get(i);
            StateListDrawable background = new StateListDrawable();
            GradientDrawable selectedBg = new GradientDrawable();
            selectedBg.setColor(Color.parseColor("#1F1795FF"));
            selectedBg.setCornerRadius(dp(4));
            background.addState(new int[]{android.R.attr.state_selected}, selectedBg);
            option.setBackground(background);
            option.setSelected(i == selected);
            final int index = i;
            option.setOnClickListener(v -> {
                for (View other : views) other.setSelected(other == v);
                picked.onPicked(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(option, lp);
        }
        panel.addView(row);
        return views;
    }

    /** A round dot whose size shows a stroke width. */
    protected View widthOption(float width) {
        View dot = new View(context) {
            private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                paint.setColor(selectedColor);
                float radius = Math.min(Math.max(width, 2f), getWidth() / 2f - 2) / 2f;
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
            }
        };
        return dot;
    }

    interface OnOptionPicked {
        void onPicked(int index);
    }
}
