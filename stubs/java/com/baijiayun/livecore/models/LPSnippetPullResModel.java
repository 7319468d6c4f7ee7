// Stand-in for the SDK's LPSnippetPullResModel: the answer to LPSnippetPullReqModel.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.imodels.IUserModel;

import java.util.List;

public class LPSnippetPullResModel {
    public String id;
    public boolean hasMore;
    public boolean isTeacherInPublishStatus;
    public boolean isActive;
    /** Seconds. */
    public int duration;
    public long timeStart;
    public List<IUserModel> userParticipatedList;
    public List<IUserModel> userSubmittedList;
}
