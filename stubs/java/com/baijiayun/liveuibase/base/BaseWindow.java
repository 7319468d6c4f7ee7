// Stand-in for the SDK's BaseWindow: a controller that builds and holds one view (the "window"), its
// QueryPlus and subscriptions, and moves, drags, scales and raises that view inside its layer.
package com.baijiayun.liveuibase.base;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.query.QueryPlus;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.baijiayun.liveuibase.utils.ShadowUtil;
import com.baijiayun.liveuibase.utils.ToastUtil;

import io.reactivex.disposables.CompositeDisposable;

public abstract class BaseWindow implements IWindow {
    protected Context context;
    protected View view;
    protected QueryPlus $;
    protected CompositeDisposable compositeDisposable;
    protected GestureDetector gestureDetector;
    /** Whether the user may drag and scale the window; by default only teachers and assistants. */
    protected boolean allowTouch;
    protected OnWindowRepositionListener onWindowRepositionListener;
    protected RouterListener routerListener;
    protected ShadowUtil.BoundView boundView;

    private OnSingleTapListener onSingleTapListener;
    private boolean needShowShadow;
    private boolean destroyed;
    private final int touchSlop;
    private float downRawX, downRawY;
    private int downLeft, downTop, dragX, dragY;
    private boolean dragging, tracking;

    public BaseWindow(Context context) {
        this.context = context;
        if (context instanceof RouterListener) {
            routerListener = (RouterListener) context;
        }
        LiveRoom liveRoom = routerListener == null ? null : routerListener.getLiveRoom();
        allowTouch = liveRoom != null && BaseUtilsKt.isAdmin(liveRoom);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        compositeDisposable = new CompositeDisposable();
        gestureDetector = new OnceGestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onSingleTapListener == null) return false;
                onSingleTapListener.onSingleTap(e);
                return true;
            }
        });
        doOnCreateView(context);
        view = onCreateView(context);
        $ = QueryPlus.with(view);
        if (view != null) {
            view.setOnTouchListener(this::onTouchEvent);
        }
        updateShadow();
    }

    /** Hook that runs before onCreateView, e.g. to pick up what the view needs. */
    protected void doOnCreateView(Context context) {
    }

    protected abstract View onCreateView(Context context);

    @Override
    public View getView() {
        return view;
    }

    public ViewGroup getParentViewGroup() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            return (ViewGroup) view.getParent();
        }
        return null;
    }

    /**
     * Dragging: a touch not taken by a child view moves the window by the finger's offset, kept
     * inside the parent. The listener hears the final position when the finger is lifted.
     */
    protected boolean onTouchEvent(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (!allowTouch) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(v, event);
                if (canBringToForeground()) {
                    bringToForeground();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    // The root took the gesture over from a child after the finger went down.
                    startTracking(v, event);
                }
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    break;
                }
                dragging = true;
                int x = downLeft + (int) dx;
                int y = downTop + (int) dy;
                ViewGroup parent = getParentViewGroup();
                if (parent != null) {
                    x = Math.max(0, Math.min(x, parent.getWidth() - v.getWidth()));
                    y = Math.max(0, Math.min(y, parent.getHeight() - v.getHeight()));
                }
                dragX = x;
                dragY = y;
                moveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && onWindowRepositionListener != null) {
                    onWindowRepositionListener.onWindowMove(dragX, dragY);
                }
                dragging = false;
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startTracking(View v, MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downLeft = v.getLeft();
        downTop = v.getTop();
        dragging = false;
        tracking = true;
    }

    /** Places the window's top-left corner at (x, y) in its parent. */
    public void moveTo(int x, int y) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            lp = newLayoutParams(lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width,
                    lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
    }

    /** Moves the window into another layer. */
    public void moveTo(ILayer layer) {
        if (layer == null || view == null) return;
        ViewGroup parent = getParentViewGroup();
        if (parent instanceof ILayer) {
            ((ILayer) parent).removeWindow(this);
        } else if (parent != null) {
            parent.removeView(view);
        }
        layer.addWindow(this);
    }

    /**
     * Puts the window at z-position layerPriority among its siblings (0 = bottom) and at (x, y).
     */
    public void moveTo(int layerPriority, int x, int y) {
        ViewGroup parent = getParentViewGroup();
        if (parent != null) {
            int target = Math.max(0, Math.min(layerPriority, parent.getChildCount() - 1));
            if (parent.indexOfChild(view) != target) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                parent.removeView(view);
                parent.addView(view, target, lp);
            }
        }
        moveTo(x, y);
    }

    public void scaleTo(int width, int height) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = newLayoutParams(width, height);
        }
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /** Fills the parent. New layout params are set, so a caller may keep the old ones to restore. */
    public void maximize() {
        if (view == null) return;
        view.setLayoutParams(newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void bringToForeground() {
        ViewGroup parent = getParentViewGroup();
        if (parent == null) return;
        view.bringToFront();
        parent.invalidate();
    }

    /** Whether a touch on the window raises it above its siblings. */
    protected boolean canBringToForeground() {
        return true;
    }

    private ViewGroup.LayoutParams newLayoutParams(int width, int height) {
        ViewGroup parent = getParentViewGroup();
        if (parent instanceof FrameLayout) return new FrameLayout.LayoutParams(width, height);
        if (parent instanceof RelativeLayout) return new RelativeLayout.LayoutParams(width, height);
        if (parent instanceof LinearLayout) return new LinearLayout.LayoutParams(width, height);
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    public void setNeedShowShadow(boolean needShowShadow) {
        this.needShowShadow = needShowShadow;
        if (view != null) {
            updateShadow();
        }
    }

    private void updateShadow() {
        if (needShowShadow && boundView == null && view != null) {
            boundView = ShadowUtil.setViewBoundShadow(view, UtilsKt.getDp(8),
                    ShadowUtil.DEFAULT_SHADOW_COLOR, ShadowUtil.DEFAULT_SHADOW_EDGE_COLOR, ShadowUtil.Create());
        } else if (!needShowShadow && boundView != null) {
            boundView.release();
            boundView = null;
        }
    }

    public void setAllowTouch(boolean allowTouch) {
        this.allowTouch = allowTouch;
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

    public void setOnWindowRepositionListener(OnWindowRepositionListener onWindowRepositionListener) {
        this.onWindowRepositionListener = onWindowRepositionListener;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public void showToastMessage(String message) {
        new ToastUtil(context).setText(message).show();
    }

    public boolean isDestroy() {
        return destroyed;
    }

    /** Drops the current subscriptions; the window can subscribe again afterwards. */
    protected void unSubscribe() {
        compositeDisposable.clear();
    }

    public void onDestroy() {
        destroyed = true;
        unSubscribe();
        compositeDisposable.dispose();
        if (boundView != null) {
            boundView.release();
            boundView = null;
        }
    }

    public interface OnWindowRepositionListener {
        void onWindowMove(int x, int y);

        void OnWindowScale(int width, int height);
    }

    public interface OnSingleTapListener {
        void onSingleTap(MotionEvent event);
    }

    /**
     * Subclasses feed the detector from their own onTouchEvent before calling super; each event is
     * handled once, the repeat gets the first answer.
     */
    private static class OnceGestureDetector extends GestureDetector {
        private long lastTime = -1;
        private int lastAction = -1;
        private float lastX, lastY;
        private boolean lastResult;

        OnceGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getEventTime() == lastTime && ev.getAction() == lastAction
                    && ev.getRawX() == lastX && ev.getRawY() == lastY) {
                return lastResult;
            }
            lastTime = ev.getEventTime();
            lastAction = ev.getAction();
            lastX = ev.getRawX();
            lastY = ev.getRawY();
            lastResult = super.onTouchEvent(ev);
            return lastResult;
        }
    }
}
