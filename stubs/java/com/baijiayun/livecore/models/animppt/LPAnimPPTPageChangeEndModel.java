// Stand-in for the SDK's page-change notice of a document view (page is zero-based).
package com.baijiayun.livecore.models.animppt;

public class LPAnimPPTPageChangeEndModel {
    public int page;
    public int step;

    public LPAnimPPTPageChangeEndModel() {
    }

    public LPAnimPPTPageChangeEndModel(int page) {
        this.page = page;
    }
}
