/*
 * Base view layer that takes its router from the hosting context and reacts when the room turns
 * active or inactive. init registers the layer as a room status listener when the context is a
 * RouterListener, and detaching unregisters it. Status changes that arrive before the layer is
 * attached are stored and replayed once on attach, so subclasses get onRoomActive or
 * onRoomInActive only after attachment. Subclasses can keep the router past onDestroy by
 * overriding isDestroyRouter.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.groupclassui.window.IRoomStatusListener;
import com.baijiayun.liveuibase.base.BaseLayer;

import org.jetbrains.annotations.NotNull;

public class BaseLayerOfProfessionalClass extends BaseLayer implements IRoomStatusListener {

    /**
     * Stays null when the context is not a RouterListener, and is cleared in onDestroy unless
     * isDestroyRouter returns false.
     */
    protected IRouter router;
    private boolean isLayerInit;
    /**
     * Set when a status change arrives before attach. Only the latest status, held in
     * isRoomActive, is replayed: false then true before attach leads to a single onRoomActive.
     */
    private boolean laterCallback;
    private boolean isRoomActive;

    public BaseLayerOfProfessionalClass(@NotNull Context context) {
        super(context);
    }

    public BaseLayerOfProfessionalClass(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLayerOfProfessionalClass(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseLayerOfProfessionalClass(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        Context context = getContext();
        if (context instanceof RouterListener) {
            RouterListener routerListener = (RouterListener) context;
            router = routerListener.getRouter();
            routerListener.addRoomStatusListener(this);
        }
    }

    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        if (isLayerInit) {
            if (isActive) {
                onRoomActive();
            } else {
                onRoomInActive();
            }
        } else {
            laterCallback = true;
        }
        isRoomActive = isActive;
        // Tells the caller whether the change was dispatched now (true) or deferred until attach
        // (false).
        return isLayerInit;
    }

    protected void onRoomActive() {
    }

    protected void onRoomInActive() {
        // Drops the subscriptions held in the inherited compositeDisposable when the room goes
        // inactive, so overrides should call super to keep this.
        compositeDisposable.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isDestroyRouter()) {
            router = null;
        }
    }

    /**
     * Hook for subclasses: returning false keeps the router after onDestroy.
     */
    protected boolean isDestroyRouter() {
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() != null && getContext() instanceof RouterListener) {
            RouterListener routerListener = (RouterListener) getContext();
            routerListener.removeRoomStatusListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isLayerInit = true;
        // The replay goes through onRoomStatusChange, which now sees isLayerInit true and
        // dispatches directly; laterCallback is cleared afterwards.
        if (laterCallback) {
            onRoomStatusChange(isRoomActive);
            laterCallback = false;
        }
    }
}
