/*
 * Shows a centred dialog that builds a study report URL from the current room and user, then shows
 * that URL as text and as a QR code and forwards every tap to the presenter. setPresenter must run
 * before init, because initUrl reads the live room that setPresenter caches. The close text and
 * the close image both go through the presenter instead of dismissing the dialog themselves.
 */
package com.baijiayun.groupclassui.window.studyreport;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.base.BaseGroupDialogFragment;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.liveuibase.zxing.ZxingUtils;

import org.jetbrains.annotations.NotNull;

public class StudyReportDialogFragment extends BaseGroupDialogFragment implements StudyReportDialogContract.View {
    private StudyReportDialogContract.Presenter presenter;
    /**
     * Cached from the presenter in setPresenter; initUrl dereferences it, so it must be set before
     * init runs.
     */
    private LiveRoom liveRoom;
    public static final int HEIGHT_MARGIN_LANDSCAPE = 12;
    public static final int WIDTH_DEFAULT = 540;

    @Override
    protected int getLayoutId() {
        return R.layout.bjy_fragment_study_report;
    }

    @Override
    protected void init(Bundle savedInstanceState, Bundle arguments) {
        $.id(R.id.bjy_group_close_study_report_text).clicked(v -> presenter.closeStudyReportDialog());
        $.id(R.id.bjy_group_close_study_report_image).clicked(v -> presenter.closeStudyReportDialog());
        initUrl();
    }

    @Override
    public void setPresenter(StudyReportDialogContract.Presenter presenter) {
        this.presenter = presenter;
        liveRoom = presenter.getLiveRoom();
    }

    @Override
    @NonNull
    @NotNull
    public Dialog onCreateDialog(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BJYGroupDialogStyle);
        // Tapping outside the dialog does not close it, so the two close controls are the only way
        // out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 设置dialog背景
        getDialog().getWindow().setBackgroundDrawable(ThemeDataUtil.getCommonWindowBg(getContext()));
    }

    @Override
    protected void setWindowParams(WindowManager.LayoutParams windowParams) {
        windowParams.windowAnimations = R.style.BJYGroupLiveBaseSendMsgDialogAnim;
        windowParams.gravity = Gravity.CENTER;
        int height = getContext() == null ? 0 : DisplayUtils.getScreenHeightPixels(getContext()) - DisplayUtils.getStatusBarHeight(getActivity());
        int width = DisplayUtils.getScreenWidthPixels(getContext());
        windowParams.width = UtilsKt.getDp(WIDTH_DEFAULT);
        // Width is fixed at 540 dp; height is the smaller screen dimension minus 12 dp, where
        // usable height leaves out the status bar. On a 2000 by 1200 px screen with a 50 px status
        // bar, height becomes min(1150, 2000) minus 12 dp.
        windowParams.height = Math.min(height, width) - UtilsKt.getDp(HEIGHT_MARGIN_LANDSCAPE);
    }

    public void initUrl() {
        String params = "?room_id=" + liveRoom.getRoomInfo().roomId + "&user_number=" + liveRoom.getCurrentUser().getNumber();
        // The web host is picked by indexing HOSTS_WEB with the SDK deploy type, so the array
        // needs an entry for every type value.
        String host = LPConstants.HOSTS_WEB[LiveSDK.getDeployType().getType()];
        String url = host.concat("web/room/studyReport").concat(params);
        $.id(R.id.bjy_group_study_report_url).clicked(v -> presenter.openStudyReportBrowser(url)).text(url);
        $.id(R.id.bjy_group_copy_study_report_url).clicked(v -> presenter.copyStudyReportUrl(url));
        $.id(R.id.bjy_group_study_report_qrcode).setBitmap(ZxingUtils.generateQRCodeBitmap(url, 150, 150));
    }
}
