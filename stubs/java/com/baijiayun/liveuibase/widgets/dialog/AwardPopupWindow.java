// Stand-in for the SDK's AwardPopupWindow: lists the awards the room offers over an anchor; tapping
// one hands the award key for the current user to the listener.
package com.baijiayun.liveuibase.widgets.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.launch.LPAwardConfig;
import com.baijiayun.liveuibase.base.RouterListener;

public class AwardPopupWindow extends PopupWindow {
    private final Context context;
    private final LinearLayout container;
    private IUserModel userModel;
    private OnAwardClickListener listener;

    public AwardPopupWindow(Context context, OnAwardClickListener listener) {
        this(context, null, listener);
    }

    public AwardPopupWindow(Context context, IUserModel userModel, OnAwardClickListener listener) {
        super(context);
        this.context = context;
        this.userModel = userModel;
        this.listener = listener;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(6);
        container.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(6));
        background.setStroke(1, Color.parseColor("#1A000000"));
        container.setBackground(background);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setUserModel(IUserModel userModel) {
        this.userModel = userModel;
    }

    /** Shows the enabled awards of the room centred above the anchor; nothing when none is enabled. */
    public void show(View anchor) {
        if (anchor == null || anchor.getWindowToken() == null) return;
        fillAwards();
        if (container.getChildCount() == 0) return;
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, (anchor.getWidth() - container.getMeasuredWidth()) / 2,
                -(anchor.getHeight() + container.getMeasuredHeight()));
    }

    private void fillAwards() {
        container.removeAllViews();
        LPAwardConfig[] configs = context instanceof RouterListener && ((RouterListener) context).getLiveRoom() != null
                ? ((RouterListener) context).getLiveRoom().getAwardConfigs() : null;
        if (configs == null) return;
        for (LPAwardConfig config : configs) {
            if (config == null || config.isEnable != 1) continue;
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(dp(6), dp(4), dp(6), dp(4));
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(LPConstants.getAwardTypeDrawable(config.key, LPConstants.AwardTypeDrawable.Logo));
            item.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
            TextView name = new TextView(context);
            name.setText(config.name == null ? config.key : config.name);
            name.setTextColor(Color.parseColor("#333333"));
            name.setTextSize(12);
            item.addView(name);
            String key = config.key;
            item.setOnClickListener(v -> {
                if (listener != null) listener.onAwardClick(userModel, key);
                dismiss();
            });
            container.addView(item);
        }
    }

    public void onDestroy() {
        dismiss();
        listener = null;
        userModel = null;
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnAwardClickListener {
        void onAwardClick(IUserModel userModel, String awardKey);
    }
}
