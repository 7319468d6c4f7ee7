/*
 * Static helper that reads data from a pulled small-blackboard snippet model.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livecore.models.LPSnippetPullResModel;

public class SbbUtils {

    /**
     * 从服务器历史小黑板获取最后参与的用户编号，没有参与者时返回空字符串
     */
    public static String getLastUserNumber(LPSnippetPullResModel oldSbb) {

        // oldSbb and its userParticipatedList must be non-null. The last element is cast to
        // LPUserModel, so any other type there throws ClassCastException.
        if (oldSbb.userParticipatedList.size() > 0) {
            return ((LPUserModel) oldSbb.userParticipatedList.get(oldSbb.userParticipatedList.size() - 1)).getNumber();
        } else {
            return "";
        }
    }

}
