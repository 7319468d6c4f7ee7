/*
 * Relays the room toolbox's quiz start and end signals to the view on the main thread. In the
 * other direction it forwards the view's answers and raw requests to the toolbox, and reads the
 * current user and room token for the view. setRouter must run before subscribe and any request.
 * destroy() disposes the subscriptions and drops both router and view, and checkRouterNull lets
 * callers test whether a router is set.
 */
package com.baijiayun.groupclassui.window.toolbox.quiz;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Feeds the quiz window with the room's quiz signals and sends its answers back to the room.
 */
public class QuizPresenter implements QuizContract.Presenter {

    private QuizContract.View view;
    private IRouter router;
    private CompositeDisposable disposables;

    public QuizPresenter(QuizContract.View view) {
        this.view = view;
    }

    @Override
    public void setRouter(IRouter router) {
        this.router = router;
    }

    @Override
    public void subscribe() {
        // A new container is made on every subscribe, so subscribing again after unSubscribe
        // starts from an empty set.
        disposables = new CompositeDisposable();
        disposables.add(router.getLiveRoom().getToolBoxVM().getObservableOfQuizStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonModel -> view.onArrived(jsonModel)));
        disposables.add(router.getLiveRoom().getToolBoxVM().getObservableOfQuizEnd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonModel -> view.onEndArrived(jsonModel)));
    }

    @Override
    public void unSubscribe() {
        // Disposes whatever the last subscribe added.
        RxUtils.dispose(disposables);
    }

    @Override
    public void destroy() {
        unSubscribe();
        // After this, checkRouterNull returns true.
        router = null;
        view = null;
    }

    @Override
    public void submitAnswer(String answerJson) {
        router.getLiveRoom().getToolBoxVM().requestQuizSubmit(answerJson);
    }

    @Override
    public void sendCommonRequest(String json) {
        router.getLiveRoom().getToolBoxVM().sendQuizRequest(json);
    }

    @Override
    public void getCurrentUser() {
        // The result goes back through the view's callback rather than a return value.
        view.onGetCurrentUser(router.getLiveRoom().getCurrentUser());
    }

    @Override
    public String getRoomToken() {
        return router.getLiveRoom().getRoomToken();
    }

    @Override
    public void dismissDlg(boolean isShow) {
        // The flag is passed on unchanged as the CloseQuizDialog value.
        router.getSubjectByKey(EventKey.CloseQuizDialog).onNext(isShow);
    }

    @Override
    public boolean checkRouterNull() {
        return router == null;
    }
}
