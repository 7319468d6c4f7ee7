/*
 * Base for the toolbar popups here: keeps the context for subclasses and toasts, and returns no
 * view by default, so each subclass supplies its own from onCreateView.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LifecycleObserver;

import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.liveuibase.utils.ToastUtil;

public class ToolbarBaseWindow extends InteractiveBaseWindow implements LifecycleObserver  {
    public int lastImageId = -1;
    public Context context;

    public ToolbarBaseWindow(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View onCreateView(Context context) {
        return null;
    }

    public void showToast(String msg) {
        new ToastUtil(context).setText(msg).show();
    }
}
