// Stand-in for the SDK's ShadowUtil: soft shadows around views, either by elevation or by a shadow
// view that follows its target in the overlay of the target's parent.
package com.baijiayun.liveuibase.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.baijiayun.bjyutils.kt.UtilsKt;

public class ShadowUtil {
    public static final int DEFAULT_SHADOW_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_SHADOW_EDGE_COLOR = Color.parseColor("#260F0F0F");

    /** Raises the view so the platform draws its shadow around its bounds. */
    public static void setViewBoundShadow(View view) {
        if (view == null) return;
        if (view.getBackground() == null) {
            view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
        view.setElevation(UtilsKt.getDp(4));
    }

    /**
     * Puts a shadow view of the given blur radius (px) under the view, in the view's parent; it
     * follows the view's bounds. fillColor fills the area under the view, shadowColor is the blur.
     */
    public static BoundView setViewBoundShadow(View view, int radius, int fillColor, int shadowColor, Config config) {
        if (view == null) return null;
        return new BoundView(view, radius, fillColor, shadowColor, config == null ? Create() : config);
    }

    public static Config Create() {
        return new Config();
    }

    /**
     * Wraps the view in a container with room for a shadow: show getContentView(), give the shadow
     * to getShadowContainer(). Null without a context or view.
     */
    public static ShadowGroup initShadowView(Context context, View view) {
        if (context == null || view == null) return null;
        FrameLayout content = new FrameLayout(context);
        int pad = UtilsKt.getDp(6);
        content.setPadding(pad, pad, pad, pad);
        content.setClipToPadding(false);
        FrameLayout shadowContainer = new FrameLayout(context);
        shadowContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(shadowContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ShadowGroup(content, shadowContainer);
    }

    public static class ShadowGroup {
        private final View contentView;
        private final View shadowContainer;

        ShadowGroup(View contentView, View shadowContainer) {
            this.contentView = contentView;
            this.shadowContainer = shadowContainer;
        }

        public View getContentView() {
            return contentView;
        }

        public View getShadowContainer() {
            return shadowContainer;
        }
    }

    /** Shadow options: offset of the shadow (px) and corner radius of the shadowed area (px). */
    public static class Config {
        int offsetX, offsetY, cornerRadius = UtilsKt.getDp(4);

        public Config offset(int x, int y) {
            offsetX = x;
            offsetY = y;
            return this;
        }

        public Config cornerRadius(int radius) {
            cornerRadius = radius;
            return this;
        }
    }

    /**
     * A shadow view around its target, drawn in the overlay of the target's parent: it is no child
     * of the parent, so the parent's children stay the caller's own.
     */
    public static class BoundView implements View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
        private final View target;
        private final View shadowView;
        private final int radius;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ViewGroup host;
        private boolean released;

        BoundView(View target, int radius, int fillColor, int shadowColor, Config config) {
            this.target = target;
            this.radius = radius;
            this.shadowView = new ShadowView(target.getContext(), radius, fillColor, shadowColor, config);
            target.addOnLayoutChangeListener(this);
            target.addOnAttachStateChangeListener(this);
            if (target.isAttachedToWindow()) handler.post(this::sync);
        }

        public View getShadowView() {
            return shadowView;
        }

        /** Takes the shadow away for good. */
        public void release() {
            released = true;
            target.removeOnLayoutChangeListener(this);
            target.removeOnAttachStateChangeListener(this);
            handler.post(this::sync);
        }

        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            handler.post(this::sync);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            handler.post(this::sync);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            handler.post(this::sync);
        }

        /** Runs outside layout and detach passes. */
        private void sync() {
            ViewGroup parent = target.getParent() instanceof ViewGroup ? (ViewGroup) target.getParent() : null;
            if (host != null && (released || host != parent || !target.isAttachedToWindow())) {
                host.getOverlay().remove(shadowView);
                host = null;
            }
            if (released || parent == null || !target.isAttachedToWindow()) return;
            if (host == null) {
                parent.getOverlay().add(shadowView);
                host = parent;
            }
            shadowView.layout(target.getLeft() - radius, target.getTop() - radius,
                    target.getRight() + radius, target.getBottom() + radius);
        }
    }

    private static class ShadowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final int radius;
        private final Config config;

        ShadowView(Context context, int radius, int fillColor, int shadowColor, Config config) {
            super(context);
            this.radius = radius;
            this.config = config;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            paint.setColor(fillColor);
            paint.setShadowLayer(Math.max(1, radius), config.offsetX, config.offsetY, shadowColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            rect.set(radius, radius, getWidth() - radius, getHeight() - radius);
            // Drawn above the target: only the part outside it.
            canvas.save();
            canvas.clipOutRect(rect);
            canvas.drawRoundRect(rect, config.cornerRadius, config.cornerRadius, paint);
            canvas.restore();
        }
    }
}
