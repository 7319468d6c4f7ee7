/*
 * Declares the two sides of the study report dialog: the presenter supplies the live room and
 * handles the open-in-browser, copy-link and close actions, and the view only receives its
 * presenter.
 */
package com.baijiayun.groupclassui.window.studyreport;

import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.livebase.base.BaseView;
import com.baijiayun.livecore.context.LiveRoom;

public interface StudyReportDialogContract {
    interface Presenter extends BaseGroupPresenter {

        LiveRoom getLiveRoom();

        void openStudyReportBrowser(String url);

        void copyStudyReportUrl(String url);

        void closeStudyReportDialog();
    }

    interface View extends BaseView<Presenter> {

    }
}
