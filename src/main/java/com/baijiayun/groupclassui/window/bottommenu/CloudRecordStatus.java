package com.baijiayun.groupclassui.window.bottommenu;

import com.baijiayun.livecore.models.LPCloudRecordModel;

/**
 * Cloud recording state. The server reports status 1 while recording and 2 while paused; any
 * other value, or no report, means stopped.
 */
public enum CloudRecordStatus {
    Recording, Paused, Stopped;

    public static CloudRecordStatus getCloudRecordStatus(LPCloudRecordModel.LPRecordValueModel recordValueModel) {
        if (recordValueModel == null) return Stopped;
        switch (recordValueModel.status) {
            case 1:
                return Recording;
            case 2:
                return Paused;
            default:
                return Stopped;
        }
    }
}
