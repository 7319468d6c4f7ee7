// Stand-in for the SDK's ILayer: a view group that windows are added to and removed from.
package com.baijiayun.liveuibase.base;

public interface ILayer {
    void addWindow(IWindow window);

    void removeWindow(IWindow window);
}
