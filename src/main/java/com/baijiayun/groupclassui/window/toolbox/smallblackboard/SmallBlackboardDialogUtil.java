/*
 * Static helpers that attach small-blackboard prompts to an existing container: a modal
 * confirm/cancel overlay built from SmallBlackboardDialog, a corner tip that can remove itself
 * after a delay, and a PopupWindow holding a line of text that is returned without being shown.
 * The overlay and the tip are added as children of the given parent view. The overlay's button
 * listeners remove it from that parent before running the caller's callback.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;

public class SmallBlackboardDialogUtil {

    public static void showDialog(View parent, String content, View.OnClickListener onConfirmClickListener) {
        showDialog(parent, content, onConfirmClickListener, null);
    }

    /**
     * With seconds at 0, the tip stays until the caller removes the returned view.
     */
    public static View showTips(View parent, String content) {
        return showTips(parent, content, 0);
    }

    public static View showTips(View parent, String content, int seconds) {

        Drawable drawable = new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(parent.getContext(), R.attr.base_theme_window_bg_color))
                .cornerRadius(parent.getContext().getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeWidth(UtilsKt.getDp(1))
                .strokeColor(ContextCompat.getColor(parent.getContext(), R.color.bjysc_bg_stroke_10))
                .build();
        // 浮层
        LinearLayout dialogRoot = new LinearLayout(parent.getContext());
        dialogRoot.setBackground(drawable);
        dialogRoot.setGravity(Gravity.CENTER);

        // 内容
        TextView textView = new TextView(parent.getContext());
        int padding = UtilsKt.getDp(12);
        int vPadding = UtilsKt.getDp(4);
        textView.setId(R.id.lp_sbb_tip_content_tv);
        textView.setPadding(padding, vPadding, padding, vPadding);
        textView.setText(content);
        textView.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(parent.getContext(), R.attr.base_theme_window_main_text_color));
        dialogRoot.addView(textView);

        // 长度高度设置
        RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These rules place the tip at the parent's top right, 42dp down and 12dp in from the
        // right edge, and they take effect only when the parent is a RelativeLayout. The parent is
        // then cast without a check, so it must be a ViewGroup or the cast throws
        // ClassCastException.
        dialogParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dialogParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dialogParams.topMargin = UtilsKt.getDp(42);
        dialogParams.rightMargin = padding;
        ((ViewGroup) parent).addView(dialogRoot, dialogParams);
        // Removal is posted on the parent with a delay in milliseconds, e.g. seconds 3 posts after
        // 3000 ms.
        if (seconds > 0) {
            parent.postDelayed(() -> {
                ((ViewGroup) parent).removeView(dialogRoot);
            }, seconds * 1000);
        }

        return dialogRoot;
    }

    public static void showDialog(View parent, String content, View.OnClickListener onConfirmClickListener, final View.OnClickListener onCancelClickListener) {
        // Parents that are not containers are ignored, so no overlay appears and neither listener
        // ever runs.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        // The overlay is built, wired and then added at MATCH_PARENT size, so it covers the whole
        // container and, with its touch handling, blocks the views below.
        SmallBlackboardDialog dialogMessage = new SmallBlackboardDialog(parent.getContext())
                .setContent(content)
                .setOnConfirmClickListener(v -> {
                    // The overlay is removed before the caller's listener runs, so that listener
                    // sees it already detached. A null listener just dismisses the overlay.
                    removeView(parent, v);
                    if (onConfirmClickListener != null) {
                        onConfirmClickListener.onClick(v);
                    }
                })
                .setOnCancelClickListener(v -> {
                    removeView(parent, v);
                    if (onCancelClickListener != null) {
                        onCancelClickListener.onClick(v);
                    }
                });
        ((ViewGroup) parent).addView(dialogMessage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void removeView(View root, View v) {
        // Walks up from the clicked button to the child directly under root, which is the overlay
        // itself: button, then button row, then box, then overlay. If the chain leaves the view
        // tree before reaching root, nothing is removed.
        while (v.getParent() != root) {
            ViewParent viewParent = v.getParent();
            if (viewParent instanceof View) {
                v = (View) viewParent;
            } else {
                return;
            }
        }
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).removeView(v);
        }
    }

    static PopupWindow showPopupWindow(View anchor, String content) {
        // The window is only configured here, not shown; the caller must position it, e.g. with
        // showAsDropDown on the anchor. Being focusable and outside-touchable with a transparent
        // background lets a tap outside dismiss it.
        PopupWindow popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textView = new TextView(anchor.getContext());
        textView.setText(content);
        // The text uses a fixed color rather than a theme attribute.
        textView.setTextColor(Color.parseColor("#ffededee"));
        popupWindow.setContentView(textView);

        return popupWindow;
    }
}
