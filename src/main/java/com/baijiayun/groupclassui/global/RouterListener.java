/*
 * Gives UI components the shared router and a way to register and unregister room-status
 * listeners. It is also a LifecycleOwner and the base library's router listener.
 */
package com.baijiayun.groupclassui.global;

import androidx.lifecycle.LifecycleOwner;

import com.baijiayun.groupclassui.window.IRoomStatusListener;

/**
 * UI通信接口
 */
public interface RouterListener extends LifecycleOwner, com.baijiayun.liveuibase.base.RouterListener {
    IRouter getRouter();

    void addRoomStatusListener(IRoomStatusListener listener);

    void removeRoomStatusListener(IRoomStatusListener listener);
}
