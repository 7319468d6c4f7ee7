package com.baijiayun.groupclassui.window.status;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livebase.base.BaseView;
import com.baijiayun.livebase.context.LPConstants;

/**
 * Contract between the status bar window and its presenter. The presenter pushes class name, class
 * time and link statistics; the view forwards clicks.
 */
public interface StatusBarContract {
    /**
     * Actions triggered from the status bar. unSubscribe stops every update stream but leaves the
     * presenter ready for another subscribe.
     */
    interface Presenter extends BaseGroupPresenter {

        /**
         * 点击了帮助
         */
        void help();

        /**
         * 点击了设置
         */
        void setting();

        /**
         * 点击了退出
         */
        void exit();

        /**
         * 取消订阅
         */
        void unSubscribe();
    }

    /**
     * A loss rate or bitrate of -1 paired with EXCELLENT means no statistics arrived for that
     * direction in the last interval. In updateWorstNetworkQuality either argument may be null for
     * the same reason.
     */
    interface View extends BaseView<Presenter> {

        /**
         * 显示下行丢包率
         * @param downLossRate
         * @param downLinkNetStatus
         */
        void showDownLinkLossRate(double downLossRate, LPConstants.MediaNetworkQuality downLinkNetStatus);

        /**
         * 显示上行丢包率
         * @param upLossRate
         * @param upLinkNetStatus
         */
        void showUpLinkLossRate(double upLossRate, LPConstants.MediaNetworkQuality upLinkNetStatus);

        /**
         * 显示上行码率
         * @param videoBitrate
         * @param videoNetWorkQuality
         */
        void showUpVideoBitrate(double videoBitrate, LPConstants.MediaNetworkQuality videoNetWorkQuality);

        /**
         * 显示上行音频码率
         * @param audioBitrate
         * @param audioNetWorkQuality
         */
        void showUpAudioBitrate(double audioBitrate, LPConstants.MediaNetworkQuality audioNetWorkQuality);

        /**
         * 显示下行码率
         * @param videoBitrate
         * @param videoNetWorkQuality
         */
        void showDownVideoBitrate(double videoBitrate, LPConstants.MediaNetworkQuality videoNetWorkQuality);

        /**
         * 显示下行音频码率
         * @param audioBitrate
         * @param audioNetWorkQuality
         */
        void showDownAudioBitrate(double audioBitrate, LPConstants.MediaNetworkQuality audioNetWorkQuality);

        /**
         * 更新网络最差状态
         * @param upLinkNetStatus
         * @param downLinkNetStatus
         */
        void updateWorstNetworkQuality(LPConstants.MediaNetworkQuality upLinkNetStatus, LPConstants.MediaNetworkQuality downLinkNetStatus);

        /**
         * 显示课程名字
         * @param className
         */
        void showClassName(String className);

        /**
         * 显示课程时间
         * @param classTime
         */
        void showClassTime(String classTime);

        /**
         * 恢复初始显示
         */
        void showResetStatusBarText();
    }
}
