// Stand-in for the SDK's LPAwardConfig: one kind of award the room offers.
package com.baijiayun.livecore.models.launch;

public class LPAwardConfig {
    /** 1 = offered. */
    public int isEnable;
    public String key;
    public String name;

    public LPAwardConfig() {
    }

    public LPAwardConfig(String key, String name, int isEnable) {
        this.key = key;
        this.name = name;
        this.isEnable = isEnable;
    }
}
