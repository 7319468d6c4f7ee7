// Stand-in for the SDK's LPGroupItem: one group of the room with its members.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.models.GroupItem;
import com.baijiayun.livebase.models.LPUserModel;

import java.util.ArrayList;
import java.util.List;

public class LPGroupItem {
    public int id;
    public int count;
    public GroupItem groupItemModel;
    public List<LPUserModel> userModelList = new ArrayList<>();

    public LPGroupItem(int id) {
        this.id = id;
    }
}
