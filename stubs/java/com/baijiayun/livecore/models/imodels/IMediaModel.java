// Stand-in for the SDK's IMediaModel: a user's published media stream as the room reports it.
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;

import java.util.List;

public interface IMediaModel {
    IUserModel getUser();

    String getMediaId();

    LPConstants.MediaSourceType getMediaSourceType();

    boolean isVideoOn();

    boolean isAudioOn();

    boolean isKeepAlive();

    boolean isHandUp();

    boolean isScreenShare();

    void setVideoOn(boolean videoOn);

    void setScreenShareFlag(boolean screenShare);

    List<? extends IMediaModel> getExtraStreams();
}
