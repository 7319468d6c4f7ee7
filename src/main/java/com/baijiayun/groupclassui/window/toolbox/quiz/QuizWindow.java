/*
 * Shows a quiz as a web page inside a window and passes signals between the live room and that
 * page. The constructor stores the first signal and asks the presenter for the current user and
 * the token. It then builds the page URL and loads it. Incoming signals are kept in a list and
 * pushed to the page through the JavaScript bridge once a load has finished. The page calls back
 * through the same bridge name to submit answers or close the window. The isDestroyed flag stops
 * WebView callbacks from touching views after onDestroy.
 */
package com.baijiayun.groupclassui.window.toolbox.quiz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPJsonModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.ppt.BJWebViewImpl;
import com.baijiayun.livecore.utils.CommonUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

import io.reactivex.disposables.CompositeDisposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 答题器窗口
 */
public class QuizWindow extends InteractiveBaseWindow implements QuizContract.View {

    /**
     * js 窗口名
     */
    private static final String WINDOW_NAME = "bjlapp";

    private QuizContract.Presenter presenter;
    private CompositeDisposable disposables;
    private Context context;
    private CommonDialog closeDialog;

    private IUserModel currentUserInfo;
    private BJWebViewImpl mWebView;
    /**
     * quizId and roomId come from the latest start signal and are empty when the key is absent.
     * loadUrl replaces roomToken with its URL-encoded form.
     */
    private String quizId, roomId, roomToken;
    /**
     * Turns true at the first onPageFinished. Until then, end signals are only queued, not sent
     * straight to the page.
     */
    private boolean isUrlLoaded;
    /**
     * Set by onReceivedError, then read and cleared by the next onPageFinished. That call skips
     * its close-button update for a failed load, because the error handler has already made it.
     */
    private boolean isLoadFailed = false;
    private boolean isShow;
    private boolean isDestroyed = false;
    /**
     * Holds every accepted start and end signal in arrival order. The whole list is replayed to
     * the page on each finished load.
     */
    private List<LPJsonModel> signalList;//信号集合

    public QuizWindow(Context context, boolean isShow, LPJsonModel jsonModel) {
        super(context);
        this.context = context;
        this.isShow = isShow;
        isUrlLoaded = false;
        disposables = new CompositeDisposable();
        presenter = new QuizPresenter(this);
        setBasePresenter(presenter);
        // loadUrl dereferences currentUserInfo, so onGetCurrentUser must have delivered a user
        // before initView runs below.
        presenter.getCurrentUser();
        // A null or empty token becomes "", so the URL encoding in loadUrl is never given null.
        roomToken = TextUtils.isEmpty(presenter.getRoomToken()) ? "" : presenter.getRoomToken();
        setAllowTouch(true);

        // The field has no initializer, so a fresh window creates the list here.
        if (signalList == null) {
            signalList = new ArrayList<>();
        } else {
            signalList.clear();
        }
        // The opening signal must be stored before initView, because loadUrl reads the quizId and
        // roomId that onArrived sets.
        onArrived(jsonModel);
        initView();
    }

    /**
     * 初始化
     */
    protected void initView() {
        $.id(R.id.rl_close).clicked((view) -> showCloseDlg());
        // A reload fires onPageFinished again, which replays every stored signal to the fresh
        // page.
        $.id(R.id.rl_refresh).clicked((view) -> {
            WebView wv = $.id(R.id.base_webview).view();
            wv.reload();
        });
        initWebClient();
        loadUrl();
    }

    /**
     * Only the positive button closes the window, by calling presenter.dismissDlg with the current
     * isShow. The negative button just dismisses the dialog.
     */
    private void showCloseDlg() {
        closeDialog = new CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                .setMainDisplayText(getString(R.string.quiz_dialog_close_tip))
                .setNegative(getString(R.string.bjysc_cancel), (dialog, which) -> dialog.dismiss())
                .setPositive(getString(R.string.bjy_base_browser_close_btn_close), (dialog, which) -> {
                    dialog.dismiss();
                    if (presenter != null) {
                        presenter.dismissDlg(isShow);
                    }
                });
        closeDialog.show();
    }

    /**
     * 初始化 WebView
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebClient() {
        mWebView = $.id(R.id.base_webview).view();
        mWebView.setBackgroundColor(ContextCompat.getColor(context, R.color.bjysc_light_gray));
        // Registers this object under WINDOW_NAME, so the page can call the @JavascriptInterface
        // methods close and sendMessage. callJs uses the same name to reach the page.
        mWebView.enableJavaScript(this, WINDOW_NAME);
        com.tencent.smtt.sdk.WebChromeClient mWebChromeClient = new com.tencent.smtt.sdk.WebChromeClient() {
            @Override
            public void onProgressChanged(com.tencent.smtt.sdk.WebView bjWebView, int i) {
                // Returns early after onDestroy so the progress bar is not touched once the window
                // is gone.
                if (isDestroyed) {
                    return;
                }
                ((ProgressBar) $.id(R.id.pb_web_view_quiz).view()).setProgress(i);
                super.onProgressChanged(bjWebView, i);
            }
        };
        mWebView.setWebChromeClient(mWebChromeClient);
        BJWebViewImpl.BJWebViewClient bjWebViewClient = new BJWebViewImpl.BJWebViewClient() {
            @Override
            public void onPageStarted(com.tencent.smtt.sdk.WebView bjWebView, String s, Bitmap bitmap) {
                super.onPageStarted(bjWebView, s, bitmap);
                if (isDestroyed) {
                    return;
                }
                $.id(R.id.pb_web_view_quiz).visible();
                setCloseBtnStatus(isShow);
            }

            @Override
            public void onPageFinished(WebView bjWebView, String s) {
                super.onPageFinished(bjWebView, s);
                if (isDestroyed) {
                    return;
                }
                // Marks the page as ready, so onEndArrived may call callJs directly from now on.
                isUrlLoaded = true;
                $.id(R.id.pb_web_view_quiz).gone();
                if (!isLoadFailed) {
                    //网页加载成功才更新状态
                    setCloseBtnStatus(isShow);
                }
                isLoadFailed = false;
                // Sends the whole queue in arrival order. This includes signals that onEndArrived
                // may already have pushed to an earlier load.
                callJsInQueue();
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Error code -11 is left alone: the progress bar, the close icon and isLoadFailed
                // stay as they are. The second overload below applies the same rule to the older
                // code-based callback.
                if (error.getErrorCode() != -11) {
                    $.id(R.id.pb_web_view_quiz).gone();
                    setCloseBtnStatus(isShow);
                    isLoadFailed = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode != -11) {
                    $.id(R.id.pb_web_view_quiz).gone();
                    setCloseBtnStatus(isShow);
                    isLoadFailed = true;
                }
            }
        };
        mWebView.setWebViewClient(bjWebViewClient);
    }

    /**
     * 设置右上角 icon 显示状态
     *
     * @param isShow 是否显示
     */
    public void setCloseBtnStatus(boolean isShow) {
        if (presenter == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout. The refresh icon is
        // hidden on every call.
        $.id(R.id.rl_close).visibility(isShow ? View.VISIBLE : View.INVISIBLE);
        $.id(R.id.rl_refresh).visibility(View.INVISIBLE);
    }

    /**
     * 拼装地址并且加载
     */
    private void loadUrl() {
        // Overwrites the field with its encoded form, so a token "a b+c" becomes "a+b%2Bc".
        // initView is the only caller, so the token is encoded once.
        try {
            roomToken = URLEncoder.encode(roomToken, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String connector = "&";
        // Only the user name goes through CommonUtils encoding. The number, quizId, roomId and
        // group are inserted as they are.
        String urlParams = "?" + "userNumber=" + currentUserInfo.getNumber() +
                connector + "userName=" + CommonUtils.encodeUTF8(currentUserInfo.getName()) +
                connector + "quizId=" + quizId +
                connector + "roomId=" + roomId +
                connector + "token=" + roomToken +
                connector + "argType=" + ARGS_TYPE +
                connector + "userGroup=" + currentUserInfo.getGroup() +
                connector + "skin=" + "dark";
        // The host is picked from HOSTS_WEB by the deploy type's index. "m/quiz/student" is then
        // appended directly, with no separator added here.
        String urlPath = LPConstants.HOSTS_WEB[LiveSDK.getDeployType().getType()];
        String mURL = urlPath.concat("m/quiz/student").concat(urlParams);
        LPLogger.i(this.getClass().getSimpleName() + " : " + mURL);
        WebView wv = $.id(R.id.base_webview).view();
        wv.loadUrl(mURL);
    }

    @Override
    public void setPresenter(QuizContract.Presenter presenter) {

    }

    protected View onCreateView(Context context) {
        return View.inflate(context, R.layout.bjy_group_window_quiz, null);
    }

    /**
     * Overwrites quizId and roomId from the signal, using "" for a missing quiz_id or class_id,
     * and appends the signal to the queue. It never calls the page itself; delivery waits for
     * onPageFinished.
     */
    public void onArrived(LPJsonModel jsonModel) {
        jsonModel.data.get("message_type").getAsString();
        if (!jsonModel.data.has("quiz_id")) {
            quizId = "";
        } else {
            quizId = jsonModel.data.get("quiz_id").getAsString();
        }

        if (!jsonModel.data.has("class_id")) {
            roomId = "";
        } else {
            roomId = jsonModel.data.get("class_id").getAsString();
        }
        signalList.add(jsonModel);
    }

    /**
     * Ignores any message_type other than quiz_end. A matching signal is always queued. It is also
     * sent at once if a page has loaded; otherwise the next onPageFinished delivers it with the
     * rest of the queue.
     */
    public void onEndArrived(LPJsonModel jsonModel) {
        String type = jsonModel.data.get("message_type").getAsString();
        if (!"quiz_end".equals(type)) {
            return;
        }
        signalList.add(jsonModel);
        if (isUrlLoaded) {
            String data = jsonModel.data.toString();
            callJs(data);
        }
    }

    @Override
    public void onGetCurrentUser(IUserModel currentUserModel) {
        this.currentUserInfo = currentUserModel;
    }

    private void callJsInQueue() {
        if (signalList != null && signalList.size() > 0) {
            for (LPJsonModel jsonModel : signalList) {
                String data = jsonModel.data.toString();
                callJs(data);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing signalList leaves nothing for a later page callback to replay. isDestroyed
        // makes the progress and page callbacks return early.
        mWebView.destroy();
        if (closeDialog != null) {
            closeDialog.dismiss();
        }
        isDestroyed = true;
        if (signalList != null) {
            signalList.clear();
        }
        RxUtils.dispose(disposables);
        super.onDestroy();
    }

    /**
     * js 关闭窗口
     */
    @JavascriptInterface
    public void close() {
        // Does nothing when the presenter reports the router as null. Otherwise it closes the
        // window the same way as the dialog's positive button.
        if (presenter.checkRouterNull()) return;
        presenter.dismissDlg(isShow);
    }

    /**
     * js 发消息回来
     *
     * @param json js 传递过来的 json 串
     */
    @JavascriptInterface
    public void sendMessage(String json) {
        // Drops null or empty strings from the page. Anything else goes to presenter.submitAnswer
        // unchanged.
        if (!TextUtils.isEmpty(json)) {
            presenter.submitAnswer(json);
        }
    }

    /**
     * 调用网页中的 receivedMessage 方法
     */
    private void callJs(String json) {
        // The JSON is inserted unquoted, so the page receives an object. For example,
        // {"message_type":"quiz_end"} becomes
        // javascript:bjlapp.receivedMessage({"message_type":"quiz_end"}).
        String format = "javascript:" + WINDOW_NAME + ".receivedMessage(" + json + ")";
        WebView wv = $.id(R.id.base_webview).view();
        wv.loadUrl(format);
    }

    /**
     * Sent as the argType query parameter in loadUrl.
     */
    private static final String ARGS_TYPE = "1";
}
