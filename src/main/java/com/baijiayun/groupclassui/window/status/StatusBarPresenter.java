/*
 * Drives a group-class status bar. It shows the room title and rebuilds a class-time line once per
 * second. While a class is running, it turns sending and receiving RTC statistics into loss-rate,
 * bitrate and overall quality readings, which it pushes to the view. setRouter must run before
 * subscribe, because subscribe reads the live room through the router at once. Room-level
 * subscriptions live in a composite disposable, while the three rate streams are held apart so
 * class start can restart them and class end can stop them. All view updates are observed on the
 * Android main thread.
 */
package com.baijiayun.groupclassui.window.status;

import android.content.Context;

import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.wrapper.LPRecorder;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatusBarPresenter implements StatusBarContract.Presenter {

    private IRouter iRouter;

    private StatusBarContract.View view;

    /**
     * Holds the class start, class end, real start time and per-second clock subscriptions.
     * unSubscribe clears it so a later subscribe can add to it again, while destroy disposes it
     * for good.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The rate-stream handles are kept outside compositeDisposable so startRateDisposable and the
     * class-end handler can replace or drop them without touching the room subscriptions.
     */
    private Disposable disposableOfUpLinkLossRate;
    private Disposable disposableOfDownLinkLossRate;
    private Disposable disposableOfTimer;

    /**
     * Scheduled start in seconds: the room info's startTimets divided by 1000, so it compares
     * directly with Date().getTime() / 1000.
     */
    private long startTimeTs = 0;
    /**
     * Starts equal to startTimeTs. The per-second clock treats any difference from startTimeTs as
     * the sign that a real start time has arrived.
     */
    private long realStartTime = 0;

    private Context context;
    /**
     * Set by startRateDisposable and cleared on class end. Together with realStartTime, it picks
     * which class-time text is built.
     */
    private boolean classIsStart = false;
    private boolean isStudyRoom = false;

    /**
     * Last elapsed class time, formatted. It is kept so the ended text can keep showing the
     * duration reached while the class ran. It starts as formatted zero.
     */
    private String courseDuration = BaseUIUtils.formatTimeByLong(0);

    /**
     * Each uplink or downlink sample sets its flag, and the five-second watchdog clears both. A
     * flag that is still false at the next tick means no sample arrived in that window.
     */
    private boolean isUpLinkChanged;
    private boolean isDownLinkChanged;
    /**
     * Last combined quality per direction, or null when there is none. Both are always sent to the
     * view together so that one direction's update keeps the other's value.
     */
    private LPConstants.MediaNetworkQuality worstUpNetworkQuality, worstDownNetworkQuality;

    StatusBarPresenter(StatusBarContract.View view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Reads the title, scheduled start and study-room flag from the live room. It starts the rate
     * streams at once if the class is already running, then subscribes to class start, class end,
     * real start time and a one-second clock.
     */
    @Override
    public void subscribe() {
        //显示课程名字
        view.showClassName(iRouter.getLiveRoom().getRoomInfo().title);
        //开始时间
        startTimeTs = iRouter.getLiveRoom().getRoomInfo().startTimets / 1000;
        //真实时间
        realStartTime = startTimeTs;
        //是否是自习室
        isStudyRoom = iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom();

        // Covers a class that is already running when subscribe is called; later starts arrive
        // through the class-start stream below.
        if (iRouter.getLiveRoom().isClassStarted()) {
            startRateDisposable();
        }

        // 直播开始订阅
        compositeDisposable.add(iRouter.getLiveRoom().getObservableOfClassStart()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> startRateDisposable()));

        // 直播结束取消订阅
        compositeDisposable.add(iRouter.getLiveRoom().getObservableOfClassEnd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> {
                    // The rate streams are stopped before the view is reset, so no queued sample
                    // repaints network state afterwards.
                    stopRateDisposable();
                    classIsStart = false;
                    view.showResetStatusBarText();
                }));

        //订阅真实时间
        compositeDisposable.add(iRouter.getLiveRoom().getObservableOfRealStartTime()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(startTime -> {
                    // Converted to seconds like startTimeTs. From here on, the clock's first two
                    // branches compare against it.
                    realStartTime = startTime / 1000;
                }));

        // 每秒刷新课程时间
        compositeDisposable.add(Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    // Current time in whole seconds since the epoch.
                    long nowTime = new Date().getTime() / 1000;
                    String classTimeStr;
                    //已结束
                    if (realStartTime != startTimeTs && !classIsStart) {
                        // A real start is known but the class is no longer running, so the ended
                        // text carries the frozen courseDuration, the last value computed while
                        // running rather than a growing one.
                        classTimeStr = context.getString(R.string.bjysc_status_bar_class_has_end) + " " + courseDuration;
                    } else if (realStartTime != startTimeTs) {
                        //开始了
                        courseDuration = BaseUIUtils.formatTimeByLong(nowTime - realStartTime);
                        // Study rooms use a different elapsed-time label from ordinary classes.
                        // The same choice repeats in the fallback branches below.
                        String classStartStr = isStudyRoom ? context.getString(R.string.bjysc_status_bar_class_has_use) : context.getString(R.string.bjysc_status_bar_class_has_start);
                        classTimeStr = classStartStr + " " + courseDuration;
                    } else {
                        //真实开始时间未更新
                        if (!classIsStart) {
                            // No real start yet and the class is not running. If the scheduled
                            // start has passed, this shows the overtime text with the seconds
                            // since it; otherwise it shows the countdown. Example: start 1000, now
                            // 940 gives the countdown prefix with 60 seconds formatted.
                            classTimeStr = startTimeTs < nowTime ? context.getString(R.string.bjysc_status_bar_overtime) + " " + BaseUIUtils.formatTimeByLong(nowTime - startTimeTs) :
                                    context.getString(R.string.bjysc_status_bar_distance_from_class) + " " + BaseUIUtils.formatTimeByLong(startTimeTs - nowTime);
                        } else {
                            // The class is running but the real start never moved off the
                            // scheduled one. Time counts from that start when it is non-zero and
                            // already past; otherwise zero is shown.
                            if (realStartTime != 0 && nowTime > realStartTime) {
                                courseDuration = BaseUIUtils.formatTimeByLong(nowTime - realStartTime);
                                String classStartStr = isStudyRoom ? context.getString(R.string.bjysc_status_bar_class_has_use) : context.getString(R.string.bjysc_status_bar_class_has_start);
                                classTimeStr = classStartStr + " " + courseDuration;
                            } else {
                                String classStartStr = isStudyRoom ? context.getString(R.string.bjysc_status_bar_class_has_use) : context.getString(R.string.bjysc_status_bar_class_has_start);
                                classTimeStr = classStartStr + " " + BaseUIUtils.formatTimeByLong(0);
                            }
                        }
                    }
                    // The window colours this text by its prefix, so the resource strings used
                    // above must stay at the start of the text.
                    view.showClassTime(classTimeStr);
                }));

    }

    /**
     * Marks the class as started and (re)creates the uplink, downlink and watchdog streams. The
     * earlier set is disposed first, so repeated start events do not stack subscriptions.
     */
    private void startRateDisposable() {

        classIsStart = true;
        stopRateDisposable();
        // 获取上行丢包率
        disposableOfUpLinkLossRate = iRouter.getLiveRoom().getRecorder().getObservableOfUpPacketLossRate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bjyUpStreamStats -> {
                    isUpLinkChanged = true;
                    LPRecorder recorder = iRouter.getLiveRoom().getRecorder();
                    if (recorder != null) {
                        // Uplink loss is taken from the video figures when video is attached,
                        // otherwise from audio. A null recorder skips the sample, but the changed
                        // flag is already set.
                        boolean isVideoAttached = recorder.isVideoAttached();
                        recorder.isAudioAttached();
                        double upLinkLossRate = isVideoAttached ? bjyUpStreamStats.videoPacketsLostRateSent :
                                bjyUpStreamStats.audioPacketsLostRateSent;
                        LPConstants.MediaNetworkQuality upLinkNetStatus = getNetworkQualityByLossRate(upLinkLossRate);
                        view.showUpLinkLossRate(upLinkLossRate, upLinkNetStatus);
                        //视频码率
                        double videoBitrate = bjyUpStreamStats.videoBitrateSent;
                        //音频码率
                        double audioBitrate = bjyUpStreamStats.audioBitrateSent;
                        LPConstants.MediaNetworkQuality videoNetWorkQuality = getNetworkQualityByVideoBitRate(videoBitrate);
                        LPConstants.MediaNetworkQuality audioNetWorkQuality = getNetworkQualityByAudioBitRate(audioBitrate);
                        view.showUpVideoBitrate(videoBitrate, videoNetWorkQuality);
                        view.showUpAudioBitrate(audioBitrate, audioNetWorkQuality);

                        // The uplink quality is the worst of the loss, video-bitrate and
                        // audio-bitrate grades, where worst means the larger getQuality(). It is
                        // sent together with the stored downlink value.
                        worstUpNetworkQuality = getWorseNetworkQuality(upLinkNetStatus, getWorseNetworkQuality(videoNetWorkQuality, audioNetWorkQuality));
                        view.updateWorstNetworkQuality(worstUpNetworkQuality, worstDownNetworkQuality);
                    }
                });

        // 获取下行丢包率
        disposableOfDownLinkLossRate = iRouter.getLiveRoom().getPlayer().getObservableOfDownLinkLossRate()
                .buffer(1, TimeUnit.SECONDS)
                .filter(remoteStreamStats -> remoteStreamStats.size() > 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(remoteStreamStats -> {
                    // Samples are buffered per second and empty buffers are dropped upstream, so
                    // the divisions below never divide by zero. Each buffer is averaged over its
                    // entries: two samples with video loss 2 and 6 give 4, which maps to GOOD.
                    isDownLinkChanged = true;
                    double sum = 0;
                    double sumVideoBitrate = 0;
                    double sumAudioBitrate = 0;
                    for (BJYRtcEventObserver.RemoteStreamStats stats : (List<BJYRtcEventObserver.RemoteStreamStats>) remoteStreamStats) {
                        sum = sum + stats.receivedVideoLostRate;
                        sumVideoBitrate = sumVideoBitrate + stats.receivedVideoBitrate;
                        sumAudioBitrate = sumAudioBitrate + stats.receivedAudioBitrate;
                    }
                    double lossRate = sum / remoteStreamStats.size();
                    //视频码率
                    double videoBitrate = sumVideoBitrate / remoteStreamStats.size();
                    //音频码率
                    double audioBitrate = sumAudioBitrate / remoteStreamStats.size();
                    LPConstants.MediaNetworkQuality videoNetWorkQuality = getNetworkQualityByVideoBitRate(videoBitrate);
                    LPConstants.MediaNetworkQuality audioNetWorkQuality = getNetworkQualityByAudioBitRate(audioBitrate);
                    LPConstants.MediaNetworkQuality downLinkNetStatus = getNetworkQualityByLossRate(lossRate);
                    view.showDownLinkLossRate(lossRate, downLinkNetStatus);
                    view.showDownVideoBitrate(videoBitrate, videoNetWorkQuality);
                    view.showDownAudioBitrate(audioBitrate, audioNetWorkQuality);

                    // Combined the same way as the uplink, with the stored uplink value sent
                    // alongside.
                    worstDownNetworkQuality = getWorseNetworkQuality(downLinkNetStatus, getWorseNetworkQuality(videoNetWorkQuality, audioNetWorkQuality));
                    view.updateWorstNetworkQuality(worstUpNetworkQuality, worstDownNetworkQuality);
                });

        // 长时间未收到数据时重置丢包率和码率
        disposableOfTimer = Observable.interval(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    // Ticks every 5 seconds, the first one 5 s after start. A direction with no
                    // sample since the previous tick shows -1 readings and has its worst quality
                    // cleared. When both become null, the view falls back to its reset text.
                    if (!isUpLinkChanged) {
                        view.showUpLinkLossRate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        view.showUpVideoBitrate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        view.showUpAudioBitrate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        worstUpNetworkQuality = null;
                        view.updateWorstNetworkQuality(worstUpNetworkQuality, worstDownNetworkQuality);
                    }
                    if (!isDownLinkChanged) {
                        view.showDownLinkLossRate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        view.showDownVideoBitrate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        view.showDownAudioBitrate(-1, LPConstants.MediaNetworkQuality.EXCELLENT);
                        worstDownNetworkQuality = null;
                        view.updateWorstNetworkQuality(worstUpNetworkQuality, worstDownNetworkQuality);
                    }

                    // Both flags are cleared after each check, so the next window starts with no
                    // samples counted.
                    isUpLinkChanged = false;
                    isDownLinkChanged = false;
                });
    }

    /**
     * Disposes only the three rate streams; the room subscriptions in compositeDisposable stay
     * active.
     */
    private void stopRateDisposable() {
        RxUtils.dispose(disposableOfUpLinkLossRate);
        RxUtils.dispose(disposableOfDownLinkLossRate);
        RxUtils.dispose(disposableOfTimer);
    }

    @Override
    public void help() {
        // help, setting and exit only post true on the router subject for their key; whatever
        // listens to that key does the work.
        iRouter.getSubjectByKey(EventKey.HelpWindow).onNext(true);
    }

    @Override
    public void setting() {
        iRouter.getSubjectByKey(EventKey.SettingWindow).onNext(true);
    }

    @Override
    public void exit() {
        iRouter.getSubjectByKey(EventKey.CloseDialog).onNext(true);
    }

    @Override
    public void setRouter(IRouter iRouter) {
        // Must be called before subscribe, which dereferences iRouter immediately.
        this.iRouter = iRouter;
    }

    @Override
    public void unSubscribe() {
        RxUtils.dispose(disposableOfUpLinkLossRate);
        RxUtils.dispose(disposableOfDownLinkLossRate);
        RxUtils.dispose(disposableOfTimer);
        // Uses clear rather than dispose, so the composite stays usable when subscribe runs again
        // on the next active room status.
        compositeDisposable.clear();
    }

    @Override
    public void destroy() {
        unSubscribe();
        // After dispose, the composite rejects any later additions. The view reference is dropped
        // only once every stream has been stopped.
        compositeDisposable.dispose();
        this.view = null;
    }


    /**
     * 根据丢包率，判断网络状态
     *
     * @param lossRate 丢包率
     * @return
     */
    private LPConstants.MediaNetworkQuality getNetworkQualityByLossRate(double lossRate) {
        // Zero, negative or NaN loss matches no range and stays EXCELLENT. Otherwise: above 0 and
        // below 1 is EXCELLENT, 1 up to 5 is GOOD, 5 up to 10 is BAD, and 10 or more is TERRIBLE.
        // Example: 7.5 gives BAD.
        LPConstants.MediaNetworkQuality status = LPConstants.MediaNetworkQuality.EXCELLENT;
        if (lossRate > 0 && lossRate < 1) {
            status = LPConstants.MediaNetworkQuality.EXCELLENT;
        } else if (lossRate >= 1 && lossRate < 5) {
            status = LPConstants.MediaNetworkQuality.GOOD;
        } else if (lossRate >= 5 && lossRate < 10) {
            status = LPConstants.MediaNetworkQuality.BAD;
        } else if (lossRate >= 10) {
            status = LPConstants.MediaNetworkQuality.TERRIBLE;
        }
        return status;
    }

    /**
     * 根据码率，判断视频网络状态
     */
    private LPConstants.MediaNetworkQuality getNetworkQualityByVideoBitRate(double bitRate) {
        // A zero or negative bitrate stays EXCELLENT. Otherwise: below 50 is TERRIBLE, 50 up to
        // 100 is BAD, 100 up to 300 is GOOD, and 300 or more is EXCELLENT. Example: 120 gives
        // GOOD.
        LPConstants.MediaNetworkQuality status = LPConstants.MediaNetworkQuality.EXCELLENT;
        if (bitRate > 0 && bitRate < 50) {
            status = LPConstants.MediaNetworkQuality.TERRIBLE;
        } else if (bitRate >= 50 && bitRate < 100) {
            status = LPConstants.MediaNetworkQuality.BAD;
        } else if (bitRate >= 100 && bitRate < 300) {
            status = LPConstants.MediaNetworkQuality.GOOD;
        } else if (bitRate >= 300) {
            status = LPConstants.MediaNetworkQuality.EXCELLENT;
        }
        return status;
    }

    /**
     * 根据码率，判断音频网络状态
     */
    private LPConstants.MediaNetworkQuality getNetworkQualityByAudioBitRate(double bitRate) {
        // Same scheme with audio thresholds of 10, 15 and 20: 12 gives BAD, and 0 stays EXCELLENT.
        LPConstants.MediaNetworkQuality status = LPConstants.MediaNetworkQuality.EXCELLENT;
        if (bitRate > 0 && bitRate < 10) {
            status = LPConstants.MediaNetworkQuality.TERRIBLE;
        } else if (bitRate >= 10 && bitRate < 15) {
            status = LPConstants.MediaNetworkQuality.BAD;
        } else if (bitRate >= 15 && bitRate < 20) {
            status = LPConstants.MediaNetworkQuality.GOOD;
        } else if (bitRate >= 20) {
            status = LPConstants.MediaNetworkQuality.EXCELLENT;
        }
        return status;
    }


    /**
     * Returns the argument with the larger getQuality(), or the second on a tie. Both arguments
     * must be non-null; the three graders above never return null.
     */
    private LPConstants.MediaNetworkQuality getWorseNetworkQuality(LPConstants.MediaNetworkQuality lpMediaNetworkQuality1
            , LPConstants.MediaNetworkQuality lpMediaNetworkQuality2) {
        return lpMediaNetworkQuality1.getQuality() > lpMediaNetworkQuality2.getQuality() ?
                lpMediaNetworkQuality1 : lpMediaNetworkQuality2;
    }
}
