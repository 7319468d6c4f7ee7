/*
 * Shows the room's blackboard as one tall whiteboard page and keeps it in step with the room.
 * Local drawing goes from the WhiteboardView through the ShapeDispatcher to the send-listener
 * methods here, which turn each shape into a request on the ShapeVM; pen settings flow the other
 * way from the registered ShapePaint into the dispatcher. The scroll position travels as a
 * fraction through doc updates of document "0". Video placement is kept as a set of positions in
 * the router under AllPlayerViewList: admin actions edit a copy, store it back and send it, and
 * the room's replies add, move or remove the VideoContainerWindows in an overlay layer.
 * onCreateView must run before setShapePaint and initListener, and initListener must run before
 * any drawing, since it creates the ShapeVM.
 */
package com.baijiayun.groupclassui.window.blackboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.model.PlayerViewActionModel;
import com.baijiayun.groupclassui.util.FECompatUtil;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.video.VideoContainerWindow;
import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.DocUpdateModel;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.LPWhiteboardViewInfo;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeDelModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeMultipleModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeSingleModel;
import com.baijiayun.livecore.ppt.util.LPShapeConverter;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;
import com.baijiayun.livecore.ppt.whiteboard.shape.DoodleShape;
import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;
import com.baijiayun.livecore.viewmodels.impl.ShapeVM;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The blackboard (document "0"): a whiteboard as tall as the room's blackboard pages inside a
 * BlackboardScrollView, drawn with the shared ShapePaint, and above it the video windows that were
 * put on the blackboard (placed by the room's player-view updates).
 */
public class BlackImageWindow extends InteractiveBaseWindow implements ShapePaint.IShapePaintListener, WhiteboardView.LPShapeSendListener {
    /**
     * Every shape, erase and doc-update request from this window uses this document id with page
     * 0.
     */
    public static final String BLACKBOARD_DOC_ID = "0";

    private BlackboardScrollView scrollView;
    private WhiteboardView whiteboardView;
    private FrameLayout videoLayer;
    /**
     * This dispatcher holds this window's only whiteboard; both locally drawn shapes and those
     * loaded from the room pass through it.
     */
    private final ShapeDispatcher shapeDispatcher = new ShapeDispatcher();
    private ShapeVM shapeVM;
    private ShapePaint shapePaint;
    /**
     * The last scroll fraction received from the room or sent to it. scrollTo sends nothing when
     * asked for this same fraction, so a position received from the room is not echoed back.
     */
    private float syncedPercent;
    /** Windows on the blackboard by player-view id (the user id of a camera). */
    private final Map<String, VideoContainerWindow> videoWindows = new LinkedHashMap<>();

    public BlackImageWindow(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context) {
        FrameLayout root = new FrameLayout(context);
        scrollView = new BlackboardScrollView(context);
        scrollView.setScrollEnable(false);
        scrollView.setVerticalScrollBarEnabled(false);
        whiteboardView = new WhiteboardView(context);
        // A ScrollView measures its child without a height limit: the frame gives the whiteboard its pages' height.
        FrameLayout pages = new FrameLayout(context);
        pages.addView(whiteboardView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport stretches the pages frame to at least the viewport height, which makes a
        // MATCH_PARENT whiteboard fill the visible area.
        scrollView.setFillViewport(true);
        scrollView.addView(pages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayer = new FrameLayout(context);
        // Added after the scroll view, so videos draw above the whiteboard and stay put while the
        // pages scroll.
        root.addView(videoLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Joins the room: shapes through the room's ShapeVM, scroll and video placement from the other
     * members, and the blackboard-video keys of the router.
     */
    public void initListener() {
        whiteboardView.setIdentity(BLACKBOARD_DOC_ID, 0, 1);
        whiteboardView.setShapeSendListener(this);
        whiteboardView.setUserRole(iRouter.getLiveRoom().getCurrentUser().getType());
        whiteboardView.setEnableEraseTeacherPaint(iRouter.getLiveRoom().getPartnerConfig().enableEraseTeacherPaint);
        shapeDispatcher.addWhiteboard(whiteboardView);
        // shapeVM is first assigned here; the send and erase callbacks below would hit a null
        // ShapeVM if drawing happened before this call.
        shapeVM = iRouter.getLiveRoom().newShapeVM(shapeDispatcher);
        // Loads the shapes already on page 0 of the blackboard.
        shapeVM.requestPageAllShape(BLACKBOARD_DOC_ID, 0, null, false);
        // Only updates for document "0" that carry extra data are used, because the scroll
        // fraction lives in docUpdateExtraModel.
        compositeDisposable.add(iRouter.getLiveRoom().getDocListVM().getObservableOfDocUpdate()
                .filter(model -> BLACKBOARD_DOC_ID.equals(model.docId) && model.docUpdateExtraModel != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // Stored before scrolling, so that a later scrollTo with this value does not
                    // send it back. With a fraction of 0.25 and a scrollable height of 2000 px,
                    // the view scrolls to 500 px.
                    syncedPercent = model.docUpdateExtraModel.scrollPercent;
                    scrollView.scrollTo(0, (int) (syncedPercent * scrollView.getScrollViewHeight()));
                }));
        // Only admins act on erase-all. The page is cleared locally through the dispatcher at
        // once, and the room is then asked to erase it too.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.GraphEraseAll).ofType(Boolean.class)
                .filter(erase -> erase && isAdmin())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(erase -> {
                    LPResRoomShapeDelModel model = new LPResRoomShapeDelModel();
                    model.docId = BLACKBOARD_DOC_ID;
                    model.page = 0;
                    shapeDispatcher.eraseShapes(BLACKBOARD_DOC_ID, 0);
                    shapeVM.eraseAllShape(model, false);
                }));
        subscribeVideos();
    }

    public BlackboardScrollView getScrollView() {
        return scrollView;
    }

    public void setShapePaint(ShapePaint shapePaint) {
        if (this.shapePaint != null) {
            this.shapePaint.unregisterShapePaintListener(this);
        }
        this.shapePaint = shapePaint;
        shapePaint.registerShapePaintListener(this);
        shapeDispatcher.setCustomShapeStrokeWidth(shapePaint.getCustomStrokeWidth());
        shapeDispatcher.setShapeStrokeWidth(shapePaint.getDoodleStrokeWidth());
        shapeDispatcher.setPaintColor(shapePaint.getShapeColor());
        shapeDispatcher.setPaintTextSize(shapePaint.getTextSize());
        shapeDispatcher.setCustomShapeType(shapePaint.getShapeType());
        shapeDispatcher.setPPTEditMode(shapePaint.getPPtEditMode());
    }

    public void initWhiteBoardHeight(int height) {
        ViewGroup.LayoutParams params = whiteboardView.getLayoutParams();
        // A height of zero or less falls back to MATCH_PARENT, which with fillViewport gives the
        // viewport height.
        params.height = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
        whiteboardView.setLayoutParams(params);
    }

    /**
     * Scrolls to the fraction of the scrollable height; a user who may draw hands a new position on
     * to the other members.
     */
    public void scrollTo(float percent) {
        // Every caller scrolls locally. Only a changed fraction from a user with drawing rights is
        // sent to the room.
        scrollView.scrollTo(0, (int) (percent * scrollView.getScrollViewHeight()));
        if (percent != syncedPercent && InteractiveUtils.hasDrawingAuth(iRouter.getLiveRoom(), iRouter.getLiveRoom().getCurrentUser())) {
            syncedPercent = percent;
            DocUpdateModel model = new DocUpdateModel();
            model.docId = BLACKBOARD_DOC_ID;
            model.docUpdateExtraModel.scrollPercent = percent;
            iRouter.getLiveRoom().getDocListVM().requestDocUpdate(model);
        }
    }

    // ---- videos on the blackboard ----

    private void subscribeVideos() {
        // The room's add actions come through the router and are applied on the main thread in
        // addVideo.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.PlayerViewAdd).ofType(PlayerViewActionModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::addVideo));
        compositeDisposable.add(iRouter.getLiveRoom().getMediaVM().getObservableOfPlayerViewUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The router copy mirrors the room's latest list, and an empty set is stored
                    // in place of null. Windows missing from the list are then removed.
                    iRouter.setObjectByKey(EventKey.AllPlayerViewList, model.all == null ? new HashSet<>() : model.all);
                    removeVideosNotIn(model.all);
                }));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.VideoWindowToBlackboard).ofType(VideoWindow.class)
                .filter(videoWindow -> isAdmin())
                .subscribe(videoWindow -> sendVideo(videoWindow, false)));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.VideoWindowToBlackboardAndMax).ofType(VideoWindow.class)
                .subscribe(videoWindow -> sendVideo(videoWindow, true)));
        // Moving and sticking both resend the whole list with this one position replaced, and only
        // for windows already on the blackboard.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.MoveVideoWindow).ofType(LPPlayerViewUpdateModel.PlayerPosition.class)
                .filter(position -> isAdmin() && videoWindows.containsKey(position.id))
                .subscribe(this::sendPosition));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.StickVideoWindow).ofType(LPPlayerViewUpdateModel.PlayerPosition.class)
                .filter(position -> isAdmin() && videoWindows.containsKey(position.id))
                .subscribe(this::sendPosition));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.CloseVideoWindow).ofType(String.class)
                .filter(mediaId -> isAdmin())
                .subscribe(mediaId -> {
                    // This is a copy, so the router's set is unchanged unless a removal is
                    // actually sent.
                    Set<LPPlayerViewUpdateModel.PlayerPosition> all = allPositions();
                    LPPlayerViewUpdateModel.PlayerPosition position = new LPPlayerViewUpdateModel.PlayerPosition();
                    // The media id is converted the same way as idOf, so it matches the keys used
                    // for blackboard windows. If nothing in the set matches, no request is sent.
                    position.id = FECompatUtil.getIOSMediaIdFromMediaId(mediaId);
                    if (all.remove(position)) {
                        requestUpdate(LPConstants.LPPlayerAction.REMOVE, position.id, all);
                    }
                }));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.RemoveAllBlackboardVideoWindow).ofType(Boolean.class)
                .filter(b -> isAdmin() && !videoWindows.isEmpty())
                .subscribe(b -> requestUpdate(LPConstants.LPPlayerAction.REMOVE, null, new HashSet<>())));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.PlayerViewHide).ofType(VideoWindow.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(videoWindow -> {
                    // Visibility is copied only when this blackboard window wraps that same
                    // VideoWindow instance.
                    VideoContainerWindow window = videoWindows.get(idOf(videoWindow));
                    if (window != null && window.getVideoWindow() == videoWindow) {
                        window.getView().setVisibility(videoWindow.getView().getVisibility());
                    }
                }));
    }

    private static String idOf(VideoWindow videoWindow) {
        return FECompatUtil.getIOSMediaIdFromMediaId(videoWindow.getMediaId());
    }

    private Set<LPPlayerViewUpdateModel.PlayerPosition> allPositions() {
        Set<LPPlayerViewUpdateModel.PlayerPosition> all = iRouter.getSetByKey(EventKey.AllPlayerViewList, LPPlayerViewUpdateModel.PlayerPosition.class);
        // Always returns a new set, never null, so callers may edit it freely.
        return all == null ? new HashSet<>() : new HashSet<>(all);
    }

    private void requestUpdate(LPConstants.LPPlayerAction action, String id, Set<LPPlayerViewUpdateModel.PlayerPosition> all) {
        LPPlayerViewUpdateModel model = new LPPlayerViewUpdateModel();
        model.action = action;
        model.id = model.mediaId = id;
        model.all = all;
        // Stored locally before the request, so that several quick edits build on each other
        // before the room answers.
        iRouter.setObjectByKey(EventKey.AllPlayerViewList, all);
        iRouter.getLiveRoom().getMediaVM().requestPlayerViewUpdate(model);
    }

    /** A seat video goes to the middle of the blackboard (max: the whole of it). */
    private void sendVideo(VideoWindow videoWindow, boolean max) {
        LPPlayerViewUpdateModel.PlayerPosition position = new LPPlayerViewUpdateModel.PlayerPosition();
        position.id = position.mediaId = idOf(videoWindow);
        // A normal send uses x = y = 0.3 and a size of 0.4, which puts the centre at 0.3 + 0.2 =
        // 0.5 on both axes. Max uses 0, 0 and 1, which covers the whole board.
        position.x = String.valueOf(max ? 0f : 0.3f);
        position.y = String.valueOf(max ? 0f : 0.3f);
        position.width = position.height = String.valueOf(max ? 1f : 0.4f);
        position.max = max ? 1 : 0;
        sendPosition(position);
    }

    private void sendPosition(LPPlayerViewUpdateModel.PlayerPosition position) {
        Set<LPPlayerViewUpdateModel.PlayerPosition> all = allPositions();
        // A HashSet's add keeps an equal element that is already present, so the old entry is
        // removed first to store the new coordinates.
        all.remove(position);
        all.add(position);
        requestUpdate(LPConstants.LPPlayerAction.ADD, position.id, all);
    }

    /** A video the room placed on the blackboard: shown (or moved) there and raised above the others. */
    private void addVideo(PlayerViewActionModel actionModel) {
        LPPlayerViewUpdateModel model = actionModel.getLpPlayerViewUpdateModel();
        // Nothing is placed without a model, its list and a VideoWindow to show.
        if (model == null || model.all == null || actionModel.getVideoContainerWindow() == null) {
            return;
        }
        LPPlayerViewUpdateModel.PlayerPosition position = null;
        // If several entries share the id, the last one found wins.
        for (LPPlayerViewUpdateModel.PlayerPosition p : model.all) {
            if (p.id != null && p.id.equals(model.id)) {
                position = p;
            }
        }
        if (position == null) {
            return;
        }
        VideoContainerWindow window = videoWindows.get(model.id);
        // A new container is made when there is none for this id or when the old one wraps a
        // different VideoWindow; the old container's view is taken off the layer first.
        if (window == null || window.getVideoWindow() != actionModel.getVideoContainerWindow()) {
            if (window != null) {
                videoLayer.removeView(window.getView());
            }
            window = new VideoContainerWindow(context, actionModel.getVideoContainerWindow());
            videoWindows.put(model.id, window);
            videoLayer.addView(window.getView());
        }
        // The fractions are scaled by the layer size. In a 1000x600 layer, the position
        // 0.3/0.3/0.4/0.4 gives 400x240 px at (300, 180). A layer that has not been laid out yet
        // has size 0 and gives 0 px.
        int width = videoLayer.getWidth(), height = videoLayer.getHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (parse(position.width) * width), (int) (parse(position.height) * height));
        params.leftMargin = (int) (parse(position.x) * width);
        params.topMargin = (int) (parse(position.y) * height);
        window.getView().setLayoutParams(params);
        window.getView().bringToFront();
        // Signals true whenever a video is placed; removeVideosNotIn signals false once the layer
        // is empty.
        iRouter.getSubjectByKey(EventKey.ResumeButton).onNext(true);
    }

    private static float parse(String value) {
        try {
            // A missing or unparsable number counts as 0.
            return value == null ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Windows the room no longer lists go back to their seats. */
    private void removeVideosNotIn(Set<LPPlayerViewUpdateModel.PlayerPosition> all) {
        List<String> ids = new ArrayList<>();
        // A null list leaves ids empty, so every blackboard window is removed.
        if (all != null) {
            for (LPPlayerViewUpdateModel.PlayerPosition p : all) ids.add(p.id);
        }
        // Iterates over a copy of the keys, because entries are removed from the map inside the
        // loop.
        for (String id : new ArrayList<>(videoWindows.keySet())) {
            if (ids.contains(id)) continue;
            VideoContainerWindow window = videoWindows.remove(id);
            videoLayer.removeView(window.getView());
            // The VideoWindow belongs to the seat again, so the blackboard window is not destroyed.
            iRouter.getSubjectByKey(EventKey.PlayerViewRemove).onNext(window.getVideoWindow());
        }
        if (videoWindows.isEmpty()) {
            iRouter.getSubjectByKey(EventKey.ResumeButton).onNext(false);
        }
    }

    // ---- pen state from the ShapePaint ----

    @Override
    public void onShapeCustomStrokeWidthChange(float strokeWidth) {
        shapeDispatcher.setCustomShapeStrokeWidth(strokeWidth);
    }

    @Override
    public void onShapeDoodleStrokeWidthChange(float strokeWidth) {
        shapeDispatcher.setShapeStrokeWidth(strokeWidth);
    }

    @Override
    public void onShapeColorChange(int color) {
        shapeDispatcher.setPaintColor(color);
    }

    @Override
    public void onShapeTypeChange(LPConstants.ShapeType type) {
        shapeDispatcher.setCustomShapeType(type);
    }

    @Override
    public void onShapeEditModeChange(LPConstants.PPTEditMode pptEditMode) {
        shapeDispatcher.setPPTEditMode(pptEditMode);
    }

    @Override
    public void onShapeTextSizeChange(int textSize) {
        shapeDispatcher.setPaintTextSize(textSize);
    }

    @Override
    public void onSendDrawTextConfirmed(String textViewContent, String themeColor) {
        shapeDispatcher.sendDrawTextConfirmed(textViewContent, themeColor);
    }

    // ---- shapes drawn here go to the room ----

    private LPShapeModel model(Shape shape, LPWhiteboardViewInfo info) {
        // The shape is converted with the view size and offsets taken from info, and the last
        // argument depends on whether the shape is a DoodleShape.
        return LPShapeConverter.getModelFromShape(shape, info.viewWidth, info.viewHeight, info.offsetWidth, info.offsetHeight, shape instanceof DoodleShape ? 0 : 1);
    }

    private LPResRoomShapeSingleModel single(Shape shape, LPWhiteboardViewInfo info) {
        LPResRoomShapeSingleModel single = new LPResRoomShapeSingleModel();
        single.docId = BLACKBOARD_DOC_ID;
        single.shape = model(shape, info);
        return single;
    }

    private LPResRoomShapeDelModel del(String ids) {
        LPResRoomShapeDelModel del = new LPResRoomShapeDelModel();
        del.docId = BLACKBOARD_DOC_ID;
        del.shapeId = ids;
        return del;
    }

    @Override
    public void sendShape(Shape shape, LPWhiteboardViewInfo info) {
        // hasAppend from info is passed through, and the shape goes to the room as a single-shape
        // request on document "0".
        shapeVM.requestShapeAdd(single(shape, info), info.hasAppend, false);
    }

    @Override
    public boolean eraseShape(Shape shape, String identity, int page) {
        shapeVM.eraseShape(del(shape.id), false);
        // Returns true once the erase request has been made.
        return true;
    }

    @Override
    public void shapeUpdate(List<Shape> shapes, LPWhiteboardViewInfo info) {
        LPResRoomShapeMultipleModel multiple = new LPResRoomShapeMultipleModel();
        multiple.docId = BLACKBOARD_DOC_ID;
        multiple.shapeList = new ArrayList<>();
        for (Shape shape : shapes) multiple.shapeList.add(model(shape, info));
        shapeVM.requestShapeUpdate(multiple, false);
    }

    @Override
    public void laserShapeUpdate(Shape shape, LPWhiteboardViewInfo info) {
        shapeVM.requestShapeLaserUpdate(single(shape, info), false);
    }

    @Override
    public void sendShapeAppend(Shape shape, LPWhiteboardViewInfo info, int index) {
        LPResRoomShapeSingleModel single = single(shape, info);
        // The chunk index and end flag from info go with the appended part of the shape.
        single.shape.index = index;
        single.shape.isEnd = info.isEnd;
        shapeVM.requestShapeAppend(single, false);
    }

    @Override
    public void setCurrentLayer(String identity) {
    }

    @Override
    public void eraseShapes() {
        // The dispatcher erases on page 0 and returns the ids as one string; when it is empty, no
        // request is sent.
        String ids = shapeDispatcher.eraseShapes(BLACKBOARD_DOC_ID, 0);
        if (!ids.isEmpty()) shapeVM.eraseShape(del(ids), false);
    }

    @Override
    public void setPPTEditMode(LPConstants.PPTEditMode mode) {
    }

    @Override
    public void invalidateTextBoundary() {
        shapeDispatcher.invalidateCurrentPage();
    }

    @Override
    public void onDestroy() {
        // Stops receiving pen changes and detaches the whiteboard before the dispatcher and base
        // window are torn down.
        if (shapePaint != null) {
            shapePaint.unregisterShapePaintListener(this);
        }
        shapeDispatcher.removeWhiteboard(whiteboardView);
        shapeDispatcher.onDestroy();
        super.onDestroy();
    }
}
