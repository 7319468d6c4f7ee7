// Stand-in for the SDK's LPStudyRoomQuestionModel: a study-room question and its answer.
package com.baijiayun.livecore.models;

import java.util.List;

public class LPStudyRoomQuestionModel {
    /** "-1" = no question. */
    public String id = "-1";
    public String questionContent;
    public String createTime;
    public String answerAssistantName;
    public String answerContent;
    public List<String> questionPic;
    public List<String> answerPic;

    public String getId() {
        return id;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getAnswerAssistantName() {
        return answerAssistantName;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public List<String> getQuestionPic() {
        return questionPic;
    }

    public List<String> getAnswerPic() {
        return answerPic;
    }
}
