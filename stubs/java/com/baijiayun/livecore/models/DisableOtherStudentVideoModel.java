// Stand-in for the SDK's "students don't see each other's video" switch.
package com.baijiayun.livecore.models;

public class DisableOtherStudentVideoModel {
    public boolean disable;
    public boolean fromCache;

    public DisableOtherStudentVideoModel() {
    }

    public DisableOtherStudentVideoModel(boolean disable, boolean fromCache) {
        this.disable = disable;
        this.fromCache = fromCache;
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
