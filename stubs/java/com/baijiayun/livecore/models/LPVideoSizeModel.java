// Stand-in for the SDK's LPVideoSizeModel: the size of a user's video.
package com.baijiayun.livecore.models;

public class LPVideoSizeModel {
    public String userId;
    public int width;
    public int height;
}
