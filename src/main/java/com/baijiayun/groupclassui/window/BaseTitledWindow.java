/*
 * A draggable, resizable titled window built from one layout with title, content and footer
 * containers, where subclasses fill the content. It keeps three display states: maximized in the
 * sync layer, full screen, and minimized. It saves the small layout params before maximizing so
 * the reset methods can restore them, and announces each change by pushing itself into a router
 * subject. Touches go first to the gesture detector; a down press in the layout's scale zone
 * starts a resize, which handleScaleTouchEvent carries out until the finger lifts.
 */
package com.baijiayun.groupclassui.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.liveuibase.widgets.DragScaleRelativeLayout;

public abstract class BaseTitledWindow extends InteractiveBaseWindow {
    protected int minSize;//最小高宽
    protected float otherSizeRatio = 2; // 横向窗口此值等于宽高比,竖向取负数,等于-(高宽比);
    protected TextView tvTitle;
    protected ImageView ivClose, ivMaxFull, ivMaxSync, ivScale, minIv;
    protected FrameLayout rlTitleContainer;
    protected FrameLayout rlContentContainer;
    protected FrameLayout rlFooterContainer;
    protected FrameLayout contentOuterContainer;
    protected DragScaleRelativeLayout dragScaleRelativeLayout;
    protected boolean canScale = true;
    private ViewGroup.LayoutParams lastLayoutParams;
    protected ViewGroup.LayoutParams layoutParamsSmall;
    protected boolean isMaxInFull, isMaxInSync, isMinInSync, isLastMaxInSync;
    protected Drawable maxDrawable, fullDrawable, maxResetDrawable, fullResetDrawable;
    protected int maxDrawableId, fullDrawableId, maxResetDrawableId, fullResetDrawableId;
    /**
     * Minimum side in dp, converted to pixels with getDp before it is stored in minSize.
     */
    protected static int DEFAULT_MIN_SIZE = 100;
    protected boolean isReceiveOrder;
    protected boolean isPPTWindow;

    protected BaseTitledWindow(Context context) {
        super(context);
    }

    /**
     * Order matters here. Containers are looked up before subclasses inflate into them, and the
     * title bar views are found after the top layout has been inflated. Drawable ids are set,
     * possibly by an override, before the drawables are loaded from them.
     */
    protected View onCreateView(Context context) {
        minSize = UtilsKt.getDp(DEFAULT_MIN_SIZE);
        setNeedShowShadow(true);
        dragScaleRelativeLayout = (DragScaleRelativeLayout) LayoutInflater
                .from(context).inflate(R.layout.bjy_base_window_titled, null);
        initViews();
        onCreateTopView(context);
        onCreateContentView(context);
        onCreateFooterView(context);
        initTopTitleView();
        initDrawableIds();
        initDrawables();
        return dragScaleRelativeLayout;

    }

    protected void initTopTitleView() {
        tvTitle = dragScaleRelativeLayout.findViewById(R.id.window_titled_title);
        ivClose = dragScaleRelativeLayout.findViewById(R.id.window_titled_close);
        ivMaxFull = dragScaleRelativeLayout.findViewById(R.id.window_titled_max_in_full_layer);
        ivMaxSync = dragScaleRelativeLayout.findViewById(R.id.window_titled_max_in_sync_layer);
        // Both buttons clear isReceiveOrder, then toggle between the maximized and the reset state
        // of their own mode.
        ivMaxFull.setOnClickListener(l -> {
            isReceiveOrder = false;
            if (isMaxInFull) resetInFull();
            else maxInFull();
        });
        ivMaxSync.setOnClickListener(l -> {
            isReceiveOrder = false;
            if (isMaxInSync) resetInSync();
            else maxInSync();
        });
    }

    private void initViews() {
        ivScale = dragScaleRelativeLayout.findViewById(R.id.window_titled_scale_icon);
        rlTitleContainer = dragScaleRelativeLayout.findViewById(R.id.window_titled_top_container);
        rlFooterContainer = dragScaleRelativeLayout.findViewById(R.id.window_titled_footer_container);
        rlContentContainer = dragScaleRelativeLayout.findViewById(R.id.window_titled_content);
        contentOuterContainer = dragScaleRelativeLayout.findViewById(R.id.window_titled_content_container);
        dragScaleRelativeLayout.setDragThreshold(UtilsKt.getDp(128), UtilsKt.getDp(40));
        // isAdmin depends on the router taken in doOnCreateView; without a router the scale handle
        // is hidden.
        if (!isAdmin()) {
            ivScale.setVisibility(View.GONE);
        }
    }

    protected void initDrawableIds() {
        maxDrawableId = R.drawable.ic_max_in_sync_layer;
        maxResetDrawableId = R.drawable.ic_max_reset_to_sync_layer;
        fullDrawableId = R.drawable.ic_full_to_full_layer;
        fullResetDrawableId = R.drawable.ic_full_reset_to_sync_layer;
    }


    private void initDrawables() {
        fullDrawable = ContextCompat.getDrawable(context, fullDrawableId);
        fullResetDrawable = ContextCompat.getDrawable(context, fullResetDrawableId);
        maxDrawable = ContextCompat.getDrawable(context, maxDrawableId);
        maxResetDrawable = ContextCompat.getDrawable(context, maxResetDrawableId);
    }

    /**
     * Returns early when there is no view, no parent, or the window is already maximized. The
     * small layout params are saved only when leaving the normal state, so the saved small size is
     * not overwritten when coming from full screen or for a PPT window.
     */
    public void maxInSync() {
        if (view == null) return;
        ViewGroup parent = getParentViewGroup();
        if (parent == null || isMaxInSync) return;
        isMaxInSync = true;
        dragScaleRelativeLayout.bringToFront();
        if (!isMaxInFull && !isPPTWindow) layoutParamsSmall = dragScaleRelativeLayout.getLayoutParams();
        isMaxInFull = false;
        // maximize is inherited; the router event that follows tells listeners this window is now
        // maximized.
        maximize();
        iRouter.getSubjectByKey(EventKey.SetMaximumWindowOn).onNext(this);
        ivMaxSync.setImageDrawable(maxResetDrawable);
    }

    /**
     * Unlike maxInSync it does not check isMaxInSync, so a call in the normal state still posts
     * the off event and reapplies layoutParamsSmall.
     */
    public void resetInSync() {
        if (view == null) return;
        ViewGroup parent = getParentViewGroup();
        if (parent == null) return;
        ivMaxSync.setImageDrawable(maxDrawable);
        dragScaleRelativeLayout.setLayoutParams(layoutParamsSmall);
        iRouter.getSubjectByKey(EventKey.SetMaximumWindowOff).onNext(this);
        isMaxInSync = false;
    }


    /**
     * Changes no layout params itself. It remembers the current params and whether sync maximize
     * was on so resetInFull can return there, and it hides the sync button while in full screen.
     */
    public void maxInFull() {
        if (view == null || isMaxInFull) return;
        isMaxInFull = true;
        if (!isMaxInSync && !isPPTWindow) layoutParamsSmall = dragScaleRelativeLayout.getLayoutParams();
        lastLayoutParams = dragScaleRelativeLayout.getLayoutParams();
        isLastMaxInSync = isMaxInSync;
        isMaxInSync = false;
        ivMaxSync.setVisibility(View.GONE);
        ivMaxFull.setImageDrawable(fullResetDrawable);
        iRouter.getSubjectByKey(EventKey.SetFullScreenWindowOn).onNext(this);
    }

    public void resetInFull() {
        if (view == null) return;
        // isMaxInSync is restored from the value saved by maxInFull, but a PPT window never
        // returns to sync maximize here.
        isMaxInFull = false;
        //是否恢复
        isMaxInSync = isLastMaxInSync && !isPPTWindow;
        ivMaxSync.setImageDrawable(isMaxInSync ? maxResetDrawable : maxDrawable);
        ivMaxSync.setVisibility(View.VISIBLE);
        ivMaxFull.setImageDrawable(fullDrawable);
        // layoutParamsSmall is used only when lastLayoutParams has never been recorded.
        dragScaleRelativeLayout.setLayoutParams(lastLayoutParams == null ? layoutParamsSmall : lastLayoutParams);
        iRouter.getSubjectByKey(EventKey.SetFullScreenWindowOff).onNext(this);
    }

    /**
     * Hides everything but the title bar and disables drag and scale. The sync button becomes the
     * restore button, and resetMinInSync turns it back.
     */
    public void minInSync() {
        contentOuterContainer.setVisibility(View.GONE);
        rlFooterContainer.setVisibility(View.GONE);
        ivScale.setVisibility(View.GONE);
        minIv.setVisibility(View.GONE);
        ivClose.setVisibility(View.GONE);
        ivMaxSync.setImageDrawable(ContextCompat
                .getDrawable(context, R.drawable.bjy_base_window_ic_reset));
        dragScaleRelativeLayout.setCanScaleOrDrag(false);
        if (!isMaxInFull)
            lastLayoutParams = dragScaleRelativeLayout.getLayoutParams(); // 最大化的最小化状态还原时不重新设置布局,全屏除外
        iRouter.getSubjectByKey(EventKey.MinimizeWindowOn).onNext(this);
        isMinInSync = true;
    }

    /**
     * Views are made visible again only if the window was minimized, but the off event and the
     * icon reset happen on every call.
     */
    public void resetMinInSync() {
        if (isMinInSync) {
            contentOuterContainer.setVisibility(View.VISIBLE);
            rlFooterContainer.setVisibility(View.VISIBLE);
            minIv.setVisibility(View.VISIBLE);
            ivScale.setVisibility(View.VISIBLE);
            ivClose.setVisibility(View.VISIBLE);
            dragScaleRelativeLayout.setCanScaleOrDrag(true);
        }
        iRouter.getSubjectByKey(EventKey.MinimizeWindowOff).onNext(this);
        ivMaxSync.setImageDrawable(maxDrawable);
        if (isMaxInSync) {
            // maxInSync returns at once because isMaxInSync is still true, so the next line sets
            // the reset icon itself. A window minimized from full screen leaves full screen
            // through resetInFull.
            maxInSync();
            ivMaxSync.setImageDrawable(maxResetDrawable);
        } else if (isMaxInFull) resetInFull();
        isMinInSync = false;
    }


    public ViewGroup.LayoutParams getLayoutParamsSmall() {
        return layoutParamsSmall;
    }

    public ViewGroup.LayoutParams getLastLayoutParams() {
        return lastLayoutParams;
    }

    public void setReceiveOrder(boolean isReceiveOrder) {
        this.isReceiveOrder = isReceiveOrder;
    }

    public boolean isReceiveOrder() {
        return isReceiveOrder;
    }

    /**
     * 最大化时不允许大小及位置变化
     */
    @Override
    public void moveTo(int x, int y) {
        if (isMaxInFull || isMaxInSync) return;
        super.moveTo(x, y);
    }

    @Override
    public void scaleTo(int width, int height) {
        // handleScaleTouchEvent resizes through here, so drag resizing has no effect while the
        // window is maximized.
        if (isMaxInFull || isMaxInSync) return;
        super.scaleTo(width, height);
    }


    protected abstract void onCreateContentView(Context context);

    protected void onCreateFooterView(Context context) {

    }


    protected void onCreateTopView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_window_top, rlTitleContainer);
    }

    /**
     * These fluent setters return the window for chaining. They need onCreateView to have run,
     * since the views are null before it.
     */
    public BaseTitledWindow title(String title) {
        tvTitle.setText(title);
        return this;
    }

    public BaseTitledWindow showClose(boolean isShow) {
        ivClose.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseTitledWindow showFull(boolean isShow) {
        ivMaxFull.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseTitledWindow showSync(boolean isShow) {
        ivMaxSync.setVisibility(isShow ? View.VISIBLE : View.GONE);
        return this;
    }

    public void showTopContainer(boolean isShow) {
        rlTitleContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void showScaleIcon(boolean isShow) {
        ivScale.setVisibility(isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * canScale also decides, in onTouchEvent, whether a press can start a resize.
     */
    protected void setCanScale(boolean canScale) {
        this.canScale = canScale;
        showScaleIcon(canScale);
    }

    public boolean isMaxInSync() {
        return isMaxInSync;
    }

    public boolean isMaxInFull() {
        return isMaxInFull;
    }

    public boolean isMinInSync() {
        return isMinInSync;
    }

    protected void hideContentMask() {
        $.id(R.id.window_titled_content_layer).invisible();
    }

    /**
     * A snapshot taken on ACTION_DOWN and shared with the subclass resize handler; each MOVE
     * measures its offsets from this snapshot, not from the last MOVE.
     */
    int downWidth, downHeight, downX, downY;
    int measuredParentWidth, measuredParentHeight;
    boolean scaling = false;

    /**
     * A minimized window swallows every touch. scaling stays true from the qualifying down press
     * until ACTION_UP, so MOVE events keep going to the resize handler even after they leave the
     * scale zone. Without allowTouch, events fall through to the base handler.
     */
    @Override
    protected boolean onTouchEvent(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (isMinInSync)
            return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN && dragScaleRelativeLayout.isDownActionInScaleThreshold(event)
                && !isMaxInSync && !isMaxInFull && canScale) {
            scaling = true;
        }
        if (scaling && allowTouch) {
            handleScaleTouchEvent(v, event);
            return true;
        }
        return super.onTouchEvent(v, event);
    }

    /**
     * Each axis is clamped separately so the right and bottom edges stay inside the parent, then
     * raised to the minimum size. With parent width 1000, left 200, downWidth 600 and a 300 px
     * move, 1100 reaches the edge, so offsetX drops to 200 and the width becomes 800. For the
     * default ratio 2 and a minSize of 100 px, height stays at least 100 and width at least 200.
     */
    protected void handleScaleTouchEvent(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                ViewGroup.LayoutParams layoutParams = dragScaleRelativeLayout.getLayoutParams();
                downWidth = layoutParams.width;
                downHeight = layoutParams.height;
                // If the parent is not a ViewGroup, the limits from the previous press are reused.
                if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) v.getParent();
                    measuredParentHeight = viewGroup.getMeasuredHeight();
                    measuredParentWidth = viewGroup.getMeasuredWidth();
                }
                break;
            case MotionEvent.ACTION_UP:
                scaling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int offsetX = x - downX;
                int offsetY = y - downY;
                if (v.getLeft() + downWidth + offsetX >= measuredParentWidth) { //有父容器时做处理
                    offsetX = measuredParentWidth - downWidth - v.getLeft();
                }
                if (v.getTop() + downHeight + offsetY >= measuredParentHeight) {
                    offsetY = measuredParentHeight - downHeight - v.getTop();
                }
                //不能超过父控件
                int height;
                int width;
                if (otherSizeRatio > 0) {
                    height = Math.max(downHeight + offsetY, minSize);
                    width = Math.max(downWidth + offsetX, (int) (minSize * otherSizeRatio));
                } else {
                    height = Math.max(downHeight + offsetY, (int) (minSize * -otherSizeRatio));
                    width = Math.max(downWidth + offsetX, minSize);
                }
                scaleTo(width, height);
                if (onWindowRepositionListener != null)
                    onWindowRepositionListener.OnWindowScale(width, height);
                break;
            default:
                break;
        }

    }

    /**
     * Position and size are fractions of the parent's measured size, stored as strings: a left of
     * 250 in a 1000 px wide parent gives "0.25". full is checked before max, so at most one of
     * them is set here.
     */
    protected LPPlayerViewUpdateModel.PlayerPosition getPlayerPosition() {
        LPPlayerViewUpdateModel.PlayerPosition playerPosition = new LPPlayerViewUpdateModel.PlayerPosition();
        playerPosition.x = String.valueOf(1.0f * getView().getLeft() / getParentViewGroup().getMeasuredWidth());
        playerPosition.y = String.valueOf(1.0f * getView().getTop() / getParentViewGroup().getMeasuredHeight());
        playerPosition.width = String.valueOf(1.0f * getView().getMeasuredWidth() / getParentViewGroup().getMeasuredWidth());
        playerPosition.height = String.valueOf(1.0f * getView().getMeasuredHeight() / getParentViewGroup().getMeasuredHeight());

        if (isMaxInFull()) {
            playerPosition.full = 1;
        } else if (isMaxInSync()) {
            playerPosition.max = 1;
        }
        return playerPosition;
    }

}
