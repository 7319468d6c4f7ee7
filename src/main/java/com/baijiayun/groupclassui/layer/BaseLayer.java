/*
 * Base layer that takes the router from a hosting context implementing RouterListener and
 * registers for room status changes. A status that arrives before the layer is attached is stored
 * and replayed from onAttachedToWindow. Subclasses therefore get onRoomActive or onRoomInActive
 * only after attachment.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.groupclassui.window.IRoomStatusListener;

import org.jetbrains.annotations.NotNull;

public class BaseLayer extends com.baijiayun.liveuibase.base.BaseLayer implements IRoomStatusListener {

    /**
     * Set on the first attach and never reset, so a later detach does not bring deferral back.
     */
    private boolean isLayerInit;
    private boolean isRoomActive;
    private boolean laterCallback;
    protected IRouter router;

    public BaseLayer(@NotNull Context context) {
        super(context);
    }

    public BaseLayer(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLayer(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BaseLayer(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        Context context = getContext();
        if (context instanceof RouterListener) {
            router = ((RouterListener) context).getRouter();
            ((RouterListener) context).addRoomStatusListener(this);
        }
    }

    /**
     * Returns true only when the status was dispatched now; false means it was stored for replay
     * on attach. Only the latest status is kept, so two early calls replay just the second.
     */
    @Override
    public boolean onRoomStatusChange(boolean roomStatus) {
        if (isLayerInit) {
            if (roomStatus) {
                onRoomActive();
            } else {
                onRoomInActive();
            }
        } else {
            laterCallback = true;
        }
        isRoomActive = roomStatus;
        return isLayerInit;
    }

    protected void onRoomActive() {

    }

    protected void onRoomInActive() {
        // Cancels every subscription in the inherited compositeDisposable; an override that skips
        // super keeps them alive.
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
     * Subclasses return false to keep the router after onDestroy.
     */
    protected boolean isDestroyRouter() {
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached layer gets no further status callbacks, though isLayerInit stays true.
        if (getContext() != null && getContext() instanceof RouterListener) {
            ((RouterListener) getContext()).removeRoomStatusListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marked attached before the replay so the replayed call dispatches instead of deferring
        // again.
        isLayerInit = true;
        if (laterCallback) {
            onRoomStatusChange(isRoomActive);
            laterCallback = false;
        }
    }
}
