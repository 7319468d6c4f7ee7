// Stand-in for the SDK's BaseView: the view half of a presenter/view pair.
package com.baijiayun.livebase.base;

public interface BaseView<P> {
    void setPresenter(P presenter);
}
