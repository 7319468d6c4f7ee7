// Stand-in for the SDK's LPDocViewElementModel: one document window state.
package com.baijiayun.livecore.models;

public class LPDocViewElementModel {
    public String docId;
    public String name;
    public int max;
    public int full;
}
