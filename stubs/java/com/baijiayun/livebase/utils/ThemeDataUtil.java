// Stand-in for the SDK's ThemeDataUtil: reads colours and resources from the context's theme.
package com.baijiayun.livebase.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.livebase.R;

public class ThemeDataUtil {

    /** The colour the theme gives the attribute; transparent when the theme does not set it. */
    public static int getColorFromThemeConfigByAttrId(Context context, int attrId) {
        if (context == null) return Color.TRANSPARENT;
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrId, value, true)) return Color.TRANSPARENT;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return Color.TRANSPARENT;
    }

    /** The attribute's colour with its alpha scaled by alpha (0..1). */
    public static int getColorFromThemeConfigByAttrIdWithAlpha(Context context, int attrId, float alpha) {
        int color = getColorFromThemeConfigByAttrId(context, attrId);
        int a = Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, alpha)));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getColorFromThemConfigByColorId(Context context, int colorId) {
        return context == null ? Color.TRANSPARENT : ContextCompat.getColor(context, colorId);
    }

    /** The resource the theme's attribute refers to (0 when it holds a literal or is unset). */
    public static int getResIdByAttributeId(Context context, int attrId) {
        if (context == null) return 0;
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    /** Background of a user's role label: the colour in a small rounded box. */
    public static Drawable getCustomLabelBg(Context context, int color) {
        float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
        return new DrawableBuilder().rectangle().solidColor(color).cornerRadius(Math.round(2 * density)).build();
    }

    /** Background of windows and dialogs: the theme's window colour with the common corner radius. */
    public static Drawable getCommonWindowBg(Context context) {
        int radius = context == null ? 0 : context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius);
        return new DrawableBuilder().rectangle()
                .solidColor(getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color))
                .cornerRadius(radius).build();
    }
}
