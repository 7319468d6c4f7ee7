// Stand-in for the SDK's LPResRoomShapeSingleModel: one shape added/appended/updated on a document page (or small-blackboard layer).
package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPShapeModel;

public class LPResRoomShapeSingleModel {
    public LPShapeModel shape;
    public String docId;
    public int page;
    public String layer;

    public LPResRoomShapeSingleModel() {
    }
}
