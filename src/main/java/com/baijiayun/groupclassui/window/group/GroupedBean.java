/*
 * Holds one group's state: its member list, its position, and an optional name and color string.
 */
package com.baijiayun.groupclassui.window.group;

import com.baijiayun.livebase.models.imodels.IUserModel;

import java.util.List;

/**
 * Description：分组实体类,每组维护一个该实体类
 */
public class GroupedBean {

    private List<IUserModel> groupUsers;
    /**
     * Set from the automatic-grouping index in GroupManageWindow, or to 0 for a group created by
     * hand.
     */
    private int groupPosition;
    private String groupName;
    private String color;

    /**
     * Leaves groupUsers null until setGroupUsers is called. Both automatic grouping paths call it.
     */
    public GroupedBean() {
    }

    public GroupedBean(List<IUserModel> groupUsers, int groupPosition) {
        this.groupUsers = groupUsers;
        this.groupPosition = groupPosition;
    }

    public List<IUserModel> getGroupUsers() {
        return groupUsers;
    }

    public void setGroupUsers(List<IUserModel> groupUsers) {
        this.groupUsers = groupUsers;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
