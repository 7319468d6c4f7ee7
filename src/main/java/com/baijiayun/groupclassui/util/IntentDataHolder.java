package com.baijiayun.groupclassui.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that cannot go into an Intent (such as the live room) to the next activity. The
 * starter calls setData before startActivity; the started activity reads them with getData.
 */
public class IntentDataHolder {

    private static final IntentDataHolder INSTANCE = new IntentDataHolder();

    private final Map<String, Object> data = new HashMap<>();

    private IntentDataHolder() {
    }

    public static IntentDataHolder getInstance() {
        return INSTANCE;
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }
}
