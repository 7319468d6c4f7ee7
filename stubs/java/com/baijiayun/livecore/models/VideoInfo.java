// Stand-in for the SDK's video facts of a media courseware.
package com.baijiayun.livecore.models;

public class VideoInfo {
    public String fid;
}
