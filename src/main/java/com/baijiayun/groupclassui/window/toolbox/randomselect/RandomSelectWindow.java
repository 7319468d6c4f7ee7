/*
 * Shows a titled window in which a list of names scrolls to land on one selected user. initValues
 * must run first to build the name list and record the target position. startMission then hides
 * the operate button and, 100 ms later, tells the AutoScrollAdapter to scroll to that position.
 * The adapter's completion listener clears the busy flag and shows the button again. Clicking the
 * button does not scroll by itself; it only emits an empty LPRandomSelectValueModel on the
 * router's OpenRandomSelectWindow subject.
 */
package com.baijiayun.groupclassui.window.toolbox.randomselect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.LayerDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.widget.AutoScrollAdapter;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.LPRandomSelectValueModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RandomSelectWindow extends BaseTitledWindow {

    private AutoScrollAdapter autoScrollAdapter;

    public RandomSelectWindow(Context context) {
        super(context);
        initUi(context);
    }

    /**
     * True from startMission until the adapter reports that scrolling has finished. Calls to
     * startMission during that span are ignored.
     */
    private boolean isOnMission = false;
    /**
     * The position in the adapter's list where the scroll should stop. It is -1 until initValues
     * sets it.
     */
    private int targetIndex = -1;

    private void initUi(Context context) {
        title(context.getResources().getString(R.string.bjysc_tool_box_random_select));
        allowTouch = true;
        ListView lv = $.id(R.id.bjysc_random_select_names_container).view();
        autoScrollAdapter = AutoScrollAdapter.initListView(lv, context);
        autoScrollAdapter.setMaxNum(3);
        autoScrollAdapter.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_assistant_text_color), ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        // Runs when the scroll ends, and returns early once the window is destroyed so no view is
        // touched.
        autoScrollAdapter.setOnAutoScrollListener(() -> {
            if (isDestroy()) return;
            isOnMission = false;
            $.id(R.id.bjysc_random_select_operate_btn).visible();
        });
        $.id(R.id.bjysc_random_select_operate_btn).clicked((v) -> iRouter.getSubjectByKey(EventKey.OpenRandomSelectWindow).onNext(new LPRandomSelectValueModel()));
        setCanScale(false);
        showScaleIcon(false);
        showClose(false);
        showFull(false);
        showSync(false);
        hideContentMask();
        initDrawable();
    }

    /**
     * Copies names up to and including the first one equal to the selected user's name, and drops
     * the names after it. For example, nameList [A, B, C] with B selected gives [A, B] and index
     * 1. With D selected it gives [A, B, C, D] and index 3. A null selected name matches nothing,
     * so null is appended at the end.
     */
    public void initValues(@NotNull LPRandomSelectValueModel randomSelectValueModel) {
        List<String> myDataset = new ArrayList<>();
        targetIndex = -1;
        for (int i = 0; i < randomSelectValueModel.nameList.length; i++) {
            myDataset.add(randomSelectValueModel.nameList[i]);
            if (randomSelectValueModel.selectUser.name != null && randomSelectValueModel.selectUser.name.equals(randomSelectValueModel.nameList[i])) {
                targetIndex = i;
                break;
            }
        }

        // No name matched, so the selected name is appended and becomes the last position.
        if (targetIndex == -1) { //目标不存在
            myDataset.add(randomSelectValueModel.selectUser.name);
            targetIndex = myDataset.size() - 1;
        }

        autoScrollAdapter.initValues(myDataset);
    }

    public void startMission() {
        if (isOnMission) return;
        $.id(R.id.bjysc_random_select_operate_btn).invisible();
        isOnMission = true;
        // updateSelect runs on the view's message queue 100 ms later. It uses whatever targetIndex
        // holds at that moment.
        view.postDelayed(() -> {
            autoScrollAdapter.updateSelect(targetIndex);
        }, 100);
    }

    private void initDrawable() {
        // Two stacked borders with 8 dp corners and no fill. The outer one is an 8 dp stroke in
        // the window background colour. Over it lies a 1 px stroke in the stroke colour.
        $.id(R.id.bjysc_random_select_border_container).view().setBackground(new LayerDrawableBuilder()
                .add(
                        new DrawableBuilder()
                                .solidColor(Color.TRANSPARENT)
                                .cornerRadius(UtilsKt.getDp(8))
                                .strokeColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color))
                                .strokeWidth(UtilsKt.getDp(8))
                                .build()
                )
                .add(
                        new DrawableBuilder()
                                .solidColor(Color.TRANSPARENT)
                                .cornerRadius(UtilsKt.getDp(8))
                                .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke))
                                .strokeWidth(1)
                                .build()
                ).build()
        );
    }

    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        // Acts only when the base class returns true: an active room calls subscribe, an inactive
        // one destroys the window. The caller always gets true back.
        boolean status = super.onRoomStatusChange(isActive);
        if (status) {
            if (isActive) {
                subscribe();
            } else {
                onDestroy();
            }
        }
        return true;
    }

    private void subscribe() {

    }

    @Override
    protected void onCreateContentView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bjysc_window_random_select, rlContentContainer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
