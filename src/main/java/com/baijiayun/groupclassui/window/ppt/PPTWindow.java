/*
 * Shows one course document in a fixed-ratio titled window by wrapping a PPTView, and keeps that
 * view in step with the live room, the shared drawing settings and the window's title, footer and
 * buttons. The constructor registers with ShapePaint, so later paint changes are forwarded
 * straight to the PPTView, and it wires the document and remarks controls. Once the room reports
 * the window ready, subscriptions push H5 play-mode and zoom/scroll updates into the view.
 * Full-screen and maximized state is shared through router keys holding the one PPTWindow that
 * owns each slot. The two cache flags let a window that already went through the base maximize
 * step be shown again by just bringing it to the front.
 */
package com.baijiayun.groupclassui.window.ppt;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android_serialport_api.XYDataPacket;

import androidx.appcompat.app.AppCompatActivity;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.layer.FullScreenLayer;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.groupclassui.window.BaseFixedRatioTitledWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.FileUtils;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.models.LPDocExtraModel;
import com.baijiayun.livecore.models.LPDocViewElementModel;
import com.baijiayun.livecore.models.LPDocViewUpdateModel;
import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.LPH5DocPlayModeModel;
import com.baijiayun.livecore.models.LPMotionEvent;
import com.baijiayun.livecore.models.animppt.LPAnimPPTPageChangeEndModel;
import com.baijiayun.livecore.ppt.PPTView;
import com.baijiayun.livecore.ppt.whiteboard.LaserShapeLayer;
import com.baijiayun.livecore.ppt.whiteboard.OnDoubleTapListener2;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.ppt.whiteboard.shape.TextShape;
import com.baijiayun.liveuibase.toolbox.browser.Tuple;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class PPTWindow extends BaseFixedRatioTitledWindow implements ShapePaint.IShapePaintListener {
    /**
     * Drawing settings shared between windows; this window registers itself on it in the
     * constructor and unregisters in onDestroy.
     */
    private final ShapePaint shapePaint;

    /**
     * Returns null until onCreateContentView has built the view.
     */
    public PPTView getPPTView() {
        return pptView;
    }

    private PPTView pptView;
    /**
     * Document key for this window, which is also the value of getId(); a "_preview" suffix in it
     * marks a preview copy of the real document.
     */
    private final String docId;
    /**
     * Starts true, so a teacher or assistant sees the remarks button selected until it is first
     * clicked.
     */
    private boolean mRemarksEnable = true;
    /**
     * First element of the Tuple sent on RepositionPPTWindow, telling receivers whether the two
     * numbers after the id are x/y or width/height.
     */
    public static final String PPT_WINDOW_MOVE = "move";
    public static final String PPT_WINDOW_SCALE = "scale";


    /**
     * True once this window has been through the base full-screen step; maxInFull then only brings
     * it to the front again instead of re-running the base transition.
     */
    private boolean isCacheStateFull;
    /**
     * Same role as isCacheStateFull, but for the maximized-in-sync state.
     */
    private boolean isCacheStateMax;

    private final LPConstants.LPUserType mUserType;

    /**
     * Held apart from compositeDisposable because it is subscribed during construction; it is
     * disposed in onDestroy.
     */
    private Disposable disposableOfDocAllRes;

    /**
     * Built lazily on the first matching load error and reused for later ones.
     */
    private CommonDialog pptErrorDialog;

    /**
     * Parses the document id with any "_preview" suffix removed, so "123_preview" gives 123; an id
     * that is not a number is logged and 0 is returned.
     */
    public long getRealDocIdWithNum() {
        long id = 0;
        try {
            id = Long.parseLong(getRealDocId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Removes every "_preview" occurrence, so a preview window and the normal window of the same
     * document share one real id for room lookups.
     */
    public String getRealDocId() {
        return docId.replace("_preview", "");
    }

    /**
     * Order matters: the listener is registered first, then initPPTDoc and initRemarks run, and
     * both dereference pptView, tvPreview, mWindowPptRemarks and iRouter. These must already be
     * set up by the time the constructor body runs.
     */
    public PPTWindow(Context context, String docId, ShapePaint shapePaint, LPConstants.LPUserType userType) {
        super(context);
        this.docId = docId;
        this.shapePaint = shapePaint;
        this.mUserType = userType;
        this.shapePaint.registerShapePaintListener(this);
        initPPTDoc();
        initRemarks();
        isPPTWindow = true;
    }

    /**
     * Stores the given params as the small-window layout, so a later reset returns the window to
     * them.
     */
    @Override
    public void setWindowLayoutParams(ViewGroup.LayoutParams params) {
        super.setWindowLayoutParams(params);
        layoutParamsSmall = params;
    }

    /**
     * Subscribes to room streams only when the base class reports the window initialised and the
     * status is true; every path returns true.
     */
    @Override
    public boolean onRoomStatusChange(boolean status) {
        boolean isWindowInit = super.onRoomStatusChange(status);
        if (isWindowInit) {
            if (status) {
                subscribe();
            }
            return true;
        }
        return true;
    }

    /**
     * Play-mode events carry entries for many documents; only the first entry whose doc id equals
     * the real id is applied. The practice-mode badge is shown only for Practice mode.
     */
    private void subscribe() {
        compositeDisposable.add(iRouter.getLiveRoom().getObservableOfH5PlayModeChange()
                        .filter(lpResH5PlayModeChangeModel -> lpResH5PlayModeChangeModel.getPlayModeModels() != null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lpResH5PlayModeChangeModel -> {
                            for (LPH5DocPlayModeModel lpH5DocPlayModeModel : lpResH5PlayModeChangeModel.getPlayModeModels()) {
                                if (TextUtils.equals(lpH5DocPlayModeModel.getDocId(), getRealDocId())) {
                                    pptView.setH5PlayMode(lpH5DocPlayModeModel.getPlayMode());
                                    mPlayMode.setVisibility(lpH5DocPlayModeModel.getPlayMode() == LPConstants.H5PlayMode.Practice ? View.VISIBLE : View.GONE);
                                    break;
                                }
                            }
                        })
        );

        // Copies the event's docId into its extra model before passing it on, so syncZoomAndScroll
        // receives one object with both the target document and the zoom/scroll data.
        compositeDisposable.add(iRouter.getLiveRoom().getDocListVM().getObservableOfDocUpdate()
                        .map(lpResRoomDocUpdateModel -> {
                            LPDocExtraModel lpDocExtraModel = lpResRoomDocUpdateModel.docUpdateExtraModel;
                            lpDocExtraModel.docId = lpResRoomDocUpdateModel.docId;
                            return lpDocExtraModel;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(lpDocExtraModel -> {
                            pptView.syncZoomAndScroll(lpDocExtraModel);
                        }));
    }

    /**
     * One event object is reused for every pen packet instead of allocating one per touch.
     */
    private final LPMotionEvent lpMotionEvent = new LPMotionEvent();


    /**
     * Clamps the packet to this window's bounds, then turns it into page coordinates. For example,
     * with left = 100, tx = 50 is clamped to 100 and becomes 100 - 100 + offsetWidth, the page's
     * left edge. The packet passed in is changed in place.
     */
    public void setOnTouchEvent(final XYDataPacket xyDataPacket) {
        if (pptView != null) {
            //修复鼠标在ppt区外，也发鼠标位置
            if (xyDataPacket.tx <= view.getLeft()) {
                xyDataPacket.tx = (int) view.getLeft();
            } else if (xyDataPacket.tx > view.getRight()) {
                xyDataPacket.tx = (int) view.getRight();
            }
            if (xyDataPacket.ty <= view.getTop()) {
                xyDataPacket.ty = (int) view.getTop();
            } else if (xyDataPacket.ty > view.getBottom()) {
                xyDataPacket.ty = (int) view.getBottom();
            }
            // The page offset inside the PPTView is read fresh each time, because it shifts when
            // the window or the zoom changes.
            LaserShapeLayer.PositionInfo positionInfo = new LaserShapeLayer.PositionInfo();
            pptView.getPPTPagePositionInfo(positionInfo);
            xyDataPacket.tx = xyDataPacket.tx - (int) view.getLeft() + positionInfo.offsetWidth;
            xyDataPacket.ty = xyDataPacket.ty - (int) view.getTop() + positionInfo.offsetHeight;
            lpMotionEvent.setXyDataPacket(xyDataPacket);
            pptView.onZXYBMotionEvent(lpMotionEvent);
        }
    }

    /**
     * Edges count as inside, so a point exactly on the left or bottom border returns true.
     */
    public boolean contains(float x, float y) {
        return x >= view.getLeft() && x <= view.getRight() && y >= view.getTop() && y <= view.getBottom();
    }

    /**
     * Does nothing when the view is missing or the user has no PPT authority; the footer arrows in
     * initPPTDoc call pptView directly and skip this check.
     */
    public void gotoPrevPage() {
        if (pptView != null && pptView.getPPTAuth()) {
            pptView.gotoPrevPage();
        }
    }

    public void gotoNextPage() {
        if (pptView != null && pptView.getPPTAuth()) {
            pptView.gotoNextPage();
        }
    }

    private ImageView mWindowPptRemarks;

    /**
     * Only teachers and assistants get a visible remarks toggle, and for them remarks are switched
     * on at once. Other roles keep the default in pptView and see an invisible button.
     */
    private void initRemarks() {
        if (mUserType == LPConstants.LPUserType.Teacher || mUserType == LPConstants.LPUserType.Assistant) {
            mWindowPptRemarks.setVisibility(View.VISIBLE);
            pptView.setRemarksEnable(true);
            mWindowPptRemarks.setSelected(mRemarksEnable);
        } else {
            mWindowPptRemarks.setVisibility(View.INVISIBLE);
        }

        // Each click flips the flag and applies it to both the view and the button's selected
        // state, so the two stay equal.
        mWindowPptRemarks.setOnClickListener(v -> {
            mRemarksEnable = !mRemarksEnable;
            pptView.setRemarksEnable(mRemarksEnable);
            mWindowPptRemarks.setSelected(mRemarksEnable);
        });
    }

    @Override
    protected void initDrawableIds() {
        maxDrawableId = R.drawable.ic_title_max_in_sync_layer;
        maxResetDrawableId = R.drawable.ic_title_max_reset_to_sync_layer;
        fullDrawableId = R.drawable.ic_title_full_to_full_layer;
        fullResetDrawableId = R.drawable.ic_title_full_reset_to_sync_layer;
    }

    /**
     * The context must be an AppCompatActivity, because the PPTView is bound to that activity's
     * lifecycle.
     */
    @Override
    protected void onCreateContentView(Context context) {
        pptView = new PPTView(context);
        pptView.addLifecycle(((AppCompatActivity) context).getLifecycle());
        pptView.setPPTBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color));
        pptView.hidePageView();
        pptView.setShowPaintOwnerEnable(true);
        // A plain tap on the document is reported as a background tap; the iRouter check covers
        // taps arriving before the router is set.
        pptView.setOnViewTapListener((view, x, y) -> {
            if (iRouter != null) {
                iRouter.getSubjectByKey(EventKey.BgSingleTapConfirmed).onNext(true);
            }
        });

        pptView.setPPTStatusListener(new PPTView.PPTStatusListener() {
            // Runs when the view attaches: it copies the current ShapePaint settings into the
            // view, because changes made before this point were sent to a view that was not ready
            // yet.
            @Override
            public void onPPTViewAttached() {
                pptView.setCustomShapeStrokeWidth(shapePaint.getCustomStrokeWidth());
                pptView.setShapeStrokeWidth(shapePaint.getDoodleStrokeWidth());
                pptView.setPaintColor(shapePaint.getShapeColor());
                pptView.setPaintTextSize(shapePaint.getTextSize());
                pptView.setShapeType(shapePaint.getShapeType());
                pptView.setPPTEditMode(shapePaint.getPPtEditMode());
                // Students cannot fling pages, and they can touch the document only while they
                // hold drawing authority in the room.
                if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
                    pptView.setFlingEnable(false);
                    pptView.changeTouchAble(
                            InteractiveUtils
                                    .hasDrawingAuth(iRouter.getLiveRoom(), iRouter.getLiveRoom().getCurrentUser()));
                }
                setPPTAuthView(iRouter.getLiveRoom().getDocListVM().hasPPTAuth());
                pptView.syncZoomAndScroll();
            }

            // The page from the event is zero-based and is stored as is; updatePageInfo adds one
            // for display.
            @Override
            public void onPageChange(LPAnimPPTPageChangeEndModel pptPageChangeEndModel, String from) {
                currentPage = pptPageChangeEndModel.page;
                updatePageInfo(currentPage, pptView.getTotalPageNumber());
            }

            // Marks that an H5 page count has arrived, which lets updatePageInfo show the page
            // number for H5 documents. The current page is kept and only the total changes.
            @Override
            public void onH5PageCountChange(String docId, int page) {
                hasPageCountChangeCallback = true;
                updatePageInfo(currentPage, page);
            }
        });
        pptView.setOnDoubleTapListener(new OnDoubleTapListener2() {
            @Override
            public void onDoubleTapConfirmed() {

            }

            // Expects the tapped shape to be a TextShape; its text is sent to the main container
            // so it can be edited.
            @Override
            public void onDoubleTapOnShape(Shape shape) {
                // 调用主容器的修改当前编辑文本的方法
                iRouter.getSubjectByKey(EventKey.EditTextShape).onNext(((TextShape) shape).getText());
            }
        });
        pptView.setPPTErrorListener(new PPTView.OnPPTErrorListener() {
            @Override
            public void onAnimPPTLoadStart() {
            }

            // Only this one error code opens the dialog. The negative button turns animation off
            // for this view, the positive button reloads the animated PPT, and both close the
            // dialog.
            @Override
            public void onAnimPPTLoadError(int errorCode, String message) {
                if (errorCode == -10086) {
                    if (pptErrorDialog == null) {
                        pptErrorDialog = new CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                                .setMainDisplayText(message + "\n" + getString(R.string.anim_ppt_error_suggestion_over_time))
                                .setNegative(getString(R.string.anim_ppt_error_skip_anim), (dialog, which) -> {
                                    if (pptView != null) {
                                        pptView.setAnimPPTEnable(false);
                                    }
                                    dialog.dismiss();
                                })
                                .setPositive(getString(R.string.anim_ppt_error_reload), (dialog, which) -> {
                                    if (pptView != null) {
                                        pptView.reloadAnimPPT();
                                    }
                                    dialog.dismiss();
                                });
                    }
                    pptErrorDialog.show();
                }
            }

            // A successful load closes any open error dialog, so a reload that works clears the
            // prompt.
            @Override
            public void onAnimPPTLoadFinish() {
                if (pptErrorDialog != null && pptErrorDialog.isShowing()) {
                    pptErrorDialog.dismiss();
                }
            }
        });
        // Selected shapes are passed on unchanged through the router.
        pptView.setOnShapeSelectedListener(shapes -> {
            iRouter.getSubjectByKey(EventKey.Action2ShapeSelected).onNext(shapes);
        });
        // The view goes into rlContentContainer, so this method needs the base containers to exist
        // already.
        rlContentContainer.addView(pptView);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentOuterContainer.getLayoutParams();
        // PPT 容器比例固定
        layoutParams.removeRule(RelativeLayout.ABOVE);
        layoutParams.removeRule(RelativeLayout.BELOW);
    }

    private int currentPage = 1;
    private TextView pptPage;
    private ImageView ivPrevPage;
    private ImageView ivNextPage;
    private String docName = "";
    private boolean hasPageCountChangeCallback;
    private boolean shouldHidePageView;
    private TextView tvPreview;

    /**
     * Inflates the footer straight into rlFooterContainer and keeps references to its controls;
     * initRemarks, initPPTDoc and updatePageInfo all depend on these being set.
     */
    @Override
    protected void onCreateFooterView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ppt_window_footer, rlFooterContainer);
        pptPage = view.findViewById(R.id.window_center_pageNumber);
        ivPrevPage = view.findViewById(R.id.window_titled_prev_page);
        ivNextPage = view.findViewById(R.id.window_titled_next_page);
        mWindowPptRemarks = view.findViewById(R.id.window_ppt_remarks);
        tvPreview = view.findViewById(R.id.window_ppt_preview);
        mPlayMode = view.findViewById(R.id.window_h5_play_mode);
    }

    @Override
    protected void onCreateTopView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_ppt_window_top, rlTitleContainer);
    }

    /**
     * H5 documents show no page number until onH5PageCountChange has fired at least once; after
     * that the flag stays set. shouldHidePageView records the choice for setPPTAuthView.
     */
    private void updatePageInfo(int currentPage, int totalPage) {
        if (iRouter.getLiveRoom().getDocListVM().isContainH5PPTDoc(getRealDocId()) && !hasPageCountChangeCallback) {
            shouldHidePageView = true;
            pptPage.setVisibility(View.GONE);
        } else {
            shouldHidePageView = false;
            pptPage.setVisibility(View.VISIBLE);
        }
        // Converts the zero-based page to one-based text; page 0 of 12 shows "1/12".
        currentPage += 1;
        String page = currentPage + "/" + totalPage;
        pptPage.setText(page);
    }

    /**
     * These show and hide methods change nothing unless the current user is an admin.
     */
    public void hideTitleFooter() {
        if (isAdmin()) {
            rlTitleContainer.setVisibility(View.GONE);
            rlFooterContainer.setVisibility(View.GONE);
        }
    }

    public void showTitleFooter() {
        if (isAdmin()) {
            rlTitleContainer.setVisibility(View.VISIBLE);
            rlFooterContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitle() {
        if (isAdmin()) {
            rlTitleContainer.setVisibility(View.GONE);
        }
    }

    public void showTitle() {
        if (isAdmin()) {
            rlTitleContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view gets the real id, while the preview flag and label are decided from the raw docId.
     */
    private void initPPTDoc() {
        pptView.initPCParams(getRealDocId());
        pptView.setPreviewDoc(docId.contains("_preview"));
        tvPreview.setVisibility(docId.contains("_preview") ? View.VISIBLE:View.GONE);
        pptView.attachLiveRoom(iRouter.getLiveRoom());
        // Students cannot close or resize the window, and their footer is always visible.
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student) {
            ivClose.setVisibility(View.GONE);
            ivMaxFull.setVisibility(View.GONE);
            ivMaxSync.setVisibility(View.GONE);
            rlFooterContainer.setVisibility(View.VISIBLE);
        } else {
            // Title and footer are shown only in Normal or PPTTouchMode edit modes; any other mode
            // hides them for admins.
            if (shapePaint.getPPtEditMode() == LPConstants.PPTEditMode.Normal ||
                    shapePaint.getPPtEditMode() == LPConstants.PPTEditMode.PPTTouchMode) {
                showTitleFooter();
            } else {
                hideTitleFooter();
            }
            ivClose.setOnClickListener(v -> iRouter.getSubjectByKey(EventKey.ClosePPTWindow).onNext(new Tuple<>(getId())));
            setOnSingleTapListener(event -> {
                if (iRouter == null) {
                    return;
                }
                iRouter.getSubjectByKey(EventKey.PPTWindowBringToFront).onNext(getId());
            });

            // Move and scale events are broadcast only by admins and only while the window is not
            // inside the full-screen layer. The Tuple holds the action tag, the document id and
            // two numbers.
            setOnWindowRepositionListener(new OnWindowRepositionListener() {
                @Override
                public void onWindowMove(int x, int y) {
                    if (getParentViewGroup() instanceof FullScreenLayer) {
                        return;
                    }
                    if (isAdmin()) {
                        iRouter.getSubjectByKey(EventKey.RepositionPPTWindow).onNext(new Tuple<>(PPT_WINDOW_MOVE, getId(), x, y));
                    }
                }

                @Override
                public void OnWindowScale(int width, int height) {
                    if (getParentViewGroup() instanceof FullScreenLayer) {
                        return;
                    }
                    if (isAdmin()) {
                        iRouter.getSubjectByKey(EventKey.RepositionPPTWindow).onNext(new Tuple<>(PPT_WINDOW_SCALE, getId(), width, height));
                    }
                }
            });
            if (shapePaint.getPPtEditMode() == LPConstants.PPTEditMode.Normal) {
                rlFooterContainer.setVisibility(View.VISIBLE);
            }
        }

        ivNextPage.setOnClickListener(v -> pptView.gotoNextPage());
        ivPrevPage.setOnClickListener(v -> pptView.gotoPrevPage());
        // Watches the full document list. For the matching document, image files hide the paging
        // controls, or the whole footer when this is not a preview, and the title is set with a
        // prefix for previews. The tab strip is then refreshed for admins so it picks up the name.
        disposableOfDocAllRes = iRouter.getLiveRoom().getDocListVM().getObservableOfDocAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpResRoomDocAllModel -> {
                    for (LPDocumentModel docModel : lpResRoomDocAllModel.docList) {
                        if (TextUtils.equals(docModel.id, getRealDocId())) {
                            if (FileUtils.isImageFile(docModel.ext) && rlFooterContainer != null) {
                                if (isPreviewPPT()){
                                    pptPage.setVisibility(View.INVISIBLE);
                                    ivPrevPage.setVisibility(View.INVISIBLE);
                                    ivNextPage.setVisibility(View.INVISIBLE);
                                    mWindowPptRemarks.setVisibility(View.INVISIBLE);
                                    tvPreview.setVisibility(View.VISIBLE);
                                    mPlayMode.setVisibility(View.INVISIBLE);
                                }else {
                                    rlFooterContainer.setVisibility(View.INVISIBLE);
                                }
                            }
                            docName = docModel.name;
                            if (isPreviewPPT()){
                                docName = context.getString(R.string.bjy_group_doc_preview_title_prefix) +docModel.name;
                            }
                            tvTitle.setText(docName);
                            PPTTabLayer pptTabLayer = iRouter.getValueByKey(EventKey.PPTTabLayer, PPTTabLayer.class);
                            if (pptTabLayer != null && isAdmin()) {
                                pptTabLayer.refreshTabs();
                            }
                            break;
                        }
                    }
                });
    }

    /**
     * Hands this window's maximized or full state to destPPTWindow. Each state is reset remotely
     * with a next-action hint, applied locally to the target, and kept in this window's cache
     * flags. Switching to itself does nothing.
     */
    public void switchTab(PPTWindow destPPTWindow) {
        if (destPPTWindow == this) {
            return;
        }
        isReceiveOrder = false;
        // The target is maximized with isReceive false, and this window keeps isCacheStateMax set
        // so it can come back without running the base step again.
        if (isMaxInSync) {
            sendCompatSignal(false, true);
            destPPTWindow.maxInSync(false);
            isCacheStateMax = true;
        }
        // For full screen, a second signal with no next action follows the target's change,
        // resetting this document's view again.
        if (isMaxInFull) {
            sendCompatSignal(true, true);
            destPPTWindow.maxInFull(false);
            sendCompatSignal(false, false);
            isCacheStateFull = true;
        }
    }

    /**
     * Sends a doc-view update that puts this document back to normal; withNext adds "full" or
     * "max" as the next action. Nothing is sent for non-admins or preview windows.
     */
    private void sendCompatSignal(boolean isMaxFull, boolean withNext) {
        if (!isAdmin() || getId().contains("_preview")) {
            return;
        }
        String docId = getId();

        // The list comes from the router and is changed in place, so other holders see this
        // document's max and full set to 0.
        List<LPDocViewElementModel> docViewElementModels = iRouter.getListByKey(EventKey.AllDocViewList, LPDocViewElementModel.class);
        LPDocViewUpdateModel docViewUpdateModel = new LPDocViewUpdateModel();
        docViewUpdateModel.docId = docId;
        docViewUpdateModel.action = "normal";
        if (withNext) {
            docViewUpdateModel.nextAction = isMaxFull ? "full" : "max";
        }
        // The update goes out only if the list has an entry for this document.
        if (docViewElementModels == null || docViewElementModels.isEmpty()) {
            return;
        }
        for (LPDocViewElementModel lpDocViewElementModel : docViewElementModels) {
            if (lpDocViewElementModel.docId.equals(docViewUpdateModel.docId)) {
                lpDocViewElementModel.max = 0;
                lpDocViewElementModel.full = 0;
                docViewUpdateModel.all = docViewElementModels;
                iRouter.getLiveRoom().getDocListVM().requestDocViewUpdate(docViewUpdateModel);
                break;
            }
        }
    }

    /**
     * Keeps the PPT tab layer above this window when both share a parent, then tells the local PPT
     * list which window is now on top.
     */
    @Override
    public void bringToForeground() {
        super.bringToForeground();
        ViewGroup pptViewGroup = getParentViewGroup();
        if (pptViewGroup == null) {
            return;
        }
        if (iRouter == null) return;

        PPTTabLayer pptTabLayer = iRouter.getValueByKey(EventKey.PPTTabLayer, PPTTabLayer.class);
        if (pptTabLayer != null && pptViewGroup.indexOfChild(pptTabLayer) != -1) {
            pptTabLayer.bringToFront();
        }
        // 通知ppt列表置顶
        iRouter.getSubjectByKey(EventKey.PPTWindowBringToFrontLocal).onNext(this.getId());
    }

    /**
     * Runs the local full-screen change, hides the bound shadow, and hides the full button from
     * non-admins.
     */
    public void maxInFull(boolean isReceive) {
        setReceiveOrder(isReceive);
        maxInFull();
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.GONE);
        }
        if (!isAdmin()) {
            ivMaxFull.setVisibility(View.GONE);
        }
    }

    /**
     * Goes full through the base class without registering this window as the FullScreenPPTWindow,
     * and clears the maximized slot. The isMaxInFull override therefore stays false until
     * maxInFull is called.
     */
    public void maxInFullCache(boolean isReceive) {
        setReceiveOrder(isReceive);
        iRouter.setObjectByKey(EventKey.MaxScreenPPTWindow, null);
        isCacheStateFull = true;
        isCacheStateMax = false;
        super.maxInFull();
        setCanScale(false);
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.GONE);
        }
        if (!isAdmin()) {
            ivMaxFull.setVisibility(View.GONE);
        }
    }

    /**
     * Registers this window as the full-screen owner and clears the maximized owner. If the cache
     * flag is set, it only re-raises the window and announces it; otherwise it runs the base
     * transition once and locks scaling.
     */
    @Override
    public void maxInFull() {
        iRouter.setObjectByKey(EventKey.FullScreenPPTWindow, this);
        iRouter.setObjectByKey(EventKey.MaxScreenPPTWindow, null);
        if (isCacheStateFull) {
            dragScaleRelativeLayout.bringToFront();
            iRouter.getSubjectByKey(EventKey.SetFullScreenWindowOn).onNext(this);
        } else {
            super.maxInFull();
            setCanScale(false);
            isCacheStateFull = true;
            isCacheStateMax = false;
        }
        // Zoom and scroll are synced again after each state change, because the view's size has
        // changed.
        pptView.syncZoomAndScroll();
    }

    /**
     * Runs the local maximize and hides the shadow; non-admins lose the maximize button.
     */
    public void maxInSync(boolean isReceive) {
        setReceiveOrder(isReceive);
        maxInSync();
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.GONE);
        }
        if (!isAdmin()) {
            ivMaxSync.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the flag before the base maximize, so a later maxInSync call takes the bring-to-front
     * path.
     */
    public void maxInSyncCache(boolean isReceive) {
        isCacheStateMax = true;
        setReceiveOrder(isReceive);
        super.maxInSync();
        setCanScale(false);
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.GONE);
        }
        if (!isAdmin()) {
            ivMaxSync.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while another window owns full screen, so a maximized window never sits above
     * it.
     */
    @Override
    public void maxInSync() {
        if (checkNotTopPPTWindow(EventKey.FullScreenPPTWindow)) {
            return;
        }
        iRouter.setObjectByKey(EventKey.MaxScreenPPTWindow, this);
        if (isCacheStateMax) {
            dragScaleRelativeLayout.bringToFront();
            iRouter.getSubjectByKey(EventKey.SetMaximumWindowOn).onNext(this);
        } else {
            super.maxInSync();
            setCanScale(false);
            isCacheStateMax = true;
        }
        pptView.syncZoomAndScroll();
    }

    public void resetInFull(boolean isReceive) {
        setReceiveOrder(isReceive);
        resetInFull();
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.VISIBLE);
        }
        if (!isAdmin()) {
            ivMaxFull.setVisibility(View.GONE);
            ivMaxSync.setVisibility(View.GONE);
        }
    }

    /**
     * If the base field says this window is full but another window owns the slot, only the cache
     * flag is kept and the window stays as it is.
     */
    @Override
    public void resetInFull() {
        if (isMaxInFull && checkNotTopPPTWindow(EventKey.FullScreenPPTWindow)) {
            isCacheStateFull = true;
        } else {
            // Otherwise the cache is cleared, and the slot is released only if this window owns
            // it, so one window's reset cannot clear another's registration.
            isCacheStateFull = false;
            if (checkTopPPTWindow(EventKey.FullScreenPPTWindow)) {
                iRouter.setObjectByKey(EventKey.FullScreenPPTWindow, null);
            }
            super.resetInFull();
            setCanScale(true);
        }
        pptView.syncZoomAndScroll();
    }

    public void resetInSync(boolean isReceive) {
        setReceiveOrder(isReceive);
        resetInSync();
        if (boundView != null && boundView.getShadowView() != null) {
            boundView.getShadowView().setVisibility(View.VISIBLE);
        }
        if (!isAdmin()) {
            ivMaxSync.setVisibility(View.GONE);
            ivMaxFull.setVisibility(View.GONE);
        }
    }

    /**
     * Same logic as resetInFull, applied to the maximized slot and its cache flag.
     */
    @Override
    public void resetInSync() {
        if (isMaxInSync && checkNotTopPPTWindow(EventKey.MaxScreenPPTWindow)) {
            isCacheStateMax = true;
        } else {
            isCacheStateMax = false;
            if (checkTopPPTWindow(EventKey.MaxScreenPPTWindow)) {
                iRouter.setObjectByKey(EventKey.MaxScreenPPTWindow, null);
            }
            super.resetInSync();
            setCanScale(true);
        }
        pptView.syncZoomAndScroll();
    }

    /**
     * True only when some other window is registered under the key; an empty slot gives false.
     */
    private boolean checkNotTopPPTWindow(EventKey eventKey) {
        PPTWindow fullWindow = iRouter.getValueByKey(eventKey, PPTWindow.class);
        if (fullWindow != null && fullWindow != this) {
            return true;
        }
        return false;
    }

    /**
     * True only when this exact instance is registered under the key.
     */
    private boolean checkTopPPTWindow(EventKey eventKey) {
        PPTWindow window = iRouter.getValueByKey(eventKey, PPTWindow.class);
        if (window == this) {
            return true;
        }
        return false;
    }

    /**
     * Preview windows always get paging authority. The arrows need both authority and a visible
     * page number, so call this after updatePageInfo for the current shouldHidePageView to apply.
     */
    public void setPPTAuthView(boolean hasPPTAuth){
        if (docId.contains("_preview")) {
            hasPPTAuth = true;
        }
        if (hasPPTAuth && !shouldHidePageView) {
            ivPrevPage.setVisibility(View.VISIBLE);
            ivNextPage.setVisibility(View.VISIBLE);
        } else {
            ivPrevPage.setVisibility(View.GONE);
            ivNextPage.setVisibility(View.GONE);
        }
        // For non-admins in rooms whose partner config turns off H5 paging, H5 documents lose the
        // arrows even with authority. Animation authority still follows hasPPTAuth.
        if (!isAdmin() && !iRouter.getLiveRoom().getPartnerConfig().enableH5PPTPageDown) {
            if (pptView.isH5PPT(getRealDocId())) {
                ivPrevPage.setVisibility(View.GONE);
                ivNextPage.setVisibility(View.GONE);
            }
        }
        pptView.setAnimPPTAuth(hasPPTAuth);
    }

    public boolean isCacheStateFull() {
        return isCacheStateFull;
    }

    public boolean isCacheStateMax() {
        return isCacheStateMax;
    }

    /**
     * Needs both the base state and ownership of the full-screen slot, so a window made full by
     * maxInFullCache reports false.
     */
    @Override
    public boolean isMaxInFull() {
        return super.isMaxInFull() && checkTopPPTWindow(EventKey.FullScreenPPTWindow);
    }

    @Override
    public boolean isMaxInSync() {
        return super.isMaxInSync() && checkTopPPTWindow(EventKey.MaxScreenPPTWindow);
    }

    /**
     * Returns the raw id, "_preview" suffix included, which is what router events and doc-view
     * signals use.
     */
    @Override
    public String getId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    @Override
    public void onShapeCustomStrokeWidthChange(float customStrokeWidth) {
        pptView.setCustomShapeStrokeWidth(customStrokeWidth);
    }

    @Override
    public void onShapeDoodleStrokeWidthChange(float doodleStrokeWidth) {
        pptView.setShapeStrokeWidth(doodleStrokeWidth);
    }

    @Override
    public void onShapeColorChange(int shapeColor) {
        pptView.setPaintColor(shapeColor);
    }

    @Override
    public void onShapeTypeChange(LPConstants.ShapeType shapeType) {
        pptView.setShapeType(shapeType);
    }

    /**
     * The window can be dragged or scaled only in Normal mode, so in drawing modes touches go to
     * the document.
     */
    @Override
    public void onShapeEditModeChange(LPConstants.PPTEditMode pptEditMode) {
        dragScaleRelativeLayout.setCanScaleOrDrag(pptEditMode == LPConstants.PPTEditMode.Normal);
        // 编辑缩放模式下，不对获得的Up事件加以拦截
        dragScaleRelativeLayout.setForceNotConsume(pptEditMode == LPConstants.PPTEditMode.PPTTouchMode);
        pptView.setPPTEditMode(pptEditMode);
    }

    @Override
    public void onShapeTextSizeChange(int textSize) {
        pptView.setPaintTextSize(textSize);
    }

    /**
     * Forwards an edited text shape's old and new text to the view, which sends the change.
     */
    @Override
    public void onSendDrawTextConfirmed(String oldText, String newText) {
        pptView.sendDrawTextConfirmed(oldText, newText);
    }

    /**
     * Unregisters from ShapePaint so it stops calling this destroyed window, and disposes the
     * doc-list subscription before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (shapePaint != null) {
            shapePaint.unregisterShapePaintListener(this);
        }
        RxUtils.dispose(disposableOfDocAllRes);
        super.onDestroy();
    }

    public boolean isPreviewPPT() {
        return docId.contains("_preview");
    }

    /**
     * Assigned in onCreateFooterView; it is made visible only while the play mode is Practice.
     */
    private TextView mPlayMode;

}
