// Stand-in for the SDK's BrowserWindow: a window with a title bar that shows the web page the room
// shares, in a Tencent X5 WebView, and follows the page's open and close.
package com.baijiayun.liveuibase.toolbox.browser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.WebPageInfoModel;
import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.base.BaseWindow;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class BrowserWindow extends BaseWindow {
    private static final String TAG = "BrowserWindow";

    /** Holds the web page; subclasses may lay more views over it. */
    protected FrameLayout rlContentContainer;
    private TextView emptyView;
    private WebView webView;
    private String currentUrl;

    public BrowserWindow(Context context) {
        super(context);
        LiveRoom liveRoom = routerListener == null ? null : routerListener.getLiveRoom();
        if (liveRoom == null) return;
        showPage(liveRoom.getToolBoxVM().getWebPageInfo());
        compositeDisposable.add(liveRoom.getToolBoxVM().getObservableOfWebPageInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPage, e -> Log.e(TAG, "web page info: " + e.getMessage())));
    }

    @Override
    protected View onCreateView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.uibase_browser_window, null);
        rlContentContainer = root.findViewById(R.id.uibase_browser_content);
        emptyView = root.findViewById(R.id.uibase_browser_empty);
        View close = root.findViewById(R.id.uibase_browser_close);
        LiveRoom liveRoom = routerListener == null ? null : routerListener.getLiveRoom();
        close.setVisibility(BaseUtilsKt.isAdmin(liveRoom) ? View.VISIBLE : View.GONE);
        // An admin's close takes the page down for the whole room.
        close.setOnClickListener(v -> {
            if (liveRoom != null) liveRoom.getToolBoxVM().requestWebPage(null);
            else closeWebPage();
        });
        try {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            rlContentContainer.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            // No web engine on this device: the window shows its empty note instead.
            Log.e(TAG, "no web view: " + t);
            webView = null;
        }
        return root;
    }

    private void showPage(WebPageInfoModel info) {
        if (info == null || !info.isOpenStatus()) {
            if (currentUrl != null) closeWebPage();
            return;
        }
        if (TextUtils.isEmpty(info.url) || info.url.equals(currentUrl)) return;
        currentUrl = info.url;
        emptyView.setVisibility(webView == null ? View.VISIBLE : View.GONE);
        if (webView != null) {
            try {
                webView.loadUrl(info.url);
            } catch (Throwable t) {
                Log.e(TAG, "loadUrl: " + t);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Takes the page down; the window stays and shows its empty note. */
    protected void closeWebPage() {
        currentUrl = null;
        emptyView.setVisibility(View.VISIBLE);
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
            } catch (Throwable t) {
                Log.e(TAG, "close: " + t);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            try {
                rlContentContainer.removeView(webView);
                webView.destroy();
            } catch (Throwable t) {
                Log.e(TAG, "destroy: " + t);
            }
            webView = null;
        }
    }
}
