// Stand-in for the SDK's ReportDialog: asks why a chat message is reported and hands the ticked
// reasons to the submit listener.
package com.baijiayun.liveuibase.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends Dialog {
    private final List<CheckBox> reasonBoxes = new ArrayList<>();
    private OnSubmitListener submitListener;

    public ReportDialog(Context context) {
        super(context);
    }

    public void setSubmitListener(OnSubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uibase_dialog_report);
        LinearLayout reasons = findViewById(R.id.uibase_report_reasons);
        for (String reason : getContext().getResources().getStringArray(R.array.uibase_report_reasons)) {
            CheckBox box = new CheckBox(getContext());
            box.setText(reason);
            reasons.addView(box);
            reasonBoxes.add(box);
        }
        findViewById(R.id.uibase_report_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.uibase_report_submit).setOnClickListener(v -> {
            List<String> checked = new ArrayList<>();
            for (CheckBox box : reasonBoxes) {
                if (box.isChecked()) checked.add(box.getText().toString());
            }
            if (checked.isEmpty()) {
                new ToastUtil(getContext()).setText(getContext().getString(R.string.uibase_report_choose_reason)).show();
                return;
            }
            if (submitListener != null) {
                submitListener.onSubmit(checked);
            } else {
                dismiss();
            }
        });
    }

    public interface OnSubmitListener {
        void onSubmit(List<String> reasons);
    }
}
