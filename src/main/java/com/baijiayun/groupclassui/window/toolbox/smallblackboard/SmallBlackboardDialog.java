/*
 * Builds a full-size confirm/cancel overlay entirely in code. A themed rounded box sits centered
 * in this layout, holding a centered message with a cancel button and a confirm button side by
 * side beneath it. Callers chain setContent and the two listener setters after construction, as
 * SmallBlackboardDialogUtil does, and then add the view to a container. onTouchEvent consumes
 * every touch that reaches it, so the overlay blocks interaction with the views underneath while
 * it is attached.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;

class SmallBlackboardDialog extends RelativeLayout {

    private TextView content;
    private Button confirm;
    private Button cancel;

    /**
     * All constructors funnel into the three-argument one, so init runs once and the fields exist
     * before any setter is called.
     */
    SmallBlackboardDialog(Context context) {
        this(context, null);
    }

    SmallBlackboardDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    SmallBlackboardDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The box background uses the theme window color, the common corner radius and a 1dp
        // stroke.
        Drawable drawable = new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color))
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeWidth(UtilsKt.getDp(1))
                .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke_10))
                .build();
        RelativeLayout dialogRoot = new RelativeLayout(getContext());
        dialogRoot.setGravity(Gravity.CENTER);
        dialogRoot.setBackground(drawable);

        content = new TextView(getContext());

        confirm = new Button(getContext());
        cancel = new Button(getContext());

        confirm.setText(R.string.bjysc_confirm);
        cancel.setText(R.string.bjysc_cancel);

        confirm.setTextSize(12.0f);
        cancel.setTextSize(12.0f);

        confirm.setGravity(Gravity.CENTER);
        // Zero padding and centered text keep the short labels inside the fixed button size set
        // below.
        confirm.setPadding(0, 0, 0, 0);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, 0, 0, 0);

        // Confirm uses the theme's product color and cancel the negative dialog color, both with
        // the same corner radius as the box.
        confirm.setBackground(new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build());
        cancel.setBackground(new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_bg_color))
                .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .build());

        content.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_window_main_text_color));
        confirm.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_dialog_positive_text_color));
        cancel.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_dialog_negative_text_color));

        content.setGravity(Gravity.CENTER);
        // A generated id lets the button row's BELOW rule refer to the message view.
        content.setId(View.generateViewId());
        LayoutParams contentParam = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogRoot.addView(content, contentParam);

        // 按钮
        LinearLayout buttonLayout = new LinearLayout(getContext());
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Cancel is added first, so it sits on the left, and both buttons use the fixed width and
        // height from dimens.
        LayoutParams cancelParam = new LayoutParams((int) getResources().getDimension(R.dimen.bjysc_sbb_dialog_btn_width), (int) getResources().getDimension(R.dimen.bjysc_sbb_dialog_btn_height));
        buttonLayout.addView(cancel, cancelParam);

        LayoutParams confirmParam = new LayoutParams((int) getResources().getDimension(R.dimen.bjysc_sbb_dialog_btn_width), (int) getResources().getDimension(R.dimen.bjysc_sbb_dialog_btn_height));
        // Leaves a 24dp gap between cancel and confirm.
        confirmParam.leftMargin = UtilsKt.getDp(24);
        buttonLayout.addView(confirm, confirmParam);

        LayoutParams linearParam = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the row under the message, centered horizontally and 16dp below it.
        linearParam.addRule(BELOW, content.getId());
        linearParam.addRule(CENTER_HORIZONTAL);
        linearParam.topMargin = UtilsKt.getDp(16);
        dialogRoot.addView(buttonLayout, linearParam);

        // The box has a fixed size from dimens and is centered in this full-size view, whose own
        // size comes from the layout params the caller adds it with.
        LayoutParams dialogParams = new LayoutParams((int)getResources().getDimension(R.dimen.bjysc_sbb_dialog_width), (int)getResources().getDimension(R.dimen.bjysc_sbb_dialog_height));
        dialogParams.addRule(CENTER_IN_PARENT);
        addView(dialogRoot, dialogParams);
    }

    /**
     * Each setter returns this so the calls can be chained right after construction.
     */
    SmallBlackboardDialog setContent(String s) {
        content.setText(s);
        return this;
    }

    SmallBlackboardDialog setOnConfirmClickListener(View.OnClickListener onClickListener) {
        confirm.setOnClickListener(onClickListener);
        return this;
    }

    SmallBlackboardDialog setOnCancelClickListener(View.OnClickListener onClickListener) {
        cancel.setOnClickListener(onClickListener);
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that no button handled, so taps outside the box
        // neither reach the views beneath nor dismiss the overlay.
        return true;
    }
}
