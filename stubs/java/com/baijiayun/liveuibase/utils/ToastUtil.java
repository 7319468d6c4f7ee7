// Stand-in for the SDK's ToastUtil: a short toast built in chained calls.
package com.baijiayun.liveuibase.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private final Context context;
    private String text;

    public ToastUtil(Context context) {
        this.context = context;
    }

    public ToastUtil setText(String text) {
        this.text = text;
        return this;
    }

    /** Shows nothing without a context or text. */
    public void show() {
        if (context == null || text == null || text.isEmpty()) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
