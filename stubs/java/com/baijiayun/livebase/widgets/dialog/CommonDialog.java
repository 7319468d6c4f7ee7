// Stand-in for the SDK's CommonDialog: a message with one or two buttons; a button runs its listener
// and then closes the dialog.
package com.baijiayun.livebase.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.livebase.R;

public class CommonDialog extends Dialog {

    /** Red or blue positive button; Single shows the positive button alone. */
    public enum ChoiceMode {
        Double_Red, Double_Blue, Single_Red, Single_Blue
    }

    private final ChoiceMode choiceMode;
    private String mainText;
    private String subtitleText;
    private int iconDrawableId;
    private String negativeText;
    private String positiveText;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;

    public CommonDialog(Context context, ChoiceMode choiceMode) {
        super(context);
        this.choiceMode = choiceMode;
    }

    public CommonDialog setMainDisplayText(String text) {
        mainText = text;
        return this;
    }

    public CommonDialog setSubtitleDisplayText(String text) {
        subtitleText = text;
        return this;
    }

    public CommonDialog setIconDrawableId(int drawableId) {
        iconDrawableId = drawableId;
        return this;
    }

    public CommonDialog setNegative(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public CommonDialog setPositive(String text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.livebase_dialog_common);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int radius = Math.round(8 * density);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new DrawableBuilder()
                    .solidColor(ContextCompat.getColor(context, R.color.livebase_dialog_bg)).cornerRadius(radius).build());
        }

        ImageView icon = findViewById(R.id.livebase_common_dialog_icon);
        if (iconDrawableId != 0) {
            icon.setImageResource(iconDrawableId);
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.livebase_common_dialog_main)).setText(mainText);
        TextView subtitle = findViewById(R.id.livebase_common_dialog_subtitle);
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitle.setText(subtitleText);
            subtitle.setVisibility(View.VISIBLE);
        }

        boolean red = choiceMode == ChoiceMode.Double_Red || choiceMode == ChoiceMode.Single_Red;
        TextView positive = findViewById(R.id.livebase_common_dialog_positive);
        if (positiveText != null) positive.setText(positiveText);
        positive.setBackground(new DrawableBuilder().cornerRadius(radius).solidColor(ContextCompat.getColor(context,
                red ? R.color.livebase_dialog_red : R.color.livebase_dialog_blue)).build());
        positive.setOnClickListener(v -> onButton(positiveListener, DialogInterface.BUTTON_POSITIVE));

        TextView negative = findViewById(R.id.livebase_common_dialog_negative);
        if (choiceMode == ChoiceMode.Single_Blue || choiceMode == ChoiceMode.Single_Red) {
            negative.setVisibility(View.GONE);
        } else {
            if (negativeText != null) negative.setText(negativeText);
            negative.setBackground(new DrawableBuilder().cornerRadius(radius)
                    .solidColor(ContextCompat.getColor(context, R.color.livebase_dialog_gray)).build());
            negative.setOnClickListener(v -> onButton(negativeListener, DialogInterface.BUTTON_NEGATIVE));
        }
    }

    private void onButton(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) listener.onClick(this, which);
        dismiss();
    }
}
