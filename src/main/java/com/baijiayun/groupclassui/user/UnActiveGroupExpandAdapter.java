/*
 * An ActiveGroupExpandAdapter that differs only in reporting itself as not the active group; all
 * other behavior is inherited.
 */
package com.baijiayun.groupclassui.user;

public class UnActiveGroupExpandAdapter extends ActiveGroupExpandAdapter {
    public UnActiveGroupExpandAdapter(OnlineUserPresenter mPresenter, IUserContract listener) {
        super(mPresenter,listener);
    }

    @Override
    protected boolean isActiveGroup() {
        return false;
    }

}
