package com.baijiayun.groupclassui.window.toolbar;

/**
 * First item of the EventKey.DrawLineModeEnable payload: draw with the pen or the marker.
 */
public enum DrawLineMode {
    LINE_MODE, MARKER_MODE
}
