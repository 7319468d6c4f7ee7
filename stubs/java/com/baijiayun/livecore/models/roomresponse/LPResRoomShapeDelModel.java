// Stand-in for the SDK's LPResRoomShapeDelModel: erasing shapes (comma-separated ids; empty = all) of a page or layer.
package com.baijiayun.livecore.models.roomresponse;

public class LPResRoomShapeDelModel {
    public String docId;
    public int page;
    public String shapeId;
    public String layer;

    public LPResRoomShapeDelModel() {
    }
}
