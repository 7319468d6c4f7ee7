// Stand-in for the SDK's LPMessageModel: a chat message (also the UI's own user-in/out notice).
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;

import java.util.Date;

public class LPMessageModel implements IMessageModel {
    public String id;
    public Date newTime;
    public String content;
    public String url;
    public String translateLanguage;
    public IUserModel from;
    public LPConstants.MessageType type = LPConstants.MessageType.Text;
    public MessageReference reference;

    public LPMessageModel() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public IUserModel getFrom() {
        return from;
    }

    @Override
    public Date getTimestamp() {
        return newTime;
    }

    @Override
    public LPConstants.MessageType getMessageType() {
        return type;
    }

    @Override
    public MessageReference getReference() {
        return reference;
    }
}
