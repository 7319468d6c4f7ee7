/*
 * Builds the room's menu when the base layer reports an initialized connection and tears it down
 * on disconnect or destroy. For the one-on-one template the menu is a LeftMenuWindow placed at
 * full height. For other templates it is a BottomMenuWindow. bottomMenuWindow holds whichever menu
 * is live between initTemplate and release.
 */
package com.baijiayun.groupclassui.container;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijiayun.groupclassui.layer.BaseLayer;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.bottommenu.BottomMenuWindow;
import com.baijiayun.groupclassui.window.bottommenu.LeftMenuWindow;
import com.baijiayun.livebase.context.LPConstants;

/**
 * 菜单Container，可以初始化不同的Menu布局
 */
public class MenuContainer extends BaseLayer {

    private final String TAG = MenuContainer.class.getCanonicalName();

    private InteractiveBaseWindow bottomMenuWindow;

    public MenuContainer(@NonNull Context context) {
        this(context, null);
    }

    public MenuContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MenuContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Acts only when the base layer reports isInit: a connect builds the menu and a disconnect
     * releases it. The return value is true either way, whatever the base layer returned.
     */
    @Override
    public boolean onRoomStatusChange(boolean isConnected) {
        boolean isInit = super.onRoomStatusChange(isConnected);
        if (isInit) {
            if (isConnected)
                initTemplate();
            else
                release();
        }
        return true;
    }

    /**
     * 初始化菜单
     */
    public void initTemplate() {
        // Without a router or live room the template type is unknown, so no menu is built and
        // bottomMenuWindow keeps its previous value.
        if (router == null || router.getLiveRoom() == null) {
            return;
        }
        //1v1和大小班使用的布局不同
        if (router.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE) {
            // The left menu fills the height and takes only the width it needs; the bottom menu is
            // added with the default layout params of addView.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bottomMenuWindow = new LeftMenuWindow(getContext());
            addView(bottomMenuWindow.getView(), params);
        } else {
            // 非1v1 底部菜单
            bottomMenuWindow = new BottomMenuWindow(getContext());
            addView(bottomMenuWindow.getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Clears the inherited compositeDisposable, then detaches and destroys the menu. A repeat
     * call, such as onDestroy after a disconnect, finds the field null and only clears again.
     */
    private void release() {
        compositeDisposable.clear();
        if (bottomMenuWindow != null) {
            // The destroyed menu's view goes too: left under the new menu, its buttons answer no tap.
            removeView(bottomMenuWindow.getView());
            bottomMenuWindow.onDestroy();
        }
        bottomMenuWindow = null;
    }
}
