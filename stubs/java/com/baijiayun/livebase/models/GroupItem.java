// Stand-in for the SDK's GroupItem: a group's id, name and colour ("#RRGGBB").
package com.baijiayun.livebase.models;

public class GroupItem {
    public int id;
    public String name;
    public String color;

    public GroupItem(int groupId) {
        this.id = groupId;
    }
}
