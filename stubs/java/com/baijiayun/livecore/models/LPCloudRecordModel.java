// Stand-in for the SDK's LPCloudRecordModel: the cloud-recording state.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;

public class LPCloudRecordModel {
    public LPRecordValueModel value;

    public static class LPRecordValueModel {
        /** 1 = recording. */
        public int status;
        public LPConstants.LPUserType operator;
    }
}
