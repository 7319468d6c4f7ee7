// Stand-in for the SDK's PPTView: the document renderer is not rebuilt; a plain FrameLayout holding a WhiteboardView for the current page, keeping the doc state and sending/receiving shapes through the room's ShapeVM.
package com.baijiayun.livecore.ppt;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPDocExtraModel;
import com.baijiayun.livecore.models.LPDocumentModel;
import com.baijiayun.livecore.models.LPMotionEvent;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.LPWhiteboardViewInfo;
import com.baijiayun.livecore.models.animppt.LPAnimPPTPageChangeEndModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeDelModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeMultipleModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeSingleModel;
import com.baijiayun.livecore.ppt.util.LPShapeConverter;
import com.baijiayun.livecore.ppt.whiteboard.LaserShapeLayer;
import com.baijiayun.livecore.ppt.whiteboard.OnDoubleTapListener2;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;
import com.baijiayun.livecore.ppt.whiteboard.shape.DoodleShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.viewmodels.impl.ShapeVM;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class PPTView extends FrameLayout implements WhiteboardView.LPShapeSendListener {
    public interface PPTStatusListener {
        void onPPTViewAttached();

        void onPageChange(LPAnimPPTPageChangeEndModel model, String from);

        void onH5PageCountChange(String docId, int page);
    }

    public interface OnPPTErrorListener {
        void onAnimPPTLoadStart();

        /** errorCode -10086 = timed out. */
        void onAnimPPTLoadError(int errorCode, String message);

        void onAnimPPTLoadFinish();
    }

    private final WhiteboardView whiteboard;
    private final ShapeDispatcher dispatcher = new ShapeDispatcher();
    private LiveRoom liveRoom;
    private ShapeVM shapeVM;
    private Disposable docAllDisposable, pageDisposable;
    private PPTStatusListener statusListener;
    private OnPPTErrorListener errorListener;
    private String docId;
    private int page, pageCount = 1;
    private boolean previewDoc, pptAuth, animPPTEnable = true, flingEnable = true, remarksEnable, pageViewShown = true, attachedNotified;
    private LPConstants.H5PlayMode h5PlayMode;
    private LPDocExtraModel docExtra;

    public PPTView(Context context) {
        super(context);
        whiteboard = new WhiteboardView(context);
        addView(whiteboard, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        whiteboard.setShapeSendListener(this);
        dispatcher.addWhiteboard(whiteboard);
    }

    /** Lets go of the room when the lifecycle ends. */
    public void addLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) destroy();
        });
    }

    public void initPCParams(String docId) {
        this.docId = docId;
        whiteboard.setIdentity(docId, page, pageCount);
    }

    public void setPreviewDoc(boolean previewDoc) {
        this.previewDoc = previewDoc;
    }

    public boolean isPreviewDoc() {
        return previewDoc;
    }

    /** Joins the room: shapes of the doc's pages go through its ShapeVM; the page count comes from its doc list. */
    public void attachLiveRoom(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
        shapeVM = liveRoom.newShapeVM(dispatcher);
        whiteboard.setUserRole(liveRoom.getCurrentUser().getType());
        whiteboard.setEnableEraseTeacherPaint(liveRoom.getPartnerConfig().enableEraseTeacherPaint);
        if (docAllDisposable != null) docAllDisposable.dispose();
        docAllDisposable = liveRoom.getDocListVM().getObservableOfDocAll().subscribe(all -> {
            for (LPDocumentModel doc : all.docList) {
                if (doc.id != null && doc.id.equals(docId)) {
                    pageCount = Math.max(1, doc.pageCount);
                    if (statusListener != null && isH5PPT(docId)) statusListener.onH5PageCountChange(docId, pageCount);
                }
            }
        });
        if (pageDisposable != null) pageDisposable.dispose();
        // Pages turned by the others follow here; the room's current page is where it opens.
        pageDisposable = liveRoom.getDocListVM().getObservableOfPageChange()
                .filter(change -> change[0].equals(docId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(change -> showPage(Integer.parseInt(change[1]), "remote"));
        page = Math.min(liveRoom.getDocListVM().getDocPage(docId), pageCount - 1);
        whiteboard.setIdentity(docId, page, pageCount);
        requestPageShapes();
        if (isAttachedToWindow()) notifyAttached();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (liveRoom != null) notifyAttached();
    }

    private void notifyAttached() {
        if (attachedNotified || statusListener == null) return;
        attachedNotified = true;
        statusListener.onPPTViewAttached();
        statusListener.onPageChange(new LPAnimPPTPageChangeEndModel(page), "attach");
    }

    private void destroy() {
        if (docAllDisposable != null) docAllDisposable.dispose();
        if (pageDisposable != null) pageDisposable.dispose();
        dispatcher.onDestroy();
        liveRoom = null;
        shapeVM = null;
    }

    // ---- look & input ----

    public void setPPTBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void hidePageView() {
        pageViewShown = false;
    }

    public void setShowPaintOwnerEnable(boolean enable) {
        dispatcher.setShowPaintOwnerEnable(enable);
    }

    public void setFlingEnable(boolean enable) {
        flingEnable = enable;
    }

    public void changeTouchAble(boolean touchAble) {
        dispatcher.setTouchAble(touchAble);
    }

    public void setRemarksEnable(boolean enable) {
        remarksEnable = enable;
    }

    public void setCustomShapeStrokeWidth(float width) {
        dispatcher.setCustomShapeStrokeWidth(width);
    }

    public void setShapeStrokeWidth(float width) {
        dispatcher.setShapeStrokeWidth(width);
    }

    public void setPaintColor(int color) {
        dispatcher.setPaintColor(color);
    }

    public void setPaintTextSize(int size) {
        dispatcher.setPaintTextSize(size);
    }

    public void setShapeType(LPConstants.ShapeType type) {
        dispatcher.setCustomShapeType(type);
    }

    @Override
    public void setPPTEditMode(LPConstants.PPTEditMode mode) {
        dispatcher.setPPTEditMode(mode);
    }

    public void sendDrawTextConfirmed(String text, String oldText) {
        dispatcher.sendDrawTextConfirmed(text, oldText);
    }

    public void setOnViewTapListener(WhiteboardView.OnViewTapListener listener) {
        whiteboard.setOnViewTapListener(listener);
    }

    public void setOnDoubleTapListener(OnDoubleTapListener2 listener) {
        whiteboard.setOnDoubleTapListener(listener);
    }

    public void setOnShapeSelectedListener(WhiteboardView.OnShapeSelectedListener listener) {
        whiteboard.setOnShapeSelectedListener(listener);
    }

    public void setPPTStatusListener(PPTStatusListener listener) {
        statusListener = listener;
    }

    public void setPPTErrorListener(OnPPTErrorListener listener) {
        errorListener = listener;
    }

    // ---- paging ----

    public void gotoPrevPage() {
        if (page > 0) changePage(page - 1);
    }

    public void gotoNextPage() {
        if (page < pageCount - 1) changePage(page + 1);
    }

    private void changePage(int newPage) {
        showPage(newPage, "local");
        if (liveRoom != null) liveRoom.getDocListVM().requestPageChange(docId, page);
    }

    private void showPage(int newPage, String from) {
        if (newPage < 0 || newPage >= pageCount || newPage == page) return;
        page = newPage;
        whiteboard.setIdentity(docId, page, pageCount);
        dispatcher.clearShapes(docId, null, page);
        requestPageShapes();
        if (statusListener != null) statusListener.onPageChange(new LPAnimPPTPageChangeEndModel(page), from);
    }

    private void requestPageShapes() {
        if (shapeVM != null && docId != null) shapeVM.requestPageAllShape(docId, page, null, false);
    }

    /** Zero-based. */
    public int getCurrentPageIndex() {
        return page;
    }

    public int getTotalPageNumber() {
        return pageCount;
    }

    public boolean getPPTAuth() {
        return pptAuth;
    }

    public void setAnimPPTAuth(boolean auth) {
        pptAuth = auth;
    }

    public void setAnimPPTEnable(boolean enable) {
        animPPTEnable = enable;
    }

    /** Nothing is fetched here, so a reload ends at once. */
    public void reloadAnimPPT() {
        if (errorListener == null) return;
        errorListener.onAnimPPTLoadStart();
        errorListener.onAnimPPTLoadFinish();
    }

    public boolean isH5PPT(String docId) {
        return liveRoom != null && liveRoom.getDocListVM().isContainH5PPTDoc(docId);
    }

    public void setH5PlayMode(LPConstants.H5PlayMode mode) {
        h5PlayMode = mode;
    }

    // ---- sync (the page always fills the view: no zoom or scroll) ----

    public void syncZoomAndScroll() {
        whiteboard.invalidate();
    }

    public void syncZoomAndScroll(LPDocExtraModel extra) {
        if (extra != null && extra.docId != null && extra.docId.equals(docId)) docExtra = extra;
        syncZoomAndScroll();
    }

    public void getPPTPagePositionInfo(LaserShapeLayer.PositionInfo info) {
        info.offsetWidth = 0;
        info.offsetHeight = 0;
    }

    /** The hand-writing board's pen, in page px. */
    public void onZXYBMotionEvent(LPMotionEvent event) {
        if (event.getXyDataPacket() != null) whiteboard.showPointer(event.getXyDataPacket().tx, event.getXyDataPacket().ty);
    }

    // ---- shapes drawn here go to the room ----

    private LPShapeModel model(Shape shape, LPWhiteboardViewInfo info) {
        return LPShapeConverter.getModelFromShape(shape, info.viewWidth, info.viewHeight, info.offsetWidth, info.offsetHeight, shape instanceof DoodleShape ? 0 : 1);
    }

    private LPResRoomShapeSingleModel single(Shape shape, LPWhiteboardViewInfo info) {
        LPResRoomShapeSingleModel single = new LPResRoomShapeSingleModel();
        single.docId = docId;
        single.page = page;
        single.shape = model(shape, info);
        return single;
    }

    @Override
    public void sendShape(Shape shape, LPWhiteboardViewInfo info) {
        if (shapeVM != null) shapeVM.requestShapeAdd(single(shape, info), info.hasAppend, false);
    }

    @Override
    public boolean eraseShape(Shape shape, String identity, int page) {
        if (shapeVM != null) shapeVM.eraseShape(del(shape.id), false);
        return true;
    }

    private LPResRoomShapeDelModel del(String ids) {
        LPResRoomShapeDelModel del = new LPResRoomShapeDelModel();
        del.docId = docId;
        del.page = page;
        del.shapeId = ids;
        return del;
    }

    @Override
    public void shapeUpdate(List<Shape> shapes, LPWhiteboardViewInfo info) {
        if (shapeVM == null || shapes == null || shapes.isEmpty()) return;
        LPResRoomShapeMultipleModel multiple = new LPResRoomShapeMultipleModel();
        multiple.docId = docId;
        multiple.page = page;
        multiple.shapeList = new ArrayList<>();
        for (Shape shape : shapes) multiple.shapeList.add(model(shape, info));
        shapeVM.requestShapeUpdate(multiple, false);
    }

    @Override
    public void laserShapeUpdate(Shape shape, LPWhiteboardViewInfo info) {
        if (shapeVM != null) shapeVM.requestShapeLaserUpdate(single(shape, info), false);
    }

    @Override
    public void sendShapeAppend(Shape shape, LPWhiteboardViewInfo info, int index) {
        if (shapeVM == null) return;
        LPResRoomShapeSingleModel single = single(shape, info);
        single.shape.index = index;
        single.shape.isEnd = info.isEnd;
        shapeVM.requestShapeAppend(single, false);
    }

    @Override
    public void setCurrentLayer(String identity) {
    }

    @Override
    public void eraseShapes() {
        String ids = dispatcher.eraseShapes(docId, page);
        if (shapeVM != null && !ids.isEmpty()) shapeVM.eraseShape(del(ids), false);
    }

    @Override
    public void invalidateTextBoundary() {
        dispatcher.invalidateCurrentPage();
    }
}
