package com.baijiayun.groupclassui.model;

/**
 * Sent on EventKey.SbbCloseWindow when a small blackboard window closes. layer is the user number
 * whose page the window showed.
 */
public class SbbCloseWindowEvent {

    public String id;
    public String layer;
    public boolean isPublishToAll;

    public SbbCloseWindowEvent(String id, String layer, boolean isPublishToAll) {
        this.id = id;
        this.layer = layer;
        this.isPublishToAll = isPublishToAll;
    }
}
