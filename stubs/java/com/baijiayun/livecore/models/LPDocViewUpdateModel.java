// Stand-in for the SDK's LPDocViewUpdateModel: a change of a document window's state ("normal", "max", "full", "remove").
package com.baijiayun.livecore.models;

import java.util.List;

public class LPDocViewUpdateModel {
    public String docId;
    public String action;
    public String nextAction;
    public List<LPDocViewElementModel> all;

    public LPDocViewUpdateModel() {
    }
}
