package com.baijiayun.groupclassui.user;

/**
 * Payload of EventKey.DisplayUserList: open the user list, open it on the hands-up list, or close
 * it.
 */
public enum UserStatus {
    UserList, HandsupList, Close
}
