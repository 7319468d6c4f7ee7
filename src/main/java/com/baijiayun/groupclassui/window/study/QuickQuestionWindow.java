/*
 * Lets the user write one question with images, publish it, recall it while it waits, and see when
 * a tutor has replied. Progress is kept in questionState, which goes from Edit through Publishing
 * to Published and then Replyed, or back to Edit after a recall. changeState redraws the buttons
 * and tips from it. refreshQuestionState subscribes to the unanswered-question stream and sets the
 * state from each emission. Its first emission also runs initView, which binds the buttons and the
 * tutor-answer subscription. None of the buttons hide the view directly: close, cancel,
 * publish-and-close and the record link post DisplayStudyQuestion events through iRouter.
 */
package com.baijiayun.groupclassui.window.study;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.groupclassui.window.multiupload.IMultiUploadListener;
import com.baijiayun.groupclassui.window.multiupload.MultiUploadWindow;
import com.baijiayun.livecore.models.LPStudyRoomQuestionModel;
import com.baijiayun.livecore.models.LPStudyRoomTutorAnswerModel;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Description：提交问题
 */

public class QuickQuestionWindow extends InteractiveBaseWindow {

    /**
     * Current step of the question flow. Publishing is set only while a submission is in flight,
     * and changeState has no case for it, so the views keep their previous look.
     */
    private QuickQuestionState questionState;

    /**
     * One composer view is reused for editing, for showing a published question and for resetting
     * after a recall.
     */
    private final IMultiUploadListener multiUploadWindow;

    private Disposable disposableOfSubmitQuestion;
    private Disposable disposableOfQuestion;
    private Disposable disposableOfTutorAnswer;
    private Disposable disposableOfRecallQuestion;

    /**
     * Guards initView, so the click handlers and the tutor-answer subscription are bound once, on
     * the first emission of the unanswered-question stream, not on every refresh.
     */
    private boolean hasInit = false;

    private ObjectAnimator objectAnimator;

    /**
     * Starts true and changes only through setShowing. It decides whether a tutor answer is
     * applied locally or by re-reading the state.
     */
    private boolean isShowing = true;

    public QuickQuestionWindow(Context context) {
        super(context);

        questionState = QuickQuestionState.Edit;

        multiUploadWindow = new MultiUploadWindow(context);
        BaseUIUtils.setRoundCorner(view, context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius));

        LinearLayout llContainer = (LinearLayout) $.id(R.id.ll_container).view();
        llContainer.addView(multiUploadWindow.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        refreshQuestionState();
    }

    public QuickQuestionState getQuestionState() {
        return questionState;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    /**
     * Each call subscribes again and stores the new Disposable in disposableOfQuestion. It is
     * called from the constructor, after each submission, and on a tutor answer while the window
     * is not showing.
     */
    public void refreshQuestionState() {
        disposableOfQuestion = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfQuestionNotAnswer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomQuestionModel -> {
                    //已发布的问题，不包括已经被回复的问题
                    //如果没有已发布的问题，则开放发题交互
                    //如果有已经发布的问题，则显示该问题。并禁止再次发题
                    $.id(R.id.layout_loading).gone();
                    // An id of "-1" is treated as no pending question, so the window returns to
                    // Edit with empty text. Any other id means a question is awaiting a reply, and
                    // it is shown in the Published state.
                    if (!"-1".equals(lpStudyRoomQuestionModel.getId())) {
                        questionState = QuickQuestionState.Published;
                        changeState();

                        multiUploadWindow.setUploaded(true, true);
                        multiUploadWindow.setContent(lpStudyRoomQuestionModel.getQuestionContent());
                        multiUploadWindow.setRemoteImgPaths(lpStudyRoomQuestionModel.getQuestionPic());
                    } else {
                        questionState = QuickQuestionState.Edit;
                        changeState();

                        multiUploadWindow.setUploaded(false);
                        multiUploadWindow.setContent("");
                        multiUploadWindow.setRemoteImgPaths(lpStudyRoomQuestionModel.getQuestionPic());
                        multiUploadWindow.refresh();
                    }

                    // Runs initView once, after the first emission has already set the state and
                    // the composer.
                    if (!hasInit) {
                        hasInit = true;

                        initView();
                    }
                });
    }

    /**
     * Maps the state to view visibility and labels. For example, Published hides cancel and
     * relabels publish as revoke. Replyed hides publish, shows a disabled revoke label on the
     * cancel button, and shows the link to the record window.
     */
    private void changeState() {
        switch (questionState) {
            case Edit:
                $.id(R.id.tv_img_desc).visible();

                $.id(R.id.tv_cancel).visible().text(getString(R.string.bjysc_cancel)).enable(true);
                $.id(R.id.tv_publish).visible().text(getString(R.string.base_answer_publish));

                $.id(R.id.tv_question_replay_tip).gone();
                $.id(R.id.tv_question_record).gone();
                $.id(R.id.tv_question_wait_reply).gone();
                break;
            case Published:
                $.id(R.id.tv_img_desc).gone();
                $.id(R.id.tv_cancel).gone();
                $.id(R.id.tv_publish).visible().text(getString(R.string.bjysc_revoke));

                $.id(R.id.tv_question_replay_tip).gone();
                $.id(R.id.tv_question_wait_reply).text(getString(R.string.bjysc_study_room_question_published_please_wait)).visible();
                $.id(R.id.tv_question_record).gone();
                break;
            case Replyed:
                $.id(R.id.tv_img_desc).gone();
                $.id(R.id.tv_cancel).visible().text(getString(R.string.bjysc_revoke)).enable(false);
                $.id(R.id.tv_publish).gone();
                $.id(R.id.tv_question_wait_reply).gone();
                $.id(R.id.tv_question_replay_tip).text(getString(R.string.bjysc_study_room_question_replyed_please_check)).visible();
                $.id(R.id.tv_question_record).visible();
                break;
            default:
                break;
        }
    }

    private void initView() {

        // 点击右上角关闭按钮，或点击取消按钮，关闭窗口
        $.id(R.id.iv_close).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Close);
        });
        $.id(R.id.tv_cancel).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Close);
        });

        // 点击发布按钮
        $.id(R.id.tv_publish).clicked(v -> {
            // The publish button acts by state: in Edit it submits and in Published it recalls. In
            // Publishing or Replyed a click does nothing.
            if (questionState == QuickQuestionState.Edit) {
                String questionContent = multiUploadWindow.getContent();
                int minQuestionLen = 10;
                // Content needs at least 10 characters. A 9-character question only shows the
                // limit toast and stays in Edit.
                if (TextUtils.isEmpty(questionContent) || questionContent.length() < minQuestionLen) {
                    showToastMessage(context.getString(R.string.bjysc_enter_limit_more, minQuestionLen));
                    return;
                }

                // The close event is posted before the request starts. The submission goes on
                // while the window is hidden, and its result arrives as a ReminderMessage.
                iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Close);

                RxUtils.dispose(disposableOfSubmitQuestion);

                $.id(R.id.layout_loading).visible();
                // Rotates the loading icon one full turn every 2000 ms at constant speed. A repeat
                // count of -1 loops it until it is cancelled.
                objectAnimator = ObjectAnimator.ofFloat($.id(R.id.iv_loading).view(), "rotation", 360f);
                objectAnimator.setRepeatCount(-1);
                objectAnimator.setInterpolator(new LinearInterpolator());
                objectAnimator.setDuration(2000);
                objectAnimator.start();

                // Switching to Publishing makes further publish clicks match neither branch until
                // refreshQuestionState sets the state again.
                questionState = QuickQuestionState.Publishing;
                //提交提问
                disposableOfSubmitQuestion = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfSubmitQuestion(
                        multiUploadWindow.getRemoteImgPaths(),
                        questionContent,
                        multiUploadWindow.getLocalImgPaths()
                ).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(success -> {
                            // Success and failure both stop the spinner and re-read the state from
                            // the stream, instead of assuming Published.
                            String hint = success ? getString(R.string.bjysc_study_room_quick_question_publish_success) : getString(R.string.bjysc_study_room_quick_question_publish_fail);
                            iRouter.getSubjectByKey(EventKey.ReminderMessage).onNext(hint);
                            $.id(R.id.layout_loading).gone();
                            objectAnimator.cancel();

                            //提交问题后，重新走一次状态更新逻辑
                            //按照服务器返回的真实状态，去做页面的状态更新
                            refreshQuestionState();
                        });
            } else if (questionState == QuickQuestionState.Published) {
                //撤回问题
                disposableOfRecallQuestion = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfRecallQuestion()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(success -> {
                            // A successful recall returns the window to Edit and re-enables
                            // input.
                            if (!success) {
                                return;
                            }
                            questionState = QuickQuestionState.Edit;
                            changeState();

                            // Unlike the Edit branch of refreshQuestionState, this does not clear
                            // the content.
                            multiUploadWindow.setUploaded(false);
                            multiUploadWindow.refresh();
                        });
            }
        });

        //跳转到答疑记录
        $.id(R.id.tv_question_record).clicked(v -> {
            // Posting close and then open through the same subject swaps this window for the
            // record window.
            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Close);
            iRouter.getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Question_Record_Open);
        });

        // 老师回答：本次的问题有回答了
        disposableOfTutorAnswer = iRouter.getLiveRoom().getStudyRoomVM().getObservableOfTutorAnswer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpStudyRoomTutorAnswerModel -> {
                    // Only answerType 1 counts as a reply. While showing, a Published question
                    // becomes Replyed locally. While not showing, the state is re-read with
                    // refreshQuestionState instead.
                    if (lpStudyRoomTutorAnswerModel.answerType == 1) {
                        if (isShowing) {
                            if (questionState == QuickQuestionState.Published) {
                                questionState = QuickQuestionState.Replyed;

                                changeState();
                            }
                        } else {
                            refreshQuestionState();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases all four subscriptions. The animator exists only after a first publish attempt,
        // hence the null check.
        RxUtils.dispose(disposableOfSubmitQuestion);
        RxUtils.dispose(disposableOfQuestion);
        RxUtils.dispose(disposableOfTutorAnswer);
        RxUtils.dispose(disposableOfRecallQuestion);
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
    }

    @Override
    protected View onCreateView(Context context) {
        return View.inflate(context, R.layout.bjysc_window_quick_question, null);
    }

}
