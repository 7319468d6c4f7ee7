// Stand-in for the SDK's LPDocExtraModel: zoom/scroll extras of a document update.
package com.baijiayun.livecore.models;

public class LPDocExtraModel {
    public String docId;
    /** Scroll position as a fraction of the scrollable height (the blackboard). */
    public float scrollPercent;
}
