// Stand-in for the SDK's BaseDrawTextSettingWindow: text size and colour popup of the text tool.
package com.baijiayun.liveuibase.widgets.toolbar;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baijiayun.liveuibase.base.BaseUIConstant;

import java.util.ArrayList;
import java.util.List;

public class BaseDrawTextSettingWindow extends BaseToolbarSettingWindow {
    /** Text sizes offered; index 1 is the default. */
    private static final int[] TEXT_SIZES = {14, 20, 28, 36};

    public BaseDrawTextSettingWindow(Context context) {
        super(context);
        List<View> options = new ArrayList<>();
        for (int i = 0; i < TEXT_SIZES.length; i++) {
            TextView option = new TextView(context);
            option.setGravity(Gravity.CENTER);
            option.setText("A");
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 + i * 3);
            options.add(option);
        }
        addOptionRow(options, 1, index -> onChangeTextSize(TEXT_SIZES[index]));
        createView(panel, true);
    }

    @Override
    protected void onColorSelected(int color) {
        onChangeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Text, color));
    }

    protected void onChangeColor(ColorSelectData colorSelectData) {
    }

    protected void onChangeTextSize(int textSize) {
    }
}
