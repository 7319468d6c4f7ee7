/*
 * Shows a window for choosing how many groups to create. The spinner offers 0 up to the number of
 * entries in the live room's speak queue list, which is read once when the window is built. The
 * chosen value is kept in selectedGroupCount and passed to OnNextStepListener when next step is
 * tapped, while cancel publishes false on the GroupManageLayout subject. The next step button and
 * the root container get rounded backgrounds drawn from theme colors.
 */
package com.baijiayun.groupclassui.window.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.imodels.IMediaModel;

import java.util.ArrayList;
import java.util.List;

public class SetGroupCountWindow extends InteractiveBaseWindow {
    /**
     * Receives the group count chosen in the spinner, which can be 0.
     */
    public interface OnNextStepListener {
        void onNextStep(int groupCount);
    }
    private OnNextStepListener onNextStepListener;
    /**
     * Stays 0 until the spinner reports a selection, which matches its first entry.
     */
    private int selectedGroupCount;

    public SetGroupCountWindow(Context context) {
        super(context);
        $.id(R.id.window_set_group_tv_cancel)
                .clicked(v -> iRouter.getSubjectByKey(EventKey.GroupManageLayout).onNext(false));
        $.id(R.id.window_set_group_tv_next_step)
                .clicked(v -> {
                    if (onNextStepListener != null) {
                        onNextStepListener.onNextStep(selectedGroupCount);
                    }
                })
                .view()
                .setBackground(new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                        .cornerRadius(UtilsKt.getDp(4))
                        .build());
        $.id(R.id.window_set_group_root_container).view().setBackground(new DrawableBuilder()
                .strokeWidth(UtilsKt.getDp(1))
                .strokeColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_assistant_text_color))
                .cornerRadius(UtilsKt.getDp(4))
                .solidColor(ContextCompat.getColor(context, R.color.bjysc_half_black))
                .build());
        // Removes any touch listener from the root view, leaving the view's default touch
        // handling.
        view.setOnTouchListener(null);
        // The speak queue list is read only here, so later changes to the queue do not change the
        // spinner's choices.
        setSpinner(context, iRouter.getLiveRoom().getSpeakQueueVM().getSpeakQueueList());
    }

    private void setSpinner(Context context, List<IMediaModel> speakQueueLis) {
        // Example: a speak queue of three entries gives the choices 0, 1, 2, 3.
        List<Integer> counts = new ArrayList<>();
        counts.add(0);
        for (int i = 1; i <= speakQueueLis.size(); i++) {
            counts.add(i);
        }

        AppCompatSpinner spinner = $.id(R.id.window_set_group_spinner).view();
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(context, R.layout.set_group_spinner_item, R.id.window_set_group_spinner_tv, counts);
        adapter.setDropDownViewResource(R.layout.set_group_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the spinner's selected position to the count at that index; because counts
                // start at 0, the value equals the position.
                selectedGroupCount = counts.get(parent.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // counts.size() - 1 is the queue size and fills both placeholders of the tip, for example
        // 3 for a three-entry queue.
        $.id(R.id.window_set_group_tv_curr_count).text(context.getString(R.string.bjysc_group_set_count_tips, counts.size() - 1, counts.size() - 1));

    }

    @Override
    protected View onCreateView(Context context) {
        // Inflated without a parent, so the root layout params from the XML are not applied here.
        return LayoutInflater.from(context).inflate(R.layout.window_set_group_count, null);
    }

    public void setOnNextStepListener(OnNextStepListener onNextStepListener) {
        this.onNextStepListener = onNextStepListener;
    }
}
