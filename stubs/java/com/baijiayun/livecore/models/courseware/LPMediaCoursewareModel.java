// Stand-in for the SDK's LPMediaCoursewareModel: a video/audio courseware played to the class.
package com.baijiayun.livecore.models.courseware;

import com.baijiayun.livecore.models.VideoInfo;

public class LPMediaCoursewareModel {
    public String name;
    public VideoInfo videoInfo = new VideoInfo();
}
