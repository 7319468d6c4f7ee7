// Stand-in for the SDK's ToastCompat: shows a toast when there is a context to show it in.
package com.baijiayun.bjyutils.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastCompat {
    public static void showToast(Context context, CharSequence text, int duration) {
        if (context == null || text == null) return;
        Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context, text, duration).show();
    }
}
