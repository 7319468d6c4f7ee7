// Stand-in for the SDK's list of chat-banned users.
package com.baijiayun.livecore.models;

import java.util.List;

public class ForbidListModel {
    public List<LPForbidUserModel> userList;
}
