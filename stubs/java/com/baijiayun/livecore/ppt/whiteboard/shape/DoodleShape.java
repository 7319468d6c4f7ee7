// Stand-in for the SDK's DoodleShape: a free-hand stroke.
package com.baijiayun.livecore.ppt.whiteboard.shape;

import android.graphics.Paint;

public class DoodleShape extends Shape {
    public DoodleShape(Paint paint) {
        super(paint);
    }

    @Override
    protected String kind() {
        return "doodle";
    }
}
