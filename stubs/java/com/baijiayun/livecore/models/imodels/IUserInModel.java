// Stand-in for the SDK's IUserInModel: a user-joined notice.
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livebase.models.imodels.IUserModel;

public interface IUserInModel {
    IUserModel getUser();
}
