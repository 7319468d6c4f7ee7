// Stand-in for the SDK's change of H5 documents' play modes.
package com.baijiayun.livecore.models;

import java.util.List;

public class H5PlayModeChangeModel {
    public List<LPH5DocPlayModeModel> playModeModels;

    public List<LPH5DocPlayModeModel> getPlayModeModels() {
        return playModeModels;
    }
}
