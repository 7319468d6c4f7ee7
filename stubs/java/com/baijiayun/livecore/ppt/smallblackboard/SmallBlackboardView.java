// Stand-in for the SDK's SmallBlackboardView: pages one whiteboard per layer (user) of a small blackboard, showing one page at a time.
package com.baijiayun.livecore.ppt.smallblackboard;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;

import java.util.ArrayList;
import java.util.List;

public class SmallBlackboardView {
    private final Context context;
    private final IWhiteboardViewCallback callback;
    private final FrameLayout container;
    private final List<String> layers = new ArrayList<>();
    private WhiteboardView current;
    private String currentLayer;
    private int position;
    private int maxPage = 1;
    private WhiteboardView.OnShapeSelectedListener shapeSelectedListener;

    public SmallBlackboardView(Context context, IWhiteboardViewCallback callback) {
        this.context = context;
        this.callback = callback;
        container = new FrameLayout(context);
    }

    public View getView() {
        return container;
    }

    /** colorResId: the page background colour resource. */
    public void initViewpager(int colorResId) {
        try {
            container.setBackgroundColor(ContextCompat.getColor(context, colorResId));
        } catch (Resources.NotFoundException ignored) {
            // no colour: stays transparent
        }
    }

    /** Pages kept ready besides the shown one; one page is shown at a time here. */
    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    /** The layers (one page each); the shown page is rebuilt if its layer changed. */
    public void initData(List<String> layerList) {
        layers.clear();
        if (layerList != null) layers.addAll(layerList);
        if (layers.isEmpty()) {
            show(-1);
        } else {
            int p = Math.min(Math.max(position, 0), layers.size() - 1);
            if (current == null || !TextUtils.equals(layers.get(p), currentLayer)) show(p);
            position = p;
        }
    }

    public void goToPage(int page) {
        if (page < 0 || page >= layers.size()) return;
        if (page != position || current == null || !TextUtils.equals(layers.get(page), currentLayer)) {
            show(page);
        } else {
            callback.onPageChange(page, currentLayer);
        }
    }

    public void prePage() {
        goToPage(position - 1);
    }

    public void nextPage() {
        goToPage(position + 1);
    }

    public int getItemCount() {
        return layers.size();
    }

    public void setOnShapeSelectedListener(WhiteboardView.OnShapeSelectedListener listener) {
        shapeSelectedListener = listener;
        if (current != null) current.setOnShapeSelectedListener(listener);
    }

    private void show(int page) {
        if (current != null) {
            container.removeView(current);
            callback.destroyWhiteboardView(current);
            current = null;
            currentLayer = null;
        }
        if (page < 0) return;
        position = page;
        currentLayer = layers.get(page);
        current = new WhiteboardView(context);
        current.setOnViewTapListener(callback::onViewTap);
        current.setOnShapeSelectedListener(shapeSelectedListener);
        container.addView(current, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callback.instantiateWhiteboardView(current, currentLayer, container.getWidth(), container.getHeight());
        callback.onPageChange(page, currentLayer);
    }
}
