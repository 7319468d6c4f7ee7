/*
 * Carries a VideoWindow, an x,y point and a show flag for a video menu. The no-argument form
 * leaves the window null, the coordinates 0 and isShow false.
 */
package com.baijiayun.groupclassui.model;

import com.baijiayun.groupclassui.window.video.VideoWindow;

public class VideoMenuControlModel {

    private VideoWindow videoWindow;
    /**
     * currX and currY are public as well as having getters, so callers can change them after
     * construction; the window and the flag cannot change.
     */
    public int currX;
    public int currY;
    private boolean isShow = false;

    public VideoMenuControlModel() {
    }

    public VideoMenuControlModel(VideoWindow videoWindow, int currX, int currY, boolean isShow) {
        this.videoWindow = videoWindow;
        this.currX = currX;
        this.currY = currY;
        this.isShow = isShow;
    }

    public VideoWindow getVideoWindow() {
        return videoWindow;
    }

    public int getCurrX() {
        return currX;
    }

    public int getCurrY() {
        return currY;
    }

    public boolean isShow() {
        return isShow;
    }
}
