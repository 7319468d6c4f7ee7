// Stand-in for the SDK's double-tap listener of a whiteboard.
package com.baijiayun.livecore.ppt.whiteboard;

import com.baijiayun.livecore.ppt.whiteboard.shape.Shape;

public interface OnDoubleTapListener2 {
    /** A double tap that hit no text. */
    void onDoubleTapConfirmed();

    /** A double tap on a text shape (a TextShape), to edit it. */
    void onDoubleTapOnShape(Shape shape);
}
