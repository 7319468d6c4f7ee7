// Stand-in for the SDK's LPResRoomActiveUserModel: an on-stage user's stream as listed by the room.
package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livecore.models.LPMediaModel;

public class LPResRoomActiveUserModel extends LPMediaModel {
}
