// Stand-in for the SDK's LPDataUserModel: a notice that only names its user.
package com.baijiayun.livecore.models;

public class LPDataUserModel {
    public String userId;
}
