// Stand-in for the SDK's IMessageModel: one chat message.
package com.baijiayun.livecore.models.imodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.MessageReference;

import java.util.Date;

public interface IMessageModel {
    String getId();

    String getContent();

    String getUrl();

    IUserModel getFrom();

    Date getTimestamp();

    LPConstants.MessageType getMessageType();

    MessageReference getReference();
}
