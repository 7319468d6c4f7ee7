/*
 * Popup that shows how many students are raising hands, and names the student when only one is
 * raised. The Builder inflates the layout in build(), creates the popup and passes setHandsUpCount
 * to it as a callback. setRemindText on the popup forwards counts to that callback, and dismiss()
 * sends a zero count to reset it. The Builder holds the ordered name list and the last count.
 * build() has to run before any count is set, because remindText is only assigned there.
 */
package com.baijiayun.groupclassui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.liveuibase.utils.ShadowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 有学生举手提醒
 *  UI设计:
 *       1.最近举手的同学显示在最前面
 */
public class HandsUpRemindPopupWindow extends PopupWindow {

    public static class Builder {
        private Context context;
        private HandsUpRemindPopupWindow popupWindow;
        private TextView remindText;

        //当前举手的学生数量
        private int lastCount;
        //举手用户的名字，最新举手的在最前
        private List<String> handsUpNames;

        public Builder(Context context) {
            this.context = context;
            handsUpNames = new ArrayList<>();
        }

        /**
         * The list changes by comparing count with lastCount, not by looking at the name: a drop
         * removes the name, a rise puts it first, and an equal count leaves the list alone. For
         * example, (1,A) then (2,B) gives [B, A]; then (1,B) leaves [A] and the text names A.
         */
        @SuppressLint("SetTextI18n")
        public Builder setHandsUpCount(int count, String name) {
            //如果人数为0 清空list
            if (count == 0) {
                handsUpNames.clear();
            }
            //人数变少
            if (count < lastCount) {
                handsUpNames.remove(name);
            }
            //人数增多 新的举手加最前
            if (count > lastCount) {
                handsUpNames.add(0, name);
            }
            lastCount = count;
            // The name shown is the most recent raiser still in the list. The passed name is used
            // only when the list is empty.
            name = handsUpNames.size() > 0 ? handsUpNames.get(0) : name;

            // For one student the text is the encoded name plus a suffix. Any other count, zero
            // included, shows the number.
            if (count == 1) {
                remindText.setText(UtilsKt.getEncodePhoneNumber(name) + context.getString(R.string.raising_hand));
            } else {
                remindText.setText(count + context.getString(R.string.students_raising_hand));
            }

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(remindText.getText());
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFAE00"));
            // The highlight covers the first name.length() characters for one student. Otherwise
            // it covers all the digits of the count.
            stringBuilder.setSpan(foregroundColorSpan, 0, count == 1 ? name.length() : String.valueOf(count).length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            remindText.setText(stringBuilder);
            return this;
        }

        /**
         * Each call inflates a new view and replaces both popupWindow and remindText.
         */
        public Builder build() {
            View containerView = LayoutInflater.from(context).inflate(R.layout.view_interactive_hands_up_remind, null);
            ShadowUtil.setViewBoundShadow(containerView.findViewById(R.id.bjysc_bottom_hands_up_shadow_container));
            containerView.findViewById(R.id.bjysc_bottom_hands_up_main_container).setBackground(
                    new DrawableBuilder()
                            .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                            .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjysc_toolbar_bg_radius))
                            .build());
            remindText = containerView.findViewById(R.id.bjysc_bottom_hands_up_remind_text);

            // Focusable, with outside touches allowed and a background set, so a tap outside the
            // popup closes it through dismiss().
            popupWindow = new HandsUpRemindPopupWindow(containerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            // This callback is the popup's only path back into the Builder's list and text.
            popupWindow.setOnChangeText(this::setHandsUpCount);
            return this;
        }

        public HandsUpRemindPopupWindow getPopupWindow() {
            return popupWindow;
        }

        interface IOnChangeText {
            void changeRemindText(int count, String name);
        }
    }

    private Builder.IOnChangeText onChangeText;
    /**
     * Private, so only Builder.build() creates instances, and build() sets onChangeText straight
     * afterwards. That is why dismiss() can call it without a null check.
     */
    private HandsUpRemindPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        setAnimationStyle(R.style.BJYPushInOutFromLeftBottom);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        //重置数量
        onChangeText.changeRemindText(0, "");
    }

    private void setOnChangeText(Builder.IOnChangeText onChangeText) {
        this.onChangeText = onChangeText;
    }

    public void setRemindText(int count, String name) {
        // A negative count closes the popup. Zero goes to the callback, which clears the list but
        // leaves the popup open.
        if (count >= 0) {
            onChangeText.changeRemindText(count, name);
        } else {
            dismiss();
        }
    }
}
