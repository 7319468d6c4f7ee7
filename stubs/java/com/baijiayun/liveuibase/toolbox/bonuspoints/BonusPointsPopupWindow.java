// Stand-in for the SDK's BonusPointsPopupWindow: a small bubble over an anchor telling how many bonus
// points were just received.
package com.baijiayun.liveuibase.toolbox.bonuspoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baijiayun.liveuibase.R;

public class BonusPointsPopupWindow extends PopupWindow {
    private final TextView textView;

    public BonusPointsPopupWindow(Context context, Integer amount) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.uibase_popup_bonus_points, null);
        textView = content.findViewById(R.id.uibase_bonus_points_text);
        textView.setText(context.getString(R.string.uibase_bonus_points_add, amount == null ? 0 : amount));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /** Shows the bubble centred above the anchor. */
    public void show(View anchor) {
        if (anchor == null || anchor.getWindowToken() == null) return;
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOff = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        int yOff = -(anchor.getHeight() + content.getMeasuredHeight());
        showAsDropDown(anchor, xOff, yOff);
    }
}
