/*
 * Browser window that also shows a video for the user whose number matches the web page's id. The
 * constructor subscribes to published media and to the extra streams of active users. It filters
 * these down to main screen-share streams for that page and passes each one, on the main thread,
 * to handleExtStream, which swaps a VideoContainerWindow in or out of rlContentContainer.
 * isMediaPublish tracks whether that video is showing. closeWebPage removes the view, and
 * onDestroy destroys the wrapper and disposes the subscription.
 */
package com.baijiayun.groupclassui.window.toolbox.browser;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.global.RouterListener;
import com.baijiayun.groupclassui.window.video.VideoContainerWindow;
import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.imodels.IMediaModel;
import com.baijiayun.liveuibase.toolbox.browser.BrowserWindow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class BrowserWindow2 extends BrowserWindow {

    /**
     * Holds at most one wrapper: a newer stream destroys the previous one before replacing it.
     */
    private VideoContainerWindow videoWindowWrapper;
    private boolean isMediaPublish = false;
    private Disposable disposableOfMediaPublish;

    public BrowserWindow2(Context context) {
        super(context);
        subscribe();
    }

    private void subscribe() {
        // Flattens each active-user list into its users' extra streams and skips users whose extra
        // streams are null.
        Observable<IMediaModel> observableOfActiveUserTeacherExtStream = routerListener.getLiveRoom().getSpeakQueueVM()
                .getObservableOfActiveUsers().flatMap(Observable::fromIterable).filter(iMediaModel -> null != iMediaModel.getExtraStreams())
                .flatMap(iMediaModel -> Observable.fromIterable(iMediaModel.getExtraStreams()));

        // The first filter makes sure the page info is non-null, so the later filters can
        // dereference getWebPageInfo() safely on each check.
        disposableOfMediaPublish = routerListener.getLiveRoom().getSpeakQueueVM().getObservableOfMediaPublish()
                .mergeWith(observableOfActiveUserTeacherExtStream)
                .filter(iMediaModel -> routerListener.getLiveRoom().getToolBoxVM().getWebPageInfo() != null)
                .filter(iMediaModel -> TextUtils.equals(iMediaModel.getUser().getNumber(), routerListener.getLiveRoom().getToolBoxVM().getWebPageInfo().id))
                .filter(iMediaModel -> {
                    // With the page open, the page must also be flagged as a screen share. With it
                    // closed, any main screen-share stream from that user passes, so
                    // handleExtStream can take it down.
                    if (routerListener.getLiveRoom().getToolBoxVM().getWebPageInfo().isOpenStatus()) {
                        return routerListener.getLiveRoom().getToolBoxVM().getWebPageInfo().isScreenShare &&
                                iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare;
                    } else {
                        return iMediaModel.getMediaSourceType() == LPConstants.MediaSourceType.MainScreenShare;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleExtStream);
    }

    private void handleExtStream(IMediaModel iMediaModel) {
        IRouter router = null;
        // The router is read from the context on every call. If the context is not a
        // RouterListener, the stream is ignored.
        if (context instanceof RouterListener) {
            router = ((RouterListener) context).getRouter();
        }
        if (router != null) {
            // The video is shown only when it is on and the page is open; every other case hides
            // it.
            if (iMediaModel.isVideoOn() && router.getLiveRoom().getToolBoxVM().getWebPageInfo() != null
                    && router.getLiveRoom().getToolBoxVM().getWebPageInfo().isOpenStatus()) {

                // 老师共享PPT、屏幕共享等类型多个页面往后台发流，如果存在一样的双流ID，需要先把之前的双流下掉
                router.getSubjectByKey(EventKey.CloseDuplicateStream).onNext(iMediaModel.getMediaId());
                isMediaPublish = true;
                VideoWindow videoWindow = VideoWindow.newInstance(context, router);
                videoWindow.setAspectRatio(LPConstants.LPAspectRatio.Fit);
                videoWindow.setBottomVisibility(View.GONE);
                if (videoWindowWrapper != null) {
                    // Removing and destroying the old wrapper keeps exactly one video view in the
                    // container.
                    rlContentContainer.removeView(videoWindowWrapper.getView());
                    videoWindowWrapper.onDestroy();
                }
                videoWindowWrapper = new VideoContainerWindow(context, videoWindow, false);
                videoWindowWrapper.initMediaModel(iMediaModel);
                videoWindowWrapper.getVideoWindow().changeVideoState(iMediaModel);
                rlContentContainer.addView(videoWindowWrapper.getView());
            } else {
                // This path only updates the state and removes the view, and the wrapper is kept
                // until it is replaced or onDestroy runs.
                isMediaPublish = false;
                if (null != videoWindowWrapper) {
                    if (null != videoWindowWrapper.getVideoWindow()) {
                        videoWindowWrapper.getVideoWindow().changeVideoState(iMediaModel);
                    }
                    rlContentContainer.removeView(videoWindowWrapper.getView());
                }
            }
        }
    }

    public boolean isMediaPublish() {
        return isMediaPublish;
    }

    @Override
    protected void closeWebPage() {
        super.closeWebPage();
        isMediaPublish = false;
        if (videoWindowWrapper != null) {
            rlContentContainer.removeView(videoWindowWrapper.getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoWindowWrapper != null) {
            videoWindowWrapper.onDestroy();
        }
        // Stops further handleExtStream calls once the window is destroyed.
        RxUtils.dispose(disposableOfMediaPublish);
    }
}
