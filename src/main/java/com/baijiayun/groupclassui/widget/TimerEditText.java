/*
 * Text field whose text color comes from a state list. Enabled fields use the theme's main text
 * color, and every other case uses the warning color.
 */
package com.baijiayun.groupclassui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;

public class TimerEditText extends AppCompatEditText {

    public TimerEditText(Context context) {
        this(context, null);
    }

    public TimerEditText(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Rows are matched in order and the first one that fits wins. An enabled and focused field
        // matches the enabled row, so the focused row only applies to a disabled field that has
        // focus. The empty row catches everything else.
        int[][] states = new int[][]{
                new int[]{ android.R.attr.state_enabled}, // enabled
                new int[]{android.R.attr.state_focused},  // focused
                new int[]{}                              // others
        };
        int[] colors = new int[]{
                ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color),
                ContextCompat.getColor(context, R.color.bjysc_warning_color),
                ContextCompat.getColor(context, R.color.bjysc_warning_color)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        setTextColor(colorStateList);
        // Without this, a touch would not give the field focus, so the focused color could not
        // apply.
        setFocusableInTouchMode(true);
    }
}
