/*
 * Handles the study report dialog's actions for the view. It reads the live room through the
 * router and asks for confirmation before opening the report URL in another app. It also copies
 * the URL to the clipboard and asks for dismissal by publishing an event on the router. setRouter
 * must be called before getLiveRoom or closeStudyReportDialog, and destroy clears the router, so
 * neither works afterwards.
 */
package com.baijiayun.groupclassui.window.studyreport;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.baijiayun.bjyutils.toast.ToastCompat;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.widgets.dialog.CommonDialog;
import com.baijiayun.livecore.context.LiveRoom;

public class StudyReportDialogPresenter implements StudyReportDialogContract.Presenter {

    private IRouter iRouter;
    private StudyReportDialogContract.View view;
    private Context context;
    /**
     * Replaced by a new dialog on each openStudyReportBrowser call, so the field holds only the
     * latest one.
     */
    CommonDialog openStudyReportDialog;

    public StudyReportDialogPresenter(StudyReportDialogContract.View view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void setRouter(IRouter router) {
        iRouter = router;
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }

    @Override
    public void destroy() {
        view = null;
        iRouter = null;
    }

    @Override
    public LiveRoom getLiveRoom() {
        return iRouter.getLiveRoom();
    }

    @Override
    public void openStudyReportBrowser(String url) {
        openStudyReportDialog = new CommonDialog(context, CommonDialog.ChoiceMode.Double_Blue)
                .setMainDisplayText(context.getString(R.string.bjy_group_open_study_report_by_browser))
                .setNegative(context.getResources().getText(R.string.bjysc_cancel).toString(), (dialog, which) -> dialog.dismiss())
                .setPositive(context.getString(R.string.bjysc_confirm), (dialog, which) -> {
                    Uri uri = Uri.parse(url);
                    // ACTION_VIEW with the parsed URI lets the system choose an app that can show
                    // the address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                });
        openStudyReportDialog.show();
    }

    @Override
    public void copyStudyReportUrl(String url) {
        // Any exception in the clipboard step is swallowed, and in that case the success toast is
        // not shown.
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", url);
            cm.setPrimaryClip(mClipData);
            ToastCompat.showToast(context,"复制成功",Toast.LENGTH_SHORT);
        } catch (Exception e){}
    }

    @Override
    public void closeStudyReportDialog() {
        // The dialog is not closed here; the subscriber to DismissStudyReportDialog closes it when
        // it receives true.
        iRouter.getSubjectByKey(EventKey.DismissStudyReportDialog).onNext(true);
    }
}
