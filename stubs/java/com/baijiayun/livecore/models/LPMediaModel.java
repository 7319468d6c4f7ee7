// Stand-in for the SDK's LPMediaModel: one user's published stream (camera, screen share, media).
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;

import java.util.List;

public class LPMediaModel implements IMediaModel {
    public LPUserModel user;
    public boolean audioOn;
    public boolean videoOn;
    public boolean keepAlive;
    public boolean isHandUp;
    public boolean screenShare;
    public String mediaId;
    public LPConstants.MediaSourceType mediaSourceType = LPConstants.MediaSourceType.MainCamera;
    public List<LPMediaModel> extraStreams;

    public LPMediaModel() {
    }

    @Override
    public IUserModel getUser() {
        return user;
    }

    /** An empty mediaId falls back to the id the stream has by its user and source: the main camera's is the userId. */
    @Override
    public String getMediaId() {
        if (mediaId != null && !mediaId.isEmpty()) return mediaId;
        if (user == null || user.userId == null) return "";
        int session = mediaSourceType == null ? 0 : mediaSourceType.getValue();
        return session == 0 || mediaSourceType == LPConstants.MediaSourceType.MainScreenShare ? user.userId : user.userId + "_" + session;
    }

    @Override
    public LPConstants.MediaSourceType getMediaSourceType() {
        return mediaSourceType;
    }

    @Override
    public boolean isVideoOn() {
        return videoOn;
    }

    @Override
    public boolean isAudioOn() {
        return audioOn;
    }

    @Override
    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public boolean isHandUp() {
        return isHandUp;
    }

    @Override
    public boolean isScreenShare() {
        return screenShare;
    }

    @Override
    public void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
    }

    @Override
    public void setScreenShareFlag(boolean screenShare) {
        this.screenShare = screenShare;
    }

    @Override
    public List<? extends IMediaModel> getExtraStreams() {
        return extraStreams;
    }
}
