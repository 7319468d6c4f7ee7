package com.baijiayun.groupclassui.window;

/**
 * Told by the activity when the room becomes usable (true) or is left, reconnected or re-entered (false).
 */
public interface IRoomStatusListener {
    /**
     * @return true when the change was handled now, false when it is deferred
     */
    boolean onRoomStatusChange(boolean isActive);
}
