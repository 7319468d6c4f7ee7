// Stand-in for the SDK's UploadingImageModel: a local image shown as a chat message while it is
// uploaded; status 0 = uploading or sent, 1 = upload failed.
package com.baijiayun.liveuibase.widgets.courseware.models;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.MessageReference;
import com.baijiayun.livecore.models.imodels.IMessageModel;

import java.util.Date;
import java.util.UUID;

public class UploadingImageModel implements IMessageModel {
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_FAILED = 1;

    private final String id = "uploading_" + UUID.randomUUID();
    private final String localPath;
    private final IUserModel from;
    private final IUserModel to;
    private final Date timestamp = new Date();
    private String uploadUrl;
    private int status = STATUS_UPLOADING;

    /**
     * @param to receiver of a private image, or null for everyone
     */
    public UploadingImageModel(String localPath, IUserModel from, IUserModel to) {
        this.localPath = localPath;
        this.from = from;
        this.to = to;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getContent() {
        return "";
    }

    /** The local path of the image. */
    @Override
    public String getUrl() {
        return localPath;
    }

    @Override
    public IUserModel getFrom() {
        return from;
    }

    public IUserModel getTo() {
        return to;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public LPConstants.MessageType getMessageType() {
        return LPConstants.MessageType.Image;
    }

    @Override
    public MessageReference getReference() {
        return null;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
