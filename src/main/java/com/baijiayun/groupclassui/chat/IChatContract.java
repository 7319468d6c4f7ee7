/*
 * Declares the two halves of the chat panel. The View calls the Presenter to translate a message,
 * read expressions, recall or report a message and fetch quick replies. The Presenter pushes back
 * changes to the message list, the online count, the forbid status, translations and the
 * quick-reply list. The void translate and quick-reply requests each have a matching View callback
 * that carries data of that kind.
 */
package com.baijiayun.groupclassui.chat;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livecore.models.LPMessageTranslateModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;

import java.util.List;
import java.util.Map;

public interface IChatContract {

    interface Presenter extends BaseGroupPresenter {
        void sendTranslateMessage(String message, String messageId, String classId, String userId, String fromLanguage, String toLanguage);
        Map<String, String> getExpressions();
        void reCallMessage(IMessageModel model);
        /**
         * Returns an int status for the given message, so a view can check it before offering
         * reCallMessage.
         */
        int getRecallStatus(IMessageModel model);
        void reportMessage(List<String> reason, IMessageModel chatMsg);
        void getQuickReplyList();
    }

    interface View {
        void notifyOnlineUserCountChange();
        void notifyMessageDataSetChange();
        void notifyMessageItemInsert(int position, boolean fromCurrent);
        void notifyMessageItemRemove(int position);
        void notifyForbidStatus(boolean isForbid);
        void notifyTranslateMessage(LPMessageTranslateModel translateModel);
        void notifyQuickReplyList(List<String> replies);
    }
}
