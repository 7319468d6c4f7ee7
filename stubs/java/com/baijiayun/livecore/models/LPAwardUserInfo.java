// Stand-in for the SDK's LPAwardUserInfo: a user's award total and count per award key.
package com.baijiayun.livecore.models;

import java.util.Map;

public class LPAwardUserInfo {
    public int count;
    public Map<String, Integer> typeCount;
    public String name;

    public LPAwardUserInfo(int count, Map<String, Integer> typeCount) {
        this.count = count;
        this.typeCount = typeCount;
    }
}
