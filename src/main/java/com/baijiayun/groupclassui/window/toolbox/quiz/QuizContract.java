/*
 * The view/presenter contract for the quiz window. The presenter submits answers, relays page
 * requests, fetches the current user and room token, and closes the window. The view receives quiz
 * start and end signals and the current user.
 */
package com.baijiayun.groupclassui.window.toolbox.quiz;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livebase.base.BaseView;
import com.baijiayun.livebase.models.LPJsonModel;
import com.baijiayun.livebase.models.imodels.IUserModel;

public interface QuizContract {
    interface View extends BaseView<Presenter> {

        // 来信号
        void onArrived(LPJsonModel jsonModel);

        // 来结束信号
        void onEndArrived(LPJsonModel jsonModel);

        /**
         * The presenter hands the user back through this callback. QuizWindow reads that user when
         * it builds its page URL, so it must arrive before the page loads.
         */
        void onGetCurrentUser(IUserModel currentUserModel);

    }

    interface Presenter extends BaseGroupPresenter {

        /**
         * 答案发送
         */
        void submitAnswer(String answerJson);

        /**
         * js 通信
         */
        void sendCommonRequest(String json);

        /**
         * 获取当前的用户信息
         */
        void getCurrentUser();

        /**
         * 获取 token
         */
        String getRoomToken();

        /**
         * 关闭窗口弹框
         */
        void dismissDlg(boolean isShow);

        /**
         * 判断是否为空
         */
        boolean checkRouterNull();
    }

}
