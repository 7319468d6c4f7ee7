/*
 * Base for windows that follow the room's active or paused status and own a presenter. While its
 * view is attached, the window is registered with its context for status changes. A status that
 * arrives before the first attach is stored and replayed on attach, and a pause destroys the
 * presenter. The router comes from the context in doOnCreateView and is handed to the presenter
 * before the presenter subscribes.
 */
package com.baijiayun.groupclassui.window;

import android.content.Context;
import android.view.View;

import androidx.annotation.UiThread;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.liveuibase.base.BaseWindow;
import com.baijiayun.liveuibase.base.ILayer;

public abstract class InteractiveBaseWindow extends BaseWindow implements IRoomStatusListener {

    protected IRouter iRouter;
    protected BaseGroupPresenter basePresenter;
    protected boolean isWindowInit;
    /**
     * Set when a status change arrives before attach; isRoomActive keeps the value to replay.
     */
    private boolean laterCallback;
    private boolean isRoomActive;
    private View.OnAttachStateChangeListener onAttachStateChangeListener;

    @UiThread
    public InteractiveBaseWindow(Context context) {
        super(context);
        onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registration happens only when the context implements RouterListener and is
                // undone on detach, so a detached window gets no status calls.
                if (context instanceof RouterListener)
                    ((RouterListener) context).addRoomStatusListener(InteractiveBaseWindow.this);
                isWindowInit = true;
                if (laterCallback) {
                    onRoomStatusChange(isRoomActive);
                    laterCallback = false;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (context instanceof RouterListener)
                    ((RouterListener) context).removeRoomStatusListener(InteractiveBaseWindow.this);
            }
        };
        view.addOnAttachStateChangeListener(onAttachStateChangeListener);
    }


    @Override
    protected void doOnCreateView(Context context) {
        super.doOnCreateView(context);
        if (context instanceof RouterListener) {
            iRouter = ((RouterListener) context).getRouter();
        }
    }

    /**
     * The router must already be set, because the presenter receives it before subscribing.
     */
    protected void setBasePresenter(BaseGroupPresenter presenter) {
        basePresenter = presenter;
        basePresenter.setRouter(iRouter);
        //从此刻开始进行订阅
        basePresenter.subscribe();
    }

    protected boolean isAdmin() {
        return iRouter != null && (iRouter.getLiveRoom().isTeacherOrAssistant() || iRouter.getLiveRoom().isGroupTeacherOrAssistant());
    }

    protected boolean canBringToForeground() {
        return isAdmin();
    }

    /**
     * Clearing isWindowInit makes any later status change wait for a new attach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (basePresenter != null) {
            basePresenter.destroy();
            basePresenter = null;
        }
        if (view != null) view.removeOnAttachStateChangeListener(onAttachStateChangeListener);
        isWindowInit = false;
    }


    /**
     * After this basePresenter is null, so onDestroy does not destroy it a second time.
     */
    @Override
    protected void unSubscribe() {
        super.unSubscribe();
        if (basePresenter != null) {
            basePresenter.destroy();
            basePresenter = null;
        }

    }

    public String getId() {
        return "";
    }

    /**
     * 教室状态改变时调用
     * @param isActive true  表示激活,false 表示暂停  切勿与 教室开始结束逻辑混淆
     * @return true 表示处理过了
     */
    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        // Before attach, a pause sets laterCallback and returns false; on attach it is replayed
        // and calls unSubscribe. Becoming active again only records the flag and does not recreate
        // the presenter.
        if (isWindowInit) {
            if (!isActive) unSubscribe();
        } else {
            laterCallback = true;
        }
        isRoomActive = isActive;
        return isWindowInit;
    }

    @Override
    public void moveTo(ILayer layer) {
        super.moveTo(layer);
    }

    @Override
    public void moveTo(int layerPriority, int x, int y) {
        super.moveTo(layerPriority, x, y);
    }
}
