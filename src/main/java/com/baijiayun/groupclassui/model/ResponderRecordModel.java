/*
 * Plain data holder for one responder entry: user, group and count.
 */
package com.baijiayun.groupclassui.model;

public class ResponderRecordModel {
    public String userName;
    public String groupColor;
    public String groupName;
    public int publishCount;
}
