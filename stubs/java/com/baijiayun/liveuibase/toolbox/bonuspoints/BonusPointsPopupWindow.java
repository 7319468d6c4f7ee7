// Stand-in for the SDK's BonusPointsPopupWindow: a small bubble over an anchor telling how many bonus
// points were just received, or (from the menu's button) the points ranking / the user's own points.
package com.baijiayun.liveuibase.toolbox.bonuspoints;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.viewmodels.ToolBoxVM;
import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import java.util.Map;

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

    /** Teachers and assistants see the room's ranking, students their own points. */
    public BonusPointsPopupWindow(Context context, LiveRoom liveRoom) {
        this(context, (Integer) null);
        ToolBoxVM vm = liveRoom.getToolBoxVM();
        if (!BaseUtilsKt.isAdmin(liveRoom)) {
            textView.setText(context.getString(R.string.uibase_bonus_points_mine, vm.getBonusPoints(liveRoom.getCurrentUser().getNumber())));
            return;
        }
        StringBuilder text = new StringBuilder(context.getString(R.string.uibase_bonus_points_rank));
        int place = 0;
        for (Map.Entry<String, Integer> e : vm.getBonusPointsRank().entrySet()) {
            text.append('\n').append(context.getString(R.string.uibase_bonus_points_rank_item, ++place, e.getKey(), e.getValue()));
        }
        if (place == 0) text.append('\n').append(context.getString(R.string.uibase_bonus_points_rank_empty));
        textView.setText(text);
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
