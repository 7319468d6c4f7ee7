// Stand-in for the SDK's LaserShapeLayer: the layer over a document that shows laser pointers; here a plain transparent View that knows its page.
package com.baijiayun.livecore.ppt.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LaserShapeLayer extends View {
    private String docId;
    private int pageIndex;

    public LaserShapeLayer(Context context) {
        super(context);
    }

    public LaserShapeLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDocInfo(String docId, int pageIndex) {
        this.docId = docId;
        this.pageIndex = pageIndex;
    }

    public String getDocId() {
        return docId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Where the page starts inside its view, in px. */
    public static class PositionInfo {
        public int offsetWidth;
        public int offsetHeight;

        public PositionInfo() {
        }
    }
}
