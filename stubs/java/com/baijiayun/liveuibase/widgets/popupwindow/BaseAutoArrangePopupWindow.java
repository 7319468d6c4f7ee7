// Stand-in for the SDK's BaseAutoArrangePopupWindow: a PopupWindow placed on a chosen side of its
// anchor, moved to the other side when there is no room and kept inside the anchor's window. It
// can also hold a colour palette whose choice follows the room-wide colour.
package com.baijiayun.liveuibase.widgets.popupwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.baijiayun.liveuibase.utils.ShadowUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseAutoArrangePopupWindow extends PopupWindow {
    /** Above the anchor, left edges aligned. */
    public static final int DIRECTION_TOP_LEFT = 1;
    /** Above the anchor, right edges aligned. */
    public static final int DIRECTION_TOP_RIGHT = 2;
    /** Below the anchor, left edges aligned. */
    public static final int DIRECTION_BOTTOM_LEFT = -1;
    /** Below the anchor, right edges aligned. */
    public static final int DIRECTION_BOTTOM_RIGHT = -2;
    /** Right of the anchor, top edges aligned (-3: left of it). */
    public static final int DIRECTION_RIGHT = 3;

    protected static final int[] PALETTE = {
            Color.parseColor("#1795FF"), Color.parseColor("#FF4D4F"), Color.parseColor("#FFB400"),
            Color.parseColor("#52C41A"), Color.parseColor("#722ED1"), Color.parseColor("#000000")};

    protected Context context;
    /** Colour swatches of the palette and their colours, filled by initViewDataHashMap(). */
    protected final Map<View, Integer> colorViewMap = new LinkedHashMap<>();
    protected int selectedColor = PALETTE[0];
    private int directionMode = DIRECTION_TOP_LEFT;
    private int customOffsetX, customOffsetY;

    public BaseAutoArrangePopupWindow(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** Registers the content's item views (e.g. colour swatches); runs when the content is set. */
    protected abstract void initViewDataHashMap();

    /** Sets the content, wrapped with room for a shadow when withShadow is true. */
    public void createView(View content, boolean withShadow) {
        View root = content;
        if (withShadow) {
            ShadowUtil.ShadowGroup group = ShadowUtil.initShadowView(context, content);
            if (group != null) {
                ShadowUtil.setViewBoundShadow(group.getShadowContainer());
                root = group.getContentView();
            }
        }
        setContentView(root);
        initViewDataHashMap();
    }

    public void setDirectionMode(int directionMode) {
        this.directionMode = directionMode;
    }

    /** Extra shift (px) applied to every later placement. */
    public void initCustomOffset(int x, int y) {
        customOffsetX = x;
        customOffsetY = y;
    }

    public void show(View anchor) {
        showWithViewOfDirection(anchor, directionMode);
    }

    /**
     * Shows the popup next to the anchor on the side given by direction (see DIRECTION_*; 0 centres
     * it above), or on the opposite side when the window has no room there. Runs initColorsSelect() first, on every show.
     */
    public void showWithViewOfDirection(View anchor, int direction) {
        if (anchor == null || getContentView() == null || anchor.getWindowToken() == null) return;
        initColorsSelect();
        View content = getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        View root = anchor.getRootView();
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();

        int x;
        int y;
        int side = Math.abs(direction);
        if (side == 3) {
            int rightX = location[0] + anchor.getWidth();
            int leftX = location[0] - width;
            boolean right = direction > 0;
            if (right && rightX + width > rootWidth && leftX >= 0) {
                right = false;
            } else if (!right && leftX < 0 && rightX + width <= rootWidth) {
                right = true;
            }
            x = right ? rightX : leftX;
            y = location[1];
        } else {
            boolean above = direction >= 0;
            int aboveY = location[1] - height;
            int belowY = location[1] + anchor.getHeight();
            if (above && aboveY < 0 && belowY + height <= rootHeight) {
                above = false;
            } else if (!above && belowY + height > rootHeight && aboveY >= 0) {
                above = true;
            }
            if (side == 1) {
                x = location[0];
            } else if (side == 2) {
                x = location[0] + anchor.getWidth() - width;
            } else {
                x = location[0] + (anchor.getWidth() - width) / 2;
            }
            y = above ? aboveY : belowY;
        }
        x += customOffsetX;
        y += customOffsetY;
        if (rootWidth > 0) x = Math.max(0, Math.min(x, rootWidth - width));
        if (rootHeight > 0) y = Math.max(0, Math.min(y, rootHeight - height));
        if (isShowing()) {
            update(x, y, -1, -1);
        } else {
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Makes the palette swatches selectable. Returns whether this popup has a palette, i.e. whether
     * it should follow room-wide colour changes.
     */
    protected boolean initColorsSelect() {
        if (colorViewMap.isEmpty()) return false;
        for (Map.Entry<View, Integer> entry : colorViewMap.entrySet()) {
            int color = entry.getValue();
            entry.getKey().setOnClickListener(v -> selectColor(color, true));
        }
        selectColor(selectedColor, false);
        return true;
    }

    /** A room-wide colour change ("#RRGGBB"): selects it without reporting it as the user's choice. */
    protected void handleColorAllChangeRst(String color) {
        try {
            selectColor(Color.parseColor(color), false);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            // not a colour
        }
    }

    private void selectColor(int color, boolean byUser) {
        selectedColor = color;
        for (Map.Entry<View, Integer> entry : colorViewMap.entrySet()) {
            entry.getKey().setSelected(entry.getValue() == color);
        }
        if (byUser) {
            onColorSelected(color);
        }
    }

    /** The user picked a colour of the palette. */
    protected void onColorSelected(int color) {
    }

    /** Builds a row of colour swatches and registers them; call it from initViewDataHashMap(). */
    protected LinearLayout createColorPalette() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int size = dp(24);
        int margin = dp(4);
        for (int color : PALETTE) {
            View swatch = new View(context);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, oval(color, dp(2), Color.parseColor("#333333")));
            background.addState(new int[]{}, oval(color, 0, 0));
            swatch.setBackground(background);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            row.addView(swatch, lp);
            colorViewMap.put(swatch, color);
        }
        return row;
    }

    /** A rounded, stroked panel used as popup content background. */
    protected GradientDrawable panelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(6));
        drawable.setStroke(1, Color.parseColor("#1A000000"));
        return drawable;
    }

    private static GradientDrawable oval(int color, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    protected int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
