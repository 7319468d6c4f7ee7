/*
 * A frame that, from every constructor, adds a FullScreenLayer filling its whole area. It passes
 * toolbar lookups, toolbar insertion and drag-layout listeners through to that layer, and does
 * nothing when the layer is absent.
 */
package com.baijiayun.groupclassui.container;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baijiayun.groupclassui.layer.FullScreenLayer;
import com.baijiayun.groupclassui.widget.DragRelativeLayout;
import com.baijiayun.groupclassui.window.toolbar.ToolbarWindow;

public class FullScreenContainer extends FrameLayout {

    private FullScreenLayer mFullScreenLayer;

    public FullScreenContainer(@NonNull Context context) {
        this(context, null);
    }

    public FullScreenContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors chain here, so init runs exactly once per instance
     * whichever constructor is used.
     */
    public FullScreenContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FullScreenContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mFullScreenLayer = new FullScreenLayer(getContext());

        // The layer is added at construction, so it stays in front of nothing else added later but
        // sits under any child added afterwards.
        addView(mFullScreenLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public ToolbarWindow getToolBarVindow() {
        if (null == mFullScreenLayer) {
            return null;
        } else {
            return mFullScreenLayer.getToolBarWindow();
        }
    }

    /**
     * The layer's toolbar view is added as a child of the layer. ViewGroup.addView rejects a view
     * that already has a parent, so this is meant to run once for a given toolbar view.
     */
    public void addToolbarWindow() {
        if (null != mFullScreenLayer) {
            mFullScreenLayer.addView(getToolBarVindow().getView());
        }
    }

    public void setOnUpdateLayoutParamsListener(DragRelativeLayout.OnUpdateLayoutParamsListener onUpdateLayoutParamsListener) {
        if (null== mFullScreenLayer) {
            return;
        }
        mFullScreenLayer.setOnUpdateLayoutParamsListener(onUpdateLayoutParamsListener);
    }
}
