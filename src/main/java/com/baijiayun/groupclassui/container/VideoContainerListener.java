/*
 * The contract a video seat container fulfils: build its video layers, switch layout or study-room
 * mode, expose its drag layer, and release those layers.
 */
package com.baijiayun.groupclassui.container;

import com.baijiayun.groupclassui.layer.VideoDragLayer;
import com.baijiayun.livebase.context.LPConstants;

public interface VideoContainerListener {
    void initVideo();

    void switchLayoutMode(boolean isFullScreen);

    /**
     * 切换学习室模式
     *
     * @param type 新的学习室模式类型
     */
    void switchStudyRoomMode(LPConstants.StudyRoomMode type);

    VideoDragLayer getVideoDragLayer();

    void release();
}
