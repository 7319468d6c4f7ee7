// Stand-in for the SDK's LPSnippetSubmitModel: a small-blackboard submit/participate notice.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;

public class LPSnippetSubmitModel {
    public String id;
    public LPUserModel from;
}
