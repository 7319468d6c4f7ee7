// Stand-in for the SDK's state of the shared web page (browser tool).
package com.baijiayun.livecore.models;

public class WebPageInfoModel {
    /** Number of the user sharing the page. */
    public String id;
    public String url;
    public boolean isScreenShare;
    public boolean openStatus;

    public boolean isOpenStatus() {
        return openStatus;
    }
}
