// Stand-in for the SDK's LPResRoomShapeMultipleModel: several shapes of a page (or layer) at once.
package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPShapeModel;

import java.util.List;

public class LPResRoomShapeMultipleModel {
    public String docId;
    public int page;
    public String layer;
    public List<LPShapeModel> shapeList;

    public LPResRoomShapeMultipleModel() {
    }
}
