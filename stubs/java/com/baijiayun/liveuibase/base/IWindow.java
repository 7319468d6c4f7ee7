// Stand-in for the SDK's IWindow: anything that shows one view a layer can hold.
package com.baijiayun.liveuibase.base;

import android.view.View;

public interface IWindow {
    View getView();
}
