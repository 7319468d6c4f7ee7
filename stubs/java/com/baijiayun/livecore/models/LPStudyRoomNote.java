// Stand-in for the SDK's LPStudyRoomNote: a study-room notice.
package com.baijiayun.livecore.models;

public class LPStudyRoomNote {
    public String title;
    public String content;
}
