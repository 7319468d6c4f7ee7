/*
 * Builds a tab strip across the top of the full-screen or maximized PPT view, only for admins and
 * only when more than one PPT window is open. It reads the window list and the full-screen and
 * maximized windows from the router. Each refreshTabs call rebuilds the strip from scratch and
 * hides each window's own title. It wires tab clicks to switch tabs, close icons to the
 * ClosePPTWindow event, and two buttons to resize the selected window. refreshBtn swaps those
 * buttons' icons and needs refreshTabs to have created them first; show toggles visibility without
 * rebuilding.
 */
package com.baijiayun.groupclassui.window.ppt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.layer.BaseLayer;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

public class PPTTabLayer extends BaseLayer {
    /**
     * Preferred tab width in dp, shrunk in refreshTabs when the tabs would overflow.
     */
    private static final int TAB_WIDTH = 200;
    /**
     * Built on first need and reused by each later refresh.
     */
    private Drawable tabSelectedDrawable;
    private final Context context;

    public PPTTabLayer(@NotNull Context context) {
        this(context, null);
    }

    public PPTTabLayer(@NotNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PPTTabLayer(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public PPTTabLayer(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Icons for the two sizing buttons, loaded lazily by refreshBtn.
     */
    protected Drawable fullDrawable;
    protected Drawable fullResetDrawable;
    protected Drawable maxResetDrawable;
    /**
     * Set by each refreshTabs call to the buttons of the newly inflated strip; null until the
     * first call.
     */
    private ImageView ivMaxFull;
    private ImageView ivMaxSync;

    private void initDrawables() {
        fullDrawable = ContextCompat.getDrawable(context, R.drawable.ic_title_full_to_full_layer);
        fullResetDrawable = ContextCompat.getDrawable(context, R.drawable.ic_title_full_reset_to_sync_layer);
        maxResetDrawable = ContextCompat.getDrawable(context, R.drawable.ic_title_max_reset_to_sync_layer);
    }

    @Override
    protected boolean isDestroyRouter() {
        return false;
    }

    public void refreshTabs() {
        // Non-admins never get tabs; the layer's visibility is left untouched.
        if (!BaseUtilsKt.isAdmin(router.getLiveRoom())) {
            return;
        }
        // A fresh strip is inflated each time and all previous children are removed, so listeners
        // from earlier refreshes leave with their views.
        View rootView = View.inflate(context, R.layout.bjy_group_layout_ppt_tab, null);
        ivMaxFull = rootView.findViewById(R.id.window_titled_max_in_full_layer);
        ivMaxSync = rootView.findViewById(R.id.window_titled_max_in_sync_layer);
        LinearLayout titleContainer = rootView.findViewById(R.id.window_titled_title_container);
        removeAllViews();
        titleContainer.removeAllViews();
        ConcurrentLinkedQueue<PPTWindow> cacheWindows = router.getQueueByKey(EventKey.PPTWindows, PPTWindow.class);
        if (cacheWindows == null || cacheWindows.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        PPTWindow fullPPTWindow = router.getValueByKey(EventKey.FullScreenPPTWindow, PPTWindow.class);
        PPTWindow maxPPTWindow = router.getValueByKey(EventKey.MaxScreenPPTWindow, PPTWindow.class);
        // With nothing full-screen or maximized, each window keeps its own title and the strip is
        // hidden.
        if (fullPPTWindow == null && maxPPTWindow == null) {
            for (PPTWindow pptWindow : cacheWindows) {
                pptWindow.showTitle();
            }
            setVisibility(View.GONE);
            return;
        }
        List<PPTWindow> pptWindows = new ArrayList<>(cacheWindows);
        // A single window also keeps its own title instead of getting one tab.
        if (pptWindows.size() == 1) {
            PPTWindow pptWindow = pptWindows.get(0);
            if (pptWindow != null) {
                pptWindow.showTitle();
            }
            setVisibility(View.GONE);
            return;
        }
        for (PPTWindow pptWindow : pptWindows) {
            pptWindow.hideTitle();
        }
        setVisibility(View.VISIBLE);
        if (tabSelectedDrawable == null) {
            tabSelectedDrawable = new DrawableBuilder()
                    .solidColor(0x66313847)
                    .cornerRadii(UtilsKt.getDp(6), UtilsKt.getDp(6), 0, 0)
                    .build();
        }

        int count = pptWindows.size();
        // Defaults to 0 when the router holds no width.
        int fullScreenWidth = router.getValueByKey(EventKey.FullScreenWidth, Integer.class, 0);

        int measuredWidth = fullScreenWidth - UtilsKt.getDp(100);
        int destWidth = UtilsKt.getDp(TAB_WIDTH);

        // Tabs shrink to share the space left after a 100dp margin. At density 1, with a width of
        // 1000 and 6 tabs, 6×200 = 1200 > 900, so each tab gets 150.
        if (measuredWidth != 0 && destWidth * count > measuredWidth) {
            destWidth = measuredWidth / count;
        }

        int index = 0;
        View lastDiv = null;
        // Full-screen wins over maximized when both are set.
        PPTWindow selectedPPTWindow = fullPPTWindow != null ? fullPPTWindow : maxPPTWindow;

        refreshBtn(fullPPTWindow != null);
        for (PPTWindow pptWindow : pptWindows) {
            View tab = View.inflate(context, R.layout.bjy_group_item_ppt_title, null);
            // 最后一个隐藏分隔线
            if (index == count - 1) {
                tab.findViewById(R.id.view_div).setVisibility(View.INVISIBLE);
            }

            // The highlighted background, and hiding the dividers on both sides of this tab, apply
            // only while the selected window is maximized in sync or full.
            if (pptWindow == selectedPPTWindow) {
                if (selectedPPTWindow.isMaxInSync() || selectedPPTWindow.isMaxInFull()) {
                    tab.findViewById(R.id.view_div).setVisibility(View.INVISIBLE);
                    if (lastDiv != null) {
                        lastDiv.setVisibility(View.INVISIBLE);
                    }
                    tab.setBackground(tabSelectedDrawable);
                } else {
                    tab.setBackground(null);
                }
            } else {
                tab.setBackground(null);
            }

            ((TextView) tab.findViewById(R.id.tv_title)).setText(pptWindow.getDocName());
            tab.findViewById(R.id.iv_close).setOnClickListener(v -> {
                // Closing a maximized window first switches to the last other window in the list,
                // so the maximized view moves on. With fewer than two windows it returns without
                // sending the close event.
                if (pptWindow.isMaxInSync() || pptWindow.isMaxInFull()) {
                    // 移除当前的，打开还存在的最后一个
                    if (pptWindows.isEmpty()) {
                        return;
                    } else if (pptWindows.size() <= 1) {
                        return;
                    }
                    List<PPTWindow> tempWindows = new ArrayList<>(pptWindows);
                    boolean removed = tempWindows.remove(pptWindow);
                    if (removed) {
                        // This equality check can only match if the same window appears twice in
                        // the list.
                        PPTWindow destPPTWindow = tempWindows.get(tempWindows.size() - 1);
                        if (destPPTWindow == pptWindow) {
                            return;
                        }
                        pptWindow.switchTab(destPPTWindow);
                    }
                }
                // 中间的移除通知列表关闭动作
                router.getSubjectByKey(EventKey.ClosePPTWindow)
                        .onNext(new Tuple(pptWindow.getId()));
            });
            // tab点击切换事件
            tab.setOnClickListener(v -> {
                // Uses the selected window captured when this strip was built; a later refresh
                // rebuilds these listeners.
                selectedPPTWindow.switchTab(pptWindow);
            });
            // Each tab gets the computed width and the strip's full height.
            titleContainer.addView(tab, destWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            lastDiv = tab.findViewById(R.id.view_div);
            index++;
        }
        // The strip is 30dp tall and pinned to the top of this layer.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UtilsKt.getDp(30));
        layoutParams.gravity = Gravity.TOP;
        // Toggles the selected window: if it is maximized in full it resets, otherwise it
        // maximizes in full. setReceiveOrder(false) runs first in both cases.
        ivMaxFull.setOnClickListener(v -> {
            selectedPPTWindow.setReceiveOrder(false);
            if (selectedPPTWindow.isMaxInFull()) {
                selectedPPTWindow.resetInFull();
            } else {
                selectedPPTWindow.maxInFull();
            }
        });
        ivMaxSync.setOnClickListener(v -> {
            selectedPPTWindow.setReceiveOrder(false);
            selectedPPTWindow.resetInSync();
        });
        addView(rootView, layoutParams);
    }

    /**
     * In full-screen only the full button shows, with its reset icon. Otherwise both show: sync
     * with its reset icon and full with the go-full icon. Does nothing until refreshTabs has set
     * the buttons.
     */
    public void refreshBtn(boolean isFull) {
        if (!BaseUtilsKt.isAdmin(router.getLiveRoom())) {
            return;
        }
        // fullDrawable serves as the loaded flag for all three icons.
        if (fullDrawable == null) {
            initDrawables();
        }
        if (isFull) {
            if (ivMaxSync != null) {
                ivMaxSync.setVisibility(View.INVISIBLE);
                ivMaxFull.setImageDrawable(fullResetDrawable);
            }
        } else {
            if (ivMaxSync != null) {
                ivMaxSync.setVisibility(View.VISIBLE);
                ivMaxSync.setImageDrawable(maxResetDrawable);
                ivMaxFull.setImageDrawable(fullDrawable);
            }
        }

    }

    public void show(boolean show) {
        // Forces the strip hidden when there is no window list or nothing is full-screen or
        // maximized. Otherwise it follows the flag without rebuilding tabs or checking for admin.
        ConcurrentLinkedQueue<PPTWindow> cacheWindows = router.getQueueByKey(EventKey.PPTWindows, PPTWindow.class);
        if (cacheWindows == null || cacheWindows.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }

        PPTWindow fullPPTWindow = router.getValueByKey(EventKey.FullScreenPPTWindow, PPTWindow.class);
        PPTWindow maxPPTWindow = router.getValueByKey(EventKey.MaxScreenPPTWindow, PPTWindow.class);
        if (fullPPTWindow == null && maxPPTWindow == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(show ? View.VISIBLE : View.GONE);

    }
}
