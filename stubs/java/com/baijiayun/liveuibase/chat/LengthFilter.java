// Stand-in for the SDK's LengthFilter: caps the text length of an input and toasts a tip when the cap
// cuts the input.
package com.baijiayun.liveuibase.chat;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.utils.ToastUtil;

public class LengthFilter implements InputFilter {
    private final Context context;
    private final int maxLength;
    private String tip;

    public LengthFilter(Context context, int maxLength) {
        this.context = context;
        this.maxLength = maxLength;
        this.tip = context == null ? null : context.getString(R.string.uibase_input_limit, maxLength);
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep >= end - start) {
            return null;
        }
        new ToastUtil(context).setText(tip).show();
        if (keep <= 0) {
            return "";
        }
        keep += start;
        if (Character.isHighSurrogate(source.charAt(keep - 1))) {
            keep--;
            if (keep == start) return "";
        }
        return source.subSequence(start, keep);
    }
}
