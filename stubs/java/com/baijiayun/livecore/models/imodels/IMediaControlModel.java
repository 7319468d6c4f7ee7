// Stand-in for the SDK's IMediaControlModel: a speak-apply answer or a remote audio/video switch.
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livebase.models.imodels.IUserModel;

public interface IMediaControlModel {
    IUserModel getUser();

    String getSenderUserId();

    boolean isApplyAgreed();

    boolean isAudioOn();

    boolean isVideoOn();
}
