// Stand-in for the SDK's LPShapeModel: a whiteboard shape as sent to and from the room; points are fractions of the page.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;

import java.util.ArrayList;
import java.util.List;

public class LPShapeModel {
    public String id;
    public LPConstants.ShapeType shapeType;
    /** Colour as "#rrggbb". */
    public String strokeStyle;
    /** Stroke width and text size as fractions of the page width / height. */
    public float lineWidth;
    public float fontSize;
    public int dashType;
    /** Points as x0, y0, x1, y1, ... */
    public List<Float> points = new ArrayList<>();
    public String text;
    /** Index of the first point when points are appended to an existing doodle. */
    public int index;
    public boolean isEnd;
    /** Drawer, used to keep or erase others' shapes. */
    public String number;
    public LPConstants.LPUserType userType;

    public void setShapeType(LPConstants.ShapeType shapeType) {
        this.shapeType = shapeType;
    }
}
