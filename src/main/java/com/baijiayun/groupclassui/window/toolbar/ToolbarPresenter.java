/*
 * Relays toolbar actions from the view to the rest of the UI by pushing values into router
 * subjects looked up by event key. setRouter must run before any action method, because it stores
 * the router and creates the image queue; destroy clears the router, so actions belong between
 * those calls.
 */
package com.baijiayun.groupclassui.window.toolbar;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.liveuibase.widgets.courseware.models.UploadingImageModel;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ToolbarPresenter implements ToolbarContract.ToolbarPresenter {

    private ToolbarContract.ToolbarView view;
    private IRouter iRouter;
    /**
     * Holds images waiting to upload, in the order they were sent.
     */
    private LinkedBlockingQueue<UploadingImageModel> uploadingImageQueue;

    ToolbarPresenter(ToolbarContract.ToolbarView view) {
        this.view = view;
    }

    @Override
    public void setRouter(IRouter iRouter) {
        this.iRouter = iRouter;
        // A fresh queue is made on each setRouter call, so images queued before it are dropped.
        uploadingImageQueue = new LinkedBlockingQueue<>();
        subscribe();
    }

    @Override
    public void subscribe() {

    }

    public void unSubscribe() {

    }

    @Override
    public void destroy() {
        iRouter = null;
    }

    @Override
    public void selectMode(boolean selectMode) {
        iRouter.getSubjectByKey(EventKey.SelectModeEnable).onNext(selectMode);
    }

    @Override
    public void lineDrawMode(List<Object> value) {
        iRouter.getSubjectByKey(EventKey.DrawLineModeEnable).onNext(value);
    }

    @Override
    public void graphDrawMode() {

    }

    @Override
    public void laserDrawMode() {

    }

    @Override
    public void wordEditMode() {

    }

    @Override
    public void sendImageShape(String imageUrl) {

        // Only the URL is known here, so the other two constructor arguments are null.
        UploadingImageModel uploadingImageModel = new UploadingImageModel(imageUrl, null, null);
        uploadingImageQueue.offer(uploadingImageModel);

        continueUploadQueue();
    }

    private void continueUploadQueue() {

    }

    @Override
    public void eraseShape() {

    }

    @Override
    public void documentManage() {

    }

    @Override
    public void teachingAid() {

    }

    @Override
    public void groupManage() {
        // Always emits true; this method never sends false.
        iRouter.getSubjectByKey(EventKey.GroupManageLayout).onNext(true);
    }
}
