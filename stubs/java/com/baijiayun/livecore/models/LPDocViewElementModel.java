// Stand-in for the SDK's LPDocViewElementModel: one document window state.
package com.baijiayun.livecore.models;

public class LPDocViewElementModel {
    public String docId;
    public String name;
    public int max;
    public int full;
    /** Place and size as fractions of the sync area; width 0 = not placed yet. */
    public float x, y, width, height;

    public LPDocViewElementModel copy() {
        LPDocViewElementModel copy = new LPDocViewElementModel();
        copy.docId = docId;
        copy.name = name;
        copy.max = max;
        copy.full = full;
        copy.x = x;
        copy.y = y;
        copy.width = width;
        copy.height = height;
        return copy;
    }
}
