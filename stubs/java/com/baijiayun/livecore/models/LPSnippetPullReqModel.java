// Stand-in for the SDK's LPSnippetPullReqModel: a request for a small blackboard's participants.
package com.baijiayun.livecore.models;

public class LPSnippetPullReqModel {
    public String id;
    public int count;
    public String cursor;
    public String[] activedUser;

    public LPSnippetPullReqModel(String id) {
        this.id = id;
    }
}
