// Stand-in for the SDK's NoteDialog: a notice with a main text, an optional second text, an optional
// "do not remind me" box and one or two buttons. A button without a listener closes the dialog.
package com.baijiayun.livebase.widgets.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.livebase.R;

public class NoteDialog extends DialogFragment {

    public interface OnNoteClickListener {
        void onClick(NoteDialog dialog, boolean checked);
    }

    protected boolean hideNegativeButton;
    protected boolean hideCheckBox;
    protected boolean hideAssistantText;
    protected TextView tvPositive;
    private TextView tvNegative;
    private TextView tvMain;
    private TextView tvAssistant;
    private CheckBox checkBox;
    private String mainText;
    private String assistantText;
    private String positiveText;
    private int width;
    private int height;
    private OnNoteClickListener positiveListener;
    private OnNoteClickListener negativeListener;

    public void setMainText(String mainText) {
        this.mainText = mainText;
        if (tvMain != null) tvMain.setText(mainText);
    }

    public void setAssistantText(String assistantText) {
        this.assistantText = assistantText;
        if (tvAssistant != null) tvAssistant.setText(assistantText);
    }

    public void setHideAssistantText(boolean hide) {
        hideAssistantText = hide;
    }

    public void setHideCheckBox(boolean hide) {
        hideCheckBox = hide;
    }

    public void setHideNegativeButton(boolean hide) {
        hideNegativeButton = hide;
    }

    public void setPositiveText(String text) {
        positiveText = text;
        if (tvPositive != null) tvPositive.setText(text);
    }

    /** Changes the positive button's text (e.g. a countdown). */
    public void setText(String text) {
        setPositiveText(text);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOnPositiveClickListener(OnNoteClickListener listener) {
        positiveListener = listener;
    }

    public void setOnNegativeClickListener(OnNoteClickListener listener) {
        negativeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.livebase_dialog_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        int radius = Math.round(4 * density);
        tvMain = view.findViewById(R.id.livebase_note_main);
        tvAssistant = view.findViewById(R.id.livebase_note_assistant);
        checkBox = view.findViewById(R.id.livebase_note_checkbox);
        tvPositive = view.findViewById(R.id.livebase_note_positive);
        tvNegative = view.findViewById(R.id.livebase_note_negative);

        tvMain.setText(mainText);
        tvAssistant.setText(assistantText);
        tvAssistant.setVisibility(hideAssistantText ? View.GONE : View.VISIBLE);
        checkBox.setVisibility(hideCheckBox ? View.GONE : View.VISIBLE);
        tvNegative.setVisibility(hideNegativeButton ? View.GONE : View.VISIBLE);
        if (positiveText != null) tvPositive.setText(positiveText);
        tvPositive.setBackground(new DrawableBuilder().cornerRadius(radius)
                .solidColor(ContextCompat.getColor(view.getContext(), R.color.livebase_dialog_blue)).build());
        tvNegative.setBackground(new DrawableBuilder().cornerRadius(radius)
                .solidColor(ContextCompat.getColor(view.getContext(), R.color.livebase_dialog_gray)).build());
        tvPositive.setOnClickListener(v -> onButton(positiveListener));
        tvNegative.setOnClickListener(v -> onButton(negativeListener));
    }

    private void onButton(OnNoteClickListener listener) {
        if (listener != null) {
            listener.onClick(this, checkBox != null && checkBox.isChecked());
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;
        float density = getResources().getDisplayMetrics().density;
        window.setBackgroundDrawable(new DrawableBuilder().cornerRadius(Math.round(8 * density))
                .solidColor(ContextCompat.getColor(requireContext(), R.color.livebase_dialog_bg)).build());
        if (width > 0 || height > 0) {
            window.setLayout(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tvMain = null;
        tvAssistant = null;
        checkBox = null;
        tvPositive = null;
        tvNegative = null;
    }
}
