// Stand-in for the SDK's deploy type; getType() indexes LPConstants.HOSTS_WEB.
package com.baijiayun.livecore.models;

public enum LPDeployType {
    Test(0), Beta(1), Product(2);

    private final int type;

    LPDeployType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
