package com.baijiayun.groupclassui.base;

import com.baijiayun.groupclassui.global.IRouter;

/**
 * Presenter of a window: gets the router, then subscribes to the room until unSubscribe or destroy.
 */
public interface BaseGroupPresenter {
    void setRouter(IRouter router);

    void subscribe();

    void unSubscribe();

    void destroy();
}
