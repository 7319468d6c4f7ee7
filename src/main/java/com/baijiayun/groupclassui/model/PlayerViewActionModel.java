/*
 * Bundles a user number, a VideoWindow and the player view update model that goes with it; only
 * userNum can change after construction.
 */
package com.baijiayun.groupclassui.model;

import com.baijiayun.groupclassui.window.video.VideoWindow;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;

/**
 * 存储用户号、VideoWindow及对应的LPPlayerViewUpdateModel
 */
public class PlayerViewActionModel {

    public String userNum;

    private VideoWindow videoWindow;
    private LPPlayerViewUpdateModel lpPlayerViewUpdateModel;

    public PlayerViewActionModel(String userNum, VideoWindow videoWindow, LPPlayerViewUpdateModel lpPlayerViewUpdateModel) {
        this.userNum = userNum;
        this.videoWindow = videoWindow;
        this.lpPlayerViewUpdateModel = lpPlayerViewUpdateModel;
    }

    /**
     * Despite its name, returns the VideoWindow passed to the constructor.
     */
    public VideoWindow getVideoContainerWindow() {
        return videoWindow;
    }

    public LPPlayerViewUpdateModel getLpPlayerViewUpdateModel() {
        return lpPlayerViewUpdateModel;
    }
}
