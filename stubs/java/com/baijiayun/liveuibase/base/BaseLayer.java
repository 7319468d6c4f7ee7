// Stand-in for the SDK's BaseLayer: a FrameLayout that holds windows and the subscriptions of the
// layer; every constructor runs init().
package com.baijiayun.liveuibase.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class BaseLayer extends FrameLayout implements ILayer {
    protected CompositeDisposable compositeDisposable;
    private final List<IWindow> windows = new ArrayList<>();

    public BaseLayer(Context context) {
        super(context);
        init();
    }

    public BaseLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BaseLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /** May run more than once; the subscriptions made so far are kept. */
    protected void init() {
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }
    }

    @Override
    public void addWindow(IWindow window) {
        addWindow(window, null);
    }

    public void addWindow(IWindow window, ViewGroup.LayoutParams params) {
        View v = window.getView();
        if (v == null) return;
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        if (params == null) {
            addView(v);
        } else {
            addView(v, params);
        }
        if (!windows.contains(window)) windows.add(window);
    }

    @Override
    public void removeWindow(IWindow window) {
        if (window == null) return;
        windows.remove(window);
        if (window.getView() != null) {
            removeView(window.getView());
        }
    }

    /** Removes a child view and destroys the layer or window it belongs to. */
    public void removeAndDestroy(View child) {
        if (child == null) return;
        removeView(child);
        if (child instanceof BaseLayer) {
            ((BaseLayer) child).onDestroy();
        }
        for (IWindow window : new ArrayList<>(windows)) {
            if (window.getView() == child) {
                windows.remove(window);
                if (window instanceof BaseWindow) ((BaseWindow) window).onDestroy();
            }
        }
    }

    protected void onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        windows.clear();
    }
}
