// Stand-in for the SDK's LPUploadDocModel: an uploaded image.
package com.baijiayun.livecore.models;

public class LPUploadDocModel {
    public String url;
    public int width;
    public int height;
}
