// Stand-in for the SDK's StudyReportDetailFragment: shows a study report web page; the page can ask
// for the blackboard images of the report through a JavaScript bridge.
package com.baijiayun.liveuibase.widgets;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.baijiayun.liveuibase.R;

public class StudyReportDetailFragment extends Fragment {
    public static final Companion Companion = new Companion();
    private static final String KEY_URL = "report_url";
    private static final String KEY_REPORT_NO = "report_no";
    /** Name under which the page finds the bridge: window.bjyStudyReport.showBlackboardImage(no). */
    static final String JS_BRIDGE = "bjyStudyReport";

    private String reportUrl;
    private String reportNo;
    private boolean isShowToolbar = true;
    private ShowBlackboardImageListener showImageListener;
    private WebView webView;

    public static final class Companion {
        private Companion() {
        }

        public StudyReportDetailFragment newInstance(String reportUrl, String reportNo) {
            StudyReportDetailFragment fragment = new StudyReportDetailFragment();
            Bundle args = new Bundle();
            args.putString(KEY_URL, reportUrl);
            args.putString(KEY_REPORT_NO, reportNo);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public void setIsShowToolbar(boolean isShowToolbar) {
        this.isShowToolbar = isShowToolbar;
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.uibase_study_report_toolbar).setVisibility(isShowToolbar ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowImageListener(ShowBlackboardImageListener listener) {
        this.showImageListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (reportUrl == null && getArguments() != null) {
            reportUrl = getArguments().getString(KEY_URL);
            reportNo = getArguments().getString(KEY_REPORT_NO);
        }
        View view = inflater.inflate(R.layout.uibase_fragment_study_report_detail, container, false);
        view.findViewById(R.id.uibase_study_report_toolbar).setVisibility(isShowToolbar ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.uibase_study_report_back).setOnClickListener(v -> {
            if (canGoBack()) {
                goBack();
            } else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        webView = new WebView(view.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), JS_BRIDGE);
        ((FrameLayout) view.findViewById(R.id.uibase_study_report_web_container)).addView(webView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!TextUtils.isEmpty(reportUrl)) {
            webView.loadUrl(reportUrl);
        }
        return view;
    }

    /** Shows another report; loads at once when the page is already on screen. */
    public void updateReportUrl(String url, String reportNo) {
        this.reportUrl = url;
        this.reportNo = reportNo;
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) webView.goBack();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.removeJavascriptInterface(JS_BRIDGE);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private class Bridge {
        /** Called by the page; an empty number means the report on show. */
        @JavascriptInterface
        public void showBlackboardImage(String number) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (showImageListener != null) {
                    showImageListener.requestImageAndShow(TextUtils.isEmpty(number) ? reportNo : number);
                }
            });
        }
    }

    public interface ShowBlackboardImageListener {
        void requestImageAndShow(@Nullable String reportNumber);
    }
}
