// Stand-in for the SDK's LPJsonModel: a raw JSON signal from the room.
package com.baijiayun.livebase.models;

import com.google.gson.JsonObject;

public class LPJsonModel {
    public JsonObject data;

    public LPJsonModel() {
    }

    public LPJsonModel(JsonObject data) {
        this.data = data;
    }
}
