/*
 * Pairs a view and a presenter for the bottom menu of the group-class screen. The view side only
 * renders state it is given: role-specific layouts, recording, hand-raise, mic, camera, window
 * visibility, counters and hints. The presenter side receives the menu's actions, such as opening
 * windows, switching modes, applying to speak, controlling cloud recording and exiting. It also
 * answers a few state queries.
 */
package com.baijiayun.groupclassui.window.bottommenu;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livebase.base.BaseView;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPCloudRecordModel;

interface BottomMenuContract {

    interface View extends BaseView<Presenter> {

        void showStudentView();

        void showTeacherView();

        void showAssistantView();

        void showRecordingStatus(LPCloudRecordModel.LPRecordValueModel recordValueModel);

        void showForbidHandsUpStatus(boolean microphoneEnable);

        void showUserListWindowShowingStatus(boolean showing);

        void showChatWindowShowingStatus(boolean showing);

        void showFloatChatWindowShowingStatus(boolean showing);

        void showGalleryModel(boolean showing);

        void showStudyGalleryModel(LPConstants.StudyRoomMode mode);

        void showChatWindowRedPoint(boolean showing);

        void showCloudRecordHint();

        void showShortTermClassAlreadyHasPlayback();

        void showCloudRecordRestartDialog();

        void showMicStatus(boolean microphoneEnable);

        void showCameraStatus(boolean cameraEnable);

        void showUserListStatus(boolean microphoneEnable);

        /**
         * Shows the speak-apply button in a countdown state, taking a count l and a text id as
         * they stand.
         */
        void showSpeakApplyCountDown(int l, int textId);

        void showSpeakApplyNormal();

        void showSpeakApplyDisable();

        /**
         * Shows a raised-hand reminder with the number of students; the maximum speaking count is
         * passed as a String rather than an int.
         */
        void showHandsUpRemind(int studentsCount, String speakingMaxCount);

        void hideHandsUpCount();

        //显示云录制入口
        void showCloudRecordButton(boolean isShow);

        void showMuteAllStateChange(boolean isMuted);

        void showBonusPointsAdd(Integer amount);
    }

    interface Presenter extends BaseGroupPresenter {
        /**
         * 进入全体画廊模式
         */
        void navigateToGalleryMode();

        /**
         * 更改录课状态
         */
        void changeRecordStatus();

        /**
         * 更改禁止举手状态
         */
        void changeForbidHandsUpStatus();

        /**
         * 进入成员列表
         */
        void navigateToUserList();

        /**
         * 进入聊天
         */
        void navigateToChat();

        void navigateToHomework();

        /**
         * 护眼模式切换
         *
         * @param open true表示进入护眼模式，反之亦然.
         */
        void navigateToEyeCare(boolean open);

        /**
         * 发起发言申请
         */
        void speakApply();

        /**
         * Cloud recording controls: stop, pause, start anew and continue. getCloudRecordStatus
         * reports the current state.
         */
        void stopCloudRecord();

        void pauseCloudRecord();

        void startNewCloudRecord();

        void continueCloudRecord();

        CloudRecordStatus getCloudRecordStatus();

        void quickMuteAllStudentMic(boolean isMute);

        void exit();

        /**
         * Tells whether the cloud record entry should be shown; View.showCloudRecordButton is the
         * matching display call.
         */
        boolean showCloudRecord();

        void navigateToBonusPoints();

        boolean isMediaCoursewarePlaying();
    }
}
