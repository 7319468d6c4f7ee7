/*
 * A popup window that shows the device's brand, model and IP address plus live packet-loss rates
 * and audio and video bitrates for the up and down links. A StatusBarPresenter, built with this
 * window as its view, gets the router and is subscribed during construction; from then on it calls
 * the show* callbacks. Each callback writes formatted text into the inflated layout and tints the
 * matching icon by quality. Class name, class time, worst-quality and reset callbacks do nothing
 * here. Call onDestroy to destroy the presenter.
 */
package com.baijiayun.groupclassui.window.status

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.baijiayun.bjyutils.drawable.DrawableBuilder
import com.baijiayun.groupclassui.R
import com.baijiayun.groupclassui.global.IRouter
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.utils.ThemeDataUtil
import com.baijiayun.liveuibase.utils.NetworkUtils
import com.baijiayun.liveuibase.widgets.popupwindow.BaseAutoArrangePopupWindow

import java.util.Locale

class NetworkPopuwindow(context: Context?,
                        router: IRouter) : BaseAutoArrangePopupWindow(context), StatusBarContract.View {

    /**
     * Inflated with no parent on first access, which happens in initView during construction.
     * Every later findViewById looks inside this one view tree.
     */
    private val container by lazy {
        View.inflate(context, R.layout.bjy_group_network_window,
                null)
    }

    /**
     * The presenter gets this window as its view, so its updates land in the show* overrides
     * below.
     */
    private val statusBarPresenter: StatusBarPresenter by lazy {
        StatusBarPresenter(this, context)
    }

    /**
     * This block must stay below both lazy properties. Kotlin runs property initializers and init
     * blocks in declaration order, so moving it above them would leave their delegates unset when
     * initView reads them.
     */
    init {
        initView(router)
    }

    /**
     * Empty override; this window keeps no view-data map.
     */
    override fun initViewDataHashMap() {}

    @SuppressLint("SetTextI18n")
    private fun initView(router: IRouter) {
        // The router is handed over before subscribe(), and subscribing here means stats can
        // arrive as soon as the window exists. The subscription lives until onDestroy calls
        // destroy().
        statusBarPresenter.setRouter(router)
        statusBarPresenter.subscribe()
        setDirectionMode(1)
        // The background combines a rounded corner from the common radius dimension, a 1-pixel
        // stroke and a fill colour taken from the theme attribute.
        container?.background = DrawableBuilder()
                .cornerRadius(context.resources.getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                .strokeColor(ContextCompat.getColor(context, R.color.base_bg_stroke_10))
                .strokeWidth(1)
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                .build()
        // Fixed device details are filled once here and are not refreshed later.
        container.findViewById<TextView>(R.id.window_network_device_type_value).text = "${Build.BRAND} ${Build.MODEL}"
        container.findViewById<TextView>(R.id.window_network_device_ip_value).text = NetworkUtils.getIPAddress(context)

        // Only now is the populated layout passed to the base popup as its content.
        createView(container, false)
    }

    /**
     * The owner must call this when the window is no longer needed, because nothing else here
     * destroys the presenter.
     */
    fun onDestroy() {
        statusBarPresenter.destroy()
    }

    override fun show(anchor: View) {
        showWithViewOfDirection(anchor, -2)
    }

    /**
     * Ignored, because this window creates and holds its own presenter.
     */
    override fun setPresenter(presenter: StatusBarContract.Presenter) {
    }

    override fun showClassName(className: String) {}

    override fun showClassTime(classTime: String) {}

    @SuppressLint("SetTextI18n")
    override fun showUpLinkLossRate(upLossRate: Double, upLinkNetStatus: LPConstants.MediaNetworkQuality) {
        // A rate of -1 or below means no data. The text becomes "- -", the icon gets the unknown
        // tint, and the quality argument is not used. Otherwise the rate is printed with two
        // decimals and a percent sign, for example 12.5 becomes "12.50%". Locale.CHINA keeps a dot
        // as the decimal separator whatever the device locale.
        if (upLossRate <= -1) {
            container.findViewById<TextView>(R.id.window_network_loss_rate_up_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_up_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_loss_rate_up_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", upLossRate)}%"
            val upLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_up_link_icon)
            updateNetworkStatusIcon(upLinkNetWorkIcon, upLinkNetStatus)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showDownLinkLossRate(downLossRate: Double, downLinkNetStatus: LPConstants.MediaNetworkQuality) {
        // Same rule as the up-link loss rate, applied to the down-link views.
        if (downLossRate <= -1) {
            container.findViewById<TextView>(R.id.window_network_loss_rate_down_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_down_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_loss_rate_down_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", downLossRate)}%"
            val downLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_loss_rate_down_link_icon)
            updateNetworkStatusIcon(downLinkNetWorkIcon, downLinkNetStatus)
        }
    }

    /**
     * Bitrates use the same -1 no-data rule but carry a "kbps" suffix, for example 512.0 becomes
     * "512.00kbps".
     */
    override fun showUpVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (videoBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_video_up_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_video_up_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_video_up_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", videoBitrate)}kbps"
            val upLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_video_up_link_icon)
            updateNetworkStatusIcon(upLinkNetWorkIcon, videoNetWorkQuality)
        }
    }

    /**
     * Up-link audio, handled the same way as up-link video.
     */
    override fun showUpAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (audioBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_audio_up_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_audio_up_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_audio_up_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", audioBitrate)}kbps"
            val upLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_audio_up_link_icon)
            updateNetworkStatusIcon(upLinkNetWorkIcon, audioNetWorkQuality)
        }
    }

    /**
     * Down-link video, using the down-link view ids.
     */
    override fun showDownVideoBitrate(videoBitrate: Double, videoNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (videoBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_video_down_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_video_down_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_video_down_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", videoBitrate)}kbps"
            val downLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_video_down_link_icon)
            updateNetworkStatusIcon(downLinkNetWorkIcon, videoNetWorkQuality)
        }
    }

    /**
     * Down-link audio, using the down-link view ids.
     */
    override fun showDownAudioBitrate(audioBitrate: Double, audioNetWorkQuality: LPConstants.MediaNetworkQuality) {
        if (audioBitrate <= -1) {
            container.findViewById<TextView>(R.id.window_network_audio_down_link_value).text = "- -"
            container.findViewById<AppCompatImageView>(R.id.window_network_audio_down_link_icon).setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_unknown))
        } else {
            container.findViewById<TextView>(R.id.window_network_audio_down_link_value)
                    .text = "${String.format(Locale.CHINA, "%.2f", audioBitrate)}kbps"
            val downLinkNetWorkIcon = container.findViewById<AppCompatImageView>(R.id.window_network_audio_down_link_icon)
            updateNetworkStatusIcon(downLinkNetWorkIcon, audioNetWorkQuality)
        }
    }

    /**
     * Worst-quality updates are ignored here.
     */
    override fun updateWorstNetworkQuality(quality1: LPConstants.MediaNetworkQuality?, quality2: LPConstants.MediaNetworkQuality?) {}

    /**
     * Each quality gets the status bar's tint for it; any other value leaves the icon's current
     * filter as it was.
     */
    private fun updateNetworkStatusIcon(netWorkIcon: AppCompatImageView, netStatus: LPConstants.MediaNetworkQuality) {
        when (netStatus) {
            LPConstants.MediaNetworkQuality.EXCELLENT -> {
                // Names shift by one step: EXCELLENT gets the "good" colour and GOOD gets the
                // "normal" colour.
                netWorkIcon.setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_good))
            }
            LPConstants.MediaNetworkQuality.GOOD -> {
                netWorkIcon.setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_normal))
            }
            LPConstants.MediaNetworkQuality.BAD -> {
                netWorkIcon.setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_bad))
            }
            LPConstants.MediaNetworkQuality.TERRIBLE -> {
                netWorkIcon.setColorFilter(ContextCompat.getColor(context, R.color.bjysc_net_terrible))
            }
            else -> {}
        }
    }

    /**
     * No status text to reset in this window.
     */
    override fun showResetStatusBarText() {
    }
}
