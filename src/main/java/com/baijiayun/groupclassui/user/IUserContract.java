package com.baijiayun.groupclassui.user;

import android.content.Context;

import com.baijiayun.livebase.models.imodels.IUserModel;

/**
 * View side that the presenter drives for single-user actions: seat changes, chat bans and
 * kicking.
 */
public interface IUserContract {
    Context getContext();

    /**
     * 上台或下台
     *
     * @param model   目标用户
     * @param upFirst 是否上台
     */
    void upOrDownSeatContainer(IUserModel model, boolean upFirst);

    /**
     * 禁言用户
     */
    void forbidChat(IUserModel model);

    /**
     * 取消禁言
     */
    void unForbidChat(IUserModel model);

    /*踢人*/
    void kickUserOut(IUserModel model);
}
