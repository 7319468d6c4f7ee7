// Stand-in for the SDK's LPExpressionModel: one chat emoji (name, key and picture url).
package com.baijiayun.livebase.models;

public class LPExpressionModel {
    public String name;
    public String key;
    public String url;

    public LPExpressionModel() {
    }

    public LPExpressionModel(String name, String key, String url) {
        this.name = name;
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    /** The emoji's text form in a message: its name in brackets. */
    public String getBoxName() {
        return "[" + name + "]";
    }
}
