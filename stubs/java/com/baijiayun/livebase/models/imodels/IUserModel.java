// Stand-in for the SDK's IUserModel: what the room tells about a user.
package com.baijiayun.livebase.models.imodels;

import com.baijiayun.livebase.context.LPConstants;

public interface IUserModel {
    String getUserId();

    String getNumber();

    String getName();

    String getAvatar();

    LPConstants.LPUserType getType();

    LPConstants.LPEndType getEndType();

    int getGroup();
}
