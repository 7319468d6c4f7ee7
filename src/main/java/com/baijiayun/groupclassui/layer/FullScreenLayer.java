/*
 * Shows whichever window the router marks as full screen, either a browser window or a titled
 * window such as a PPT window, stretched over the whole layer, and stacks a drawing toolbar, a
 * laser-pointer layer, a PPT tab layer and a hand-raise button above it. When the room becomes
 * active, subscribe wires router events and live-room streams to handlers that add, remove or
 * reorder children so the overlays stay above the full-screen content. The handlers share the
 * current full-screen window, the browser window, the list of PPT windows shown here and the
 * hand-raise status. The hand-raise status is updated both by the button's click handler and by
 * the speak-response stream. Hiding the hand-raise button also drops its speak-response
 * subscription.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.groupclassui.widget.DragRelativeLayout;
import com.baijiayun.groupclassui.widget.LabelImageView;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.groupclassui.window.bottommenu.SpeakApplyStatus;
import com.baijiayun.groupclassui.window.ppt.PPTTabLayer;
import com.baijiayun.groupclassui.window.ppt.PPTWindow;
import com.baijiayun.groupclassui.window.toolbar.ToolbarWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.listener.OnSpeakApplyCountDownListener;
import com.baijiayun.livecore.ppt.whiteboard.LaserShapeLayer;
import com.baijiayun.liveuibase.base.BaseWindow;
import com.baijiayun.liveuibase.toolbox.browser.BrowserWindow;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;
import com.baijiayun.liveuibase.utils.BaseUtilsKt;
import com.baijiayun.liveuibase.widgets.common.ProgressCircleView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class FullScreenLayer extends BaseLayer {
    /**
     * Titled window currently filling the layer, or null; each titled SetFullScreenWindowOn event
     * replaces it, and off, close and destroy paths clear it.
     */
    private BaseTitledWindow fullScreenWindow;
    /**
     * PPT windows that were made full screen here, each listed once; recreated on every subscribe
     * and searched by document id when a PPT window or document closes.
     */
    private List<PPTWindow> pptWindows;
    //是否需要切换全屏窗口
    private boolean isNeedRemoveSwitchWindow = true;
    /**
     * Browser window shown full screen; the off handler keeps it so it can be put back after
     * another full-screen window closes.
     */
    private BaseWindow fullBrowserWindow;
    //举手按钮
    private FrameLayout handsUpContainer;
    /**
     * Speak-response subscription made by showHansUp, held separately so hideHansUp can take it
     * out of compositeDisposable, which also disposes it.
     */
    private Disposable speakResponseDisposable;
    /**
     * Hand-raise state: a click moves None to Applying, a second click or a timeout moves it back
     * to None, an agreed response sets Speaking and a refused one sets None.
     */
    private SpeakApplyStatus speakApplyStatus = SpeakApplyStatus.None;
    private LaserShapeLayer laserShapeLayer;
    private ToolbarWindow toolbarWindow;
    private DragRelativeLayout.OnUpdateLayoutParamsListener listener;
    /**
     * Looked up from the router the first time an admin opens a PPT full screen, then reused.
     */
    private BaseLayer pptTabLayer;

    public FullScreenLayer(@NonNull Context context) {
        super(context);
    }

    public ToolbarWindow getToolBarWindow() {
        return toolbarWindow;
    }

    /**
     * Always reports true; subscriptions are made only when the base class reports it initialised
     * and the room is active, and an inactive room clears every child.
     */
    @Override
    public boolean onRoomStatusChange(boolean isRoomActive) {
        boolean isLayerInit = super.onRoomStatusChange(isRoomActive);
        if (isLayerInit) {
            if (isRoomActive) {
                subscribe();
            } else {
                removeAllViews();
            }
        }
        return true;
    }

    /**
     * The toolbar is built once; getWidth/getHeight can still be 0 before the first layout, so the
     * layout listener updates its drag bounds whenever the layer's size changes.
     */
    private void subscribe() {
        pptWindows = new ArrayList<>();
        if (toolbarWindow == null) {
            toolbarWindow = new ToolbarWindow(getContext(), true);
            addOnLayoutChangeListener(onLayoutChangeListener);
            toolbarWindow.setDragParam(getWidth(), getHeight());
        }
        //全屏的PPT或者白板
        compositeDisposable.add(
                router.getSubjectByKey(EventKey.SetFullScreenWindowOn)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(c -> {
                            // Views are detached from any old parent before adding, because an
                            // Android view with a parent cannot be added again. Non-admin users
                            // also get the hand-raise button.
                            if (c instanceof BrowserWindow) {
                                fullBrowserWindow = (BaseWindow) c;
                                UtilsKt.removeViewFromParent(fullBrowserWindow.getView());
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                        , ViewGroup.LayoutParams.MATCH_PARENT);
                                addWindow(fullBrowserWindow, layoutParams);
                                if (!BaseUtilsKt.isAdmin(router.getLiveRoom())) {
                                    showHansUp();
                                }
                            } else if (c instanceof BaseTitledWindow) {
                                // A previous non-PPT titled window is detached before being
                                // replaced; a previous PPT window is left where it is.
                                if (fullScreenWindow != null && !(fullScreenWindow instanceof PPTWindow)) {
                                    UtilsKt.removeViewFromParent(fullScreenWindow.getView());
                                }

                                fullScreenWindow = (BaseTitledWindow) c;
                                UtilsKt.removeViewFromParent(fullScreenWindow.getView());
                                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                        , ViewGroup.LayoutParams.MATCH_PARENT);
                                addWindow(fullScreenWindow, layoutParams);
                                if (c instanceof PPTWindow && BaseUtilsKt.isAdmin(router.getLiveRoom())) {
                                    if (pptTabLayer == null) {
                                        pptTabLayer = (BaseLayer) router.getValueByKey(EventKey.PPTTabLayer, PPTTabLayer.class);
                                    }
                                    if (pptTabLayer != null) {
                                        UtilsKt.removeViewFromParent(pptTabLayer);
                                        // The tab layer goes directly above the full-screen
                                        // window, e.g. window at index 0 with 3 children gives
                                        // index 1; when the window is the last child it is
                                        // appended.
                                        int fullScreenWindowIndex = indexOfChild(fullScreenWindow.getView()) + 1;
                                        if (fullScreenWindowIndex < getChildCount()) {
                                            addView(pptTabLayer, fullScreenWindowIndex);
                                        } else {
                                            addView(pptTabLayer);
                                        }
                                    }
                                }
                                if (!BaseUtilsKt.isAdmin(router.getLiveRoom())) {
                                    showHansUp();
                                }
                                if (c instanceof PPTWindow) {
                                    // Removing before adding keeps a PPT window in the list once
                                    // even when it is made full screen repeatedly.
                                    pptWindows.remove(c);
                                    pptWindows.add((PPTWindow) fullScreenWindow);
                                    if (laserShapeLayer != null) {
                                        laserShapeLayer.bringToFront();
                                    }
                                    // The toolbar appears only for users with drawing permission:
                                    // it is added if detached, otherwise raised to the top.
                                    if (InteractiveUtils.hasDrawingAuth(router.getLiveRoom(), router.getLiveRoom().getCurrentUser())) {
                                        initListener();
                                        if (toolbarWindow.getView().getParent() == null) {
                                            addView(toolbarWindow.getView());
                                        } else {
                                            toolbarWindow.getView().bringToFront();
                                        }
                                    }
                                }
                            } else if (fullScreenWindow != null) {
                                // Any other event value clears the current window; a Boolean value
                                // also decides whether the next off event restores the browser
                                // window. The PPT window is told it is no longer in full-screen
                                // mode.
                                if (c instanceof Boolean) {
                                    isNeedRemoveSwitchWindow = (boolean) c;
                                }
                                removeWindow(fullScreenWindow);
                                if (fullScreenWindow instanceof PPTWindow) {
                                    ((PPTWindow) fullScreenWindow).resetInFull(false);
                                }
                                fullScreenWindow = null;
                            }
                            // Runs after every event so the laser layer stays above newly added
                            // content.
                            if (laserShapeLayer != null) {
                                laserShapeLayer.bringToFront();
                            }
                        })
        );

        compositeDisposable.add(
                router.getSubjectByKey(EventKey.PPTWindowBringToFront)
                        .ofType(String.class)
                        .mergeWith(router.getSubjectByKey(EventKey.PPTWindowBringToFrontLocal).ofType(String.class))
                        .subscribe(s -> {
                                    // Remote and local bring-to-front events both raise the
                                    // toolbar, but only while it is a child of this layer.
                                    if (toolbarWindow != null && toolbarWindow.getView().getParent() instanceof FullScreenLayer) {
                                        toolbarWindow.getView().bringToFront();
                                    }
                                }
                        )
        );

        //关闭全屏窗口
        compositeDisposable.add(
                router
                        .getSubjectByKey(EventKey.SetFullScreenWindowOff)
                        .subscribe(c -> {
                                    // Clears the matching reference, then empties the list and
                                    // every child. The browser window is re-added only if the flag
                                    // is true and it is still set; the flag then returns to true,
                                    // so a false value affects just one off event.
                                    if (c == fullBrowserWindow) {
                                        fullBrowserWindow = null;
                                    }
                                    if (c == fullScreenWindow) {
                                        fullScreenWindow = null;
                                    }
                                    pptWindows.clear();
                                    removeAllViews();
                                    if (isNeedRemoveSwitchWindow && fullBrowserWindow != null) {
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                                                , ViewGroup.LayoutParams.MATCH_PARENT);
                                        addWindow(fullBrowserWindow, layoutParams);
                                    }
                                    isNeedRemoveSwitchWindow = true;
                                }
                        )
        );
        compositeDisposable.add(
                router
                        .getSubjectByKey(EventKey.RemoveFullScreenWindow)
                        .subscribe(o -> {
                                    // Clears the children but keeps the window references, so a
                                    // later off event can still restore the browser window.
                                    removeAllViews();
                                }
                        )
        );
        compositeDisposable.add(
                router.getLiveRoom().getMediaVM().getObservableOfPlayerViewUpdate()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lpPlayerViewUpdateModel -> {
                            // A REMOVE player action hides the hand-raise button.
                            if (lpPlayerViewUpdateModel.action == LPConstants.LPPlayerAction.REMOVE) {
                                hideHansUp();
                            }
                        })
        );


        compositeDisposable.add(router.getSubjectByKey(EventKey.LaserLayerFullScreen).ofType(LaserShapeLayer.class)
                .subscribe(laserShapeLayer -> {
                    // The laser layer goes directly above the full-screen window when that window
                    // is a child here, otherwise at index 0 under everything. A PPT window with a
                    // view passes its document id and current page so the laser layer can be tied
                    // to that page.
                    UtilsKt.removeViewFromParent(laserShapeLayer);
                    int fullScreenWindowIndex = 0;
                    if (fullScreenWindow != null) {
                        if (fullScreenWindow.getParentViewGroup() == this) {
                            fullScreenWindowIndex = indexOfChild(fullScreenWindow.getView()) + 1;
                        }
                    }
                    if (fullScreenWindow != null && (fullScreenWindow instanceof PPTWindow) && ((PPTWindow) fullScreenWindow).getPPTView() != null) {
                        laserShapeLayer.setDocInfo(((PPTWindow) fullScreenWindow).getRealDocId(), ((PPTWindow) fullScreenWindow).getPPTView().getCurrentPageIndex());
                    }
                    addView(laserShapeLayer, fullScreenWindowIndex, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Stored so later handlers can keep raising it above new content.
                    FullScreenLayer.this.laserShapeLayer = laserShapeLayer;
                }));


        compositeDisposable.add(router.getSubjectByKey(EventKey.ClosePPTWindow).ofType(Tuple.class)
                .subscribe(s -> {
                    // Ignored while no window is full screen; the first listed PPT window whose id
                    // equals the event's docId is removed.
                    if (null == fullScreenWindow) {
                        return;
                    }
                    for (PPTWindow pptWindow : pptWindows) {
                        if (s.docId.equals(pptWindow.getId())) {
                            removePPTWindow(pptWindow);
                            break;
                        }
                    }
                })
        );

        compositeDisposable.add(router.getLiveRoom().getDocListVM().getObservableOfDocViewUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpDocViewUpdateModel -> {
                    // A removed document closes the first listed PPT window whose id matches;
                    // unlike ClosePPTWindow this runs even with no full-screen window.
                    if ("remove".equals(lpDocViewUpdateModel.action)) {
                        for (PPTWindow pptWindow : pptWindows) {
                            if (lpDocViewUpdateModel.docId.equals(pptWindow.getId())) {
                                removePPTWindow(pptWindow);
                                break;
                            }
                        }
                    }
                }));

        compositeDisposable.add(
                router.getSubjectByKey(EventKey.OpenBrowserWindow)
                        .ofType(Boolean.class)
                        .subscribe(aBoolean -> {
                            // Only a false value acts: the browser window is removed and
                            // forgotten; true leaves it as is.
                            if (null == fullBrowserWindow) {
                                return;
                            }
                            if (!aBoolean) {
                                removeWindow(fullBrowserWindow);
                                fullBrowserWindow = null;
                            }
                        })
        );

        compositeDisposable.add(
                router.getLiveRoom()
                        .getToolBoxVM()
                        .getObservableOfWebPageInfo()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(webPageInfoModel -> {
                            if (null == fullBrowserWindow) {
                                return;
                            }
                            // When the web page closes, non-admins remove and destroy the browser
                            // window while admins keep it, and everyone loses the hand-raise
                            // button.
                            if (!webPageInfoModel.isOpenStatus()) {
                                if (!BaseUtilsKt.isAdmin(router.getLiveRoom())) {
                                    removeWindow(fullBrowserWindow);
                                    fullBrowserWindow.onDestroy();
                                    fullBrowserWindow = null;
                                }
                                hideHansUp();
                            }
                        }));
    }

    /**
     * Drag bounds track the new size, e.g. left 0, right 1280, top 0, bottom 720 gives 1280 by
     * 720.
     */
    private View.OnLayoutChangeListener onLayoutChangeListener =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (toolbarWindow != null) {
                    toolbarWindow.setDragParam(right - left, bottom - top);
                }
            };

    /**
     * Set again each time a PPT window goes full screen with drawing permission; only the
     * toolbar's touch-down is passed on to the outside listener, layout updates are ignored.
     */
    private void initListener() {
        toolbarWindow.setOnUpdateLayoutParamsListener(new DragRelativeLayout.OnUpdateLayoutParamsListener() {
            @Override
            public void onUpdateLayoutParams(int left, int top, int right, int bottom) {
            }

            @Override
            public void onActionDown() {
                if (listener != null) {
                    listener.onActionDown();
                }
            }
        });
    }

    /**
     * Removing the full-screen PPT window also clears every child, overlays included, and forgets
     * it; the window stays in pptWindows.
     */
    private void removePPTWindow(PPTWindow pptWindow) {
        removeWindow(pptWindow);
        if (fullScreenWindow instanceof PPTWindow) {
            if (pptWindow == fullScreenWindow) {
                removeAllViews();
                fullScreenWindow = null;
            }
        }
    }

    /**
     * 显示学生举手按钮
     */
    private void showHansUp() {
        // Clears any previous button and subscription first, so repeated calls never stack two
        // buttons or two subscriptions.
        hideHansUp();
        ImageView iv = new LabelImageView(getContext());
        iv.setContentDescription("Hand up");
        iv.setImageResource(R.drawable.ic_interactive_hand_up);
        iv.setSelected(false);
        // The button can only be used when no application is pending.
        iv.setEnabled(speakApplyStatus == SpeakApplyStatus.None);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        iv.setLayoutParams(params);
        ProgressCircleView circleView = new ProgressCircleView(getContext());
        circleView.setVisibility(INVISIBLE);
        handsUpContainer = new FrameLayout(getContext());
        handsUpContainer.addView(iv, params);
        handsUpContainer.addView(circleView, params);
        // A 40dp square in the bottom end corner, 15dp from both edges.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(UtilsKt.getDp(40), UtilsKt.getDp(40));
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        layoutParams.rightMargin = UtilsKt.getDp(15);
        layoutParams.bottomMargin = UtilsKt.getDp(15);
        addView(handsUpContainer, layoutParams);
        iv.setOnClickListener(view -> {
            // Clicks before class starts only post a reminder message.
            if (!router.getLiveRoom().isClassStarted()) {
                router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjysc_closed_class_not_start_error));
                return;
            }
            if (speakApplyStatus == SpeakApplyStatus.None) {
                if (router.getLiveRoom().getForbidRaiseHandStatus()) {
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjysc_forbid_send_message));
                } else {
                    // The state becomes Applying right after the request; a timeout resets it to
                    // None, hides the progress ring, cancels the application and posts a refusal
                    // message.
                    router.getLiveRoom().getSpeakQueueVM().requestSpeakApply(new OnSpeakApplyCountDownListener() {
                        @Override
                        public void onTimeOut() {
                            speakApplyStatus = SpeakApplyStatus.None;
                            circleView.setVisibility(INVISIBLE);
                            router.getLiveRoom().getSpeakQueueVM().cancelSpeakApply();
                            router.getSubjectByKey(EventKey.ReminderMessage).onNext(getContext().getString(R.string.bjysc_speak_apply_disagree));
                        }

                        @Override
                        public void onTimeCountDown(int count, int totalCount) {
                            circleView.setVisibility(VISIBLE);
                            // The ring shows (totalCount - count) / totalCount, e.g. count 3 of 10
                            // gives 0.7.
                            circleView.setRatio((float) (totalCount - count) / (float) totalCount);
                        }
                    });
                    speakApplyStatus = SpeakApplyStatus.Applying;
                }
            } else if (speakApplyStatus == SpeakApplyStatus.Applying) {
                // A click while applying withdraws the request and resets the button and ring.
                speakApplyStatus = SpeakApplyStatus.None;
                router.getLiveRoom().getSpeakQueueVM().cancelSpeakApply();
                iv.setSelected(false);
                iv.setEnabled(true);
                circleView.setVisibility(INVISIBLE);
            } else if (speakApplyStatus == SpeakApplyStatus.Speaking) {

            }
        });
        // Only responses about the current user are handled, and only for non-admins. An agreed
        // response disables the button and sets Speaking; a refused one sets None but resets the
        // view only when someone other than the current user sent it.
        speakResponseDisposable = router.getLiveRoom().getSpeakQueueVM().getObservableOfSpeakResponse()
                .filter(iMediaControlModel -> {
                    return (iMediaControlModel.getUser().getUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())
                            && !BaseUtilsKt.isAdmin(router.getLiveRoom()));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMediaControlModel -> {
                    if (iMediaControlModel.isApplyAgreed()) {
                        iv.setEnabled(false);
                        circleView.setVisibility(INVISIBLE);
                        speakApplyStatus = SpeakApplyStatus.Speaking;
                    } else {
                        speakApplyStatus = SpeakApplyStatus.None;
                        if (!iMediaControlModel.getSenderUserId().equals(router.getLiveRoom().getCurrentUser().getUserId())) {
                            iv.setEnabled(true);
                            iv.setSelected(false);
                            circleView.setVisibility(INVISIBLE);
                        }
                    }
                });
        // Also tracked in compositeDisposable so hideHansUp can remove and dispose it there.
        compositeDisposable.add(speakResponseDisposable);

    }


    /**
     * Every step checks for null, so calling it with no button shown changes nothing.
     */
    private void hideHansUp() {
        if (handsUpContainer != null) {
            removeView(handsUpContainer);
        }
        if (speakResponseDisposable != null) {
            compositeDisposable.remove(speakResponseDisposable);
            speakResponseDisposable = null;
        }
        handsUpContainer = null;
    }

    /**
     * Receives the toolbar's touch-down events passed on by initListener.
     */
    public void setOnUpdateLayoutParamsListener(DragRelativeLayout.OnUpdateLayoutParamsListener listener) {
        this.listener = listener;
    }

    /**
     * Forgets the full-screen window after base cleanup so it is not kept by this layer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        fullScreenWindow = null;
    }
}
