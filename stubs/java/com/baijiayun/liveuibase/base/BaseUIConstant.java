// Stand-in for the SDK's BaseUIConstant: constants shared by the drawing tool windows.
package com.baijiayun.liveuibase.base;

public class BaseUIConstant {
    /** The drawing tool a colour or width choice belongs to. */
    public enum SelectSrc {
        Brush, Marker, Graph, Text
    }
}
