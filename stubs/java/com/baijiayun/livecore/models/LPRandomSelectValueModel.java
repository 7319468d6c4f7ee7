// Stand-in for the SDK's LPRandomSelectValueModel: a random pick among students.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.LPUserModel;

public class LPRandomSelectValueModel {
    public String[] nameList;
    public LPUserModel selectUser;
}
