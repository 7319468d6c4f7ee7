/*
 * Shows the class name, the class-time line and one network-quality label with a tinted signal
 * icon. Help, settings, exit and network-detail clicks go to the presenter or to a popup. The
 * window builds its own StatusBarPresenter and gives it the router in the constructor. The
 * presenter's streams start and stop only from onRoomStatusChange and are destroyed in onDestroy.
 * Of the per-direction readings, only the combined worst quality reaches the screen.
 */
package com.baijiayun.groupclassui.window.status;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;

public class StatusBarWindow extends InteractiveBaseWindow implements StatusBarContract.View {

    private StatusBarContract.Presenter presenter;

    public StatusBarWindow(Context context) {
        super(context);
        // The presenter is built here rather than injected, so setPresenter below ignores its
        // argument.
        presenter = new StatusBarPresenter(this, context);

        $.id(R.id.container_status_bar_setting)
                .visible()
                .clicked(v -> presenter.setting());

        $.id(R.id.container_status_bar_close)
                .clicked(v -> presenter.exit());

        $.id(R.id.container_status_bar_help)
                .clicked(v -> presenter.help());

        $.id(R.id.container_status_bar_class_signal).clicked(v -> showNetworkStatePanel());
        $.id(R.id.container_status_bar_network_status).clicked(v -> showNetworkStatePanel());
        // Puts placeholders in place until the presenter first reports.
        showResetStatusBarText();

        // Gives the presenter the base window's router, which subscribe reads at once.
        presenter.setRouter(iRouter);
    }

    private NetworkPopuwindow networkPopuwindow;
    /**
     * The popup is created on first use and reused afterwards. Both the signal icon and the status
     * label open it, anchored at the signal icon.
     */
    private void showNetworkStatePanel() {
        if (networkPopuwindow == null) {
            networkPopuwindow = new NetworkPopuwindow(context, iRouter);
        }
        networkPopuwindow.show($.id(R.id.container_status_bar_class_signal).view());
    }


    @Override
    protected View onCreateView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.bjy_group_window_status_bar,null);
    }

    /**
     * Per-direction loss and bitrate readings are not displayed. This callback and the next five
     * are empty, and only updateWorstNetworkQuality changes the bar.
     */
    @Override
    public void showDownLinkLossRate(double downLossRate, LPConstants.MediaNetworkQuality downLinkNetStatus) {
    }

    @Override
    public void showUpLinkLossRate(double upLossRate, LPConstants.MediaNetworkQuality upLinkNetStatus) {
    }

    @Override
    public void showUpVideoBitrate(double videoBitrate, LPConstants.MediaNetworkQuality videoNetWorkQuality) {
    }

    @Override
    public void showUpAudioBitrate(double audioBitrate, LPConstants.MediaNetworkQuality audioNetWorkQuality) {
    }

    @Override
    public void showDownVideoBitrate(double videoBitrate, LPConstants.MediaNetworkQuality videoNetWorkQuality) {
    }

    @Override
    public void showDownAudioBitrate(double audioBitrate, LPConstants.MediaNetworkQuality audioNetWorkQuality) {
    }

    /**
     * Null means no current data for that direction, as set by the presenter's watchdog. When both
     * are null the placeholders are restored, when one is null the other is shown, and otherwise
     * the one with the larger getQuality() is shown, with a tie going to the downlink.
     */
    @Override
    public void updateWorstNetworkQuality(LPConstants.MediaNetworkQuality upLinkNetStatus
            , LPConstants.MediaNetworkQuality downLinkNetStatus) {

        if (upLinkNetStatus == null && downLinkNetStatus == null) {
            showResetStatusBarText();
            return;
        }

        if (upLinkNetStatus == null) {
            updateNetworkStatusLabel(downLinkNetStatus);
            return;
        }
        if (downLinkNetStatus == null) {
            updateNetworkStatusLabel(upLinkNetStatus);
            return;
        }
        updateNetworkStatusLabel(upLinkNetStatus.getQuality() > downLinkNetStatus.getQuality() ? upLinkNetStatus : downLinkNetStatus);

    }

    @Override
    public void showClassName(String className) {
        $.id(R.id.container_status_bar_class_name).text(className);
    }

    @Override
    public void showClassTime(String classTime) {
        // The colour follows the prefix: countdown and overtime texts get the warning colour, and
        // any other text gets the theme's main text colour.
        TextView tvClassTime = (TextView) $.id(R.id.container_status_bar_class_time).view();
        tvClassTime.setText(classTime);
        int color;
        if (classTime.startsWith(context.getString(R.string.bjysc_status_bar_distance_from_class))
                || classTime.startsWith(context.getString(R.string.bjysc_status_bar_overtime))) {
            color = ContextCompat.getColor(context, R.color.bjysc_warning_color);
        } else {
            color = ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color);
        }
        tvClassTime.setTextColor(color);
    }

    @Override
    public void setPresenter(StatusBarContract.Presenter presenter) {
    }

    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        // The base class decides whether the status really changed, and only then does the
        // presenter subscribe or unsubscribe. The method returns true whatever the base returned.
        boolean result = super.onRoomStatusChange(isActive);
        if (result) {
            if (isActive) {
                if (presenter != null) {
                    presenter.subscribe();
                }
            } else {
                // The placeholders are written after unSubscribe, so no stopped stream can repaint
                // over them.
                if (presenter != null) {
                    presenter.unSubscribe();
                    //都改为暂无数据
                    showResetStatusBarText();
                }
            }
        }
        return true;
    }

    /**
     * Sets the label to "--", the class time to its placeholder and the icon tint to the unknown
     * colour. It is used at construction, on class end, when the room goes inactive and when both
     * directions lack data.
     */
    @Override
    public void showResetStatusBarText() {
        ((TextView) $.id(R.id.container_status_bar_network_status).text("--").view())
                .setTextColor(ContextCompat.getColor(context, R.color.bjysc_net_unknown));
        showClassTime(context.getString(R.string.bjysc_status_bar_class_time));
        ((ImageView) $.id(R.id.container_status_bar_class_signal).view()).setColorFilter(
                ContextCompat.getColor(context, R.color.bjysc_net_unknown));
    }

    private void updateNetworkStatusLabel(LPConstants.MediaNetworkQuality networkQuality) {
        // Only the four listed qualities change the label; any other enum value leaves it as it
        // was. A null argument would throw here, so callers check for null first.
        switch (networkQuality) {
            case EXCELLENT:
                $.id(R.id.container_status_bar_network_status).textColor(R.color.bjysc_net_good).text(R.string.bjysc_net_good);
                ((ImageView) $.id(R.id.container_status_bar_class_signal).view()).setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_good));
                break;
            case GOOD:
                $.id(R.id.container_status_bar_network_status).textColor(R.color.bjysc_net_normal).text(R.string.bjysc_net_normal);
                ((ImageView) $.id(R.id.container_status_bar_class_signal).view()).setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_normal));
                break;
            case BAD:
                $.id(R.id.container_status_bar_network_status).textColor(R.color.bjysc_net_bad).text(R.string.bjysc_net_bad);
                ((ImageView) $.id(R.id.container_status_bar_class_signal).view()).setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_bad));
                break;
            case TERRIBLE:
                $.id(R.id.container_status_bar_network_status).textColor(R.color.bjysc_net_terrible).text(R.string.bjysc_net_terrible);
                ((ImageView) $.id(R.id.container_status_bar_class_signal).view()).setColorFilter(
                        ContextCompat.getColor(context, R.color.bjysc_net_terrible));
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the base teardown, this stops every presenter stream and drops the presenter's
        // view reference.
        presenter.destroy();
    }
}
