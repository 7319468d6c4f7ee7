/*
 * Shows the study-room question history as one card per question, with its reply beneath it. The
 * constructor rounds the window, puts an empty-state layout into ll_container and calls
 * initQuestionRecordViews. That method subscribes on the main thread to the question-and-answer
 * list and to tutor answers. Each non-empty list goes to addQuestionRecordViews, which replaces
 * the container contents. A tutor answer of type 1 resubscribes both streams, and onDestroy
 * disposes them.
 */
package com.baijiayun.groupclassui.window.study;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.multiupload.MultiUploadWindow;
import com.baijiayun.livecore.models.LPStudyRoomQuestionModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorAnswerModel;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Description:答疑记录
 */

public class QuestionRecordWindow extends InteractiveBaseWindow {

    /**
     * Subscriptions to the question-and-answer list and to tutor answers. Each is disposed before
     * it is replaced and again in onDestroy.
     */
    private Disposable disposableOfQuestionList;
    private Disposable disposableOfTutorAnswer;

    public QuestionRecordWindow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        BaseUIUtils.setRoundCorner(view, context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius));

        // Closing only posts Question_Record_Close on the DisplayStudyQuestion subject; this
        // handler does not hide the view itself.
        $.id(R.id.iv_close).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Question_Record_Close);
        });

        //添加一个空白布局，提示用户当前没有答疑记录
        View view = View.inflate(context, R.layout.bjysc_layout_question_record_empty, null);
        // The placeholder stays until a non-empty list arrives. Empty lists are filtered out, and
        // only addQuestionRecordViews clears the container.
        LinearLayout llContainer = (LinearLayout) $.id(R.id.ll_container).view();
        llContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initQuestionRecordViews();
    }


    private void initQuestionRecordViews() {
        LinearLayout llContainer = (LinearLayout) $.id(R.id.ll_container).view();

        // Disposing first keeps one live subscription per stream, because this method is called
        // again from its own tutor-answer callback.
        RxUtils.dispose(disposableOfQuestionList);
        disposableOfQuestionList = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfQuestionAndAnswerList()
                .observeOn(AndroidSchedulers.mainThread())
                //不包括 question list 为空 的情况
                .filter(lpStudyRoomQuestionModels -> !lpStudyRoomQuestionModels.isEmpty())
                .subscribe(lpStudyRoomQuestionModels -> {

                    addQuestionRecordViews(llContainer, lpStudyRoomQuestionModels);
                }, Throwable::printStackTrace);

        //老师回答
        RxUtils.dispose(disposableOfTutorAnswer);
        // An answer with answerType 1 re-runs this whole method, which drops both subscriptions
        // and subscribes to the list stream again. Other answer types are ignored.
        disposableOfTutorAnswer = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfTutorAnswer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorAnswerModel -> {
                    if (lpStudyRoomTutorAnswerModel.answerType == 1) {
                        initQuestionRecordViews();
                    }
                });
    }

    /**
     * Rebuilds the container from scratch for every list. It removes all children, including the
     * empty placeholder, then appends one rounded vertical card per record in list order, with the
     * question view above the answer view.
     */
    private void addQuestionRecordViews(LinearLayout llContainer, List<LPStudyRoomQuestionModel> lpStudyRoomQuestionModels) {
        llContainer.removeAllViews();

        //根据问答记录数量循环创建 view
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // One params object, with 10 dp side margins and 8 dp top and bottom margins, is shared by
        // every card.
        layoutParams.leftMargin = UtilsKt.getDp(10);
        layoutParams.rightMargin = UtilsKt.getDp(10);
        layoutParams.topMargin = UtilsKt.getDp(8);
        layoutParams.bottomMargin = UtilsKt.getDp(8);

        //开始逐条创建问答记录 view
        for (int i = 0; i < lpStudyRoomQuestionModels.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            LPStudyRoomQuestionModel item = lpStudyRoomQuestionModels.get(i);
            //问题模块（带上时间）
            MultiUploadWindow questionWindow = new MultiUploadWindow(context);
            // Both views are marked as uploaded and get the record's remote image paths. The
            // question title embeds the creation time and the answer title embeds the assistant
            // name.
            questionWindow.setUploaded(true);
            questionWindow.setTitle(context.getString(R.string.bjysc_study_room_question_time, item.getCreateTime()));
            questionWindow.setContent(item.getQuestionContent());
            questionWindow.setRemoteImgPaths(item.getQuestionPic());
            questionWindow.showTitle(true);
            //回复模块（带上助教名字）
            MultiUploadWindow answerWindow = new MultiUploadWindow(context);
            answerWindow.setUploaded(true);
            answerWindow.setTitle(context.getString(R.string.bjysc_study_room_question_answer, item.getAnswerAssistantName()));
            answerWindow.setContent(item.getAnswerContent());
            answerWindow.setRemoteImgPaths(item.getAnswerPic());
            answerWindow.showTitle(true);
            // Only the record at index 0 gets the icon on its answer title.
            if (i == 0) {
                //第一条的话，显示 icon
                answerWindow.showTitleIcon(true);
            }

            linearLayout.addView(questionWindow.getView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(answerWindow.getView(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            BaseUIUtils.setRoundCorner(linearLayout, context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius));

            llContainer.addView(linearLayout, layoutParams);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing after the base cleanup stops callbacks from rebuilding the views of a
        // destroyed window.
        RxUtils.dispose(disposableOfQuestionList);
        RxUtils.dispose(disposableOfTutorAnswer);
    }

    @Override
    protected View onCreateView(Context context) {
        return View.inflate(context, R.layout.bjysc_window_question_record, null);
    }
}
