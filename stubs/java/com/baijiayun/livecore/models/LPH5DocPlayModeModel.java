// Stand-in for the SDK's LPH5DocPlayModeModel: the play mode of one H5 document.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;

public class LPH5DocPlayModeModel {
    public String docId;
    public LPConstants.H5PlayMode playMode;

    public LPH5DocPlayModeModel() {
    }

    public LPH5DocPlayModeModel(String docId, LPConstants.H5PlayMode playMode) {
        this.docId = docId;
        this.playMode = playMode;
    }

    public String getDocId() {
        return docId;
    }

    public LPConstants.H5PlayMode getPlayMode() {
        return playMode;
    }
}
