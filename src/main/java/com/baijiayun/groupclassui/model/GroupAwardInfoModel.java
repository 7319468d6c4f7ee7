/*
 * Plain data holder for one group's award tally, rank and colour.
 */
package com.baijiayun.groupclassui.model;

public class GroupAwardInfoModel {
    public int groupId;
    public String groupName;
    public int groupRank;
    public int groupColor;
    public int groupCount;
    public int groupAwardCount;
}
