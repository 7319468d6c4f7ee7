/*
 * Holds one bar's data in plain mutable fields, with no checks and no derived values; each getter
 * returns what its setter last stored, and an unset field reads as zero.
 */
package com.baijiayun.groupclassui.widget.barchart;

/**
 * One bar of AnswererBarChart: its value, its height in px, its final bounds, and the top it has
 * grown to so far.
 */
public class AnswererBarEntry {

    /**
     * value is the raw figure, and transformedValue is what the chart draws from it. They are both
     * floats, while the bounds below are whole pixels.
     */
    private float value;
    private float transformedValue;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Kept apart from top so that the bar can be drawn partly grown while top still holds its
     * final edge.
     */
    private int currentTop;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getTransformedValue() {
        return transformedValue;
    }

    public void setTransformedValue(float transformedValue) {
        this.transformedValue = transformedValue;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getCurrentTop() {
        return currentTop;
    }

    public void setCurrentTop(int currentTop) {
        this.currentTop = currentTop;
    }
}
