// Stand-in for the SDK's LPResRoomUserInModel: a notice naming one user (joined, went on/off stage, refused).
package com.baijiayun.livecore.models.roomresponse;

import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.imodels.IUserInModel;

public class LPResRoomUserInModel implements IUserInModel {
    public LPUserModel user;

    public LPResRoomUserInModel() {
    }

    public LPResRoomUserInModel(LPUserModel user) {
        this.user = user;
    }

    @Override
    public IUserModel getUser() {
        return user;
    }
}
