// Stand-in for the SDK's document update notice (zoom/scroll of a document).
package com.baijiayun.livecore.models;

public class DocUpdateModel {
    public String docId;
    public LPDocExtraModel docUpdateExtraModel = new LPDocExtraModel();
}
