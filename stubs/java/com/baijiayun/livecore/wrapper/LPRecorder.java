// Stand-in for the SDK's LPRecorder: the local publisher; keeps the camera/mic/publish state (no devices) and tells the room.
package com.baijiayun.livecore.wrapper;

import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.viewmodels.debug.IDebugLink;
import com.baijiayun.livecore.wrapper.impl.LPCameraView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class LPRecorder implements IDebugLink {
    private final LiveRoom liveRoom;
    private final BehaviorSubject<Boolean> cameraOn = BehaviorSubject.createDefault(false);
    private final BehaviorSubject<Boolean> micOn = BehaviorSubject.createDefault(false);
    /** There is no network: no loss-rate samples come. */
    private final PublishSubject<BJYRtcEventObserver.LocalStreamStats> upPacketLossRate = PublishSubject.create();
    private final PublishSubject<Boolean> debugStateUI = PublishSubject.create();
    private boolean videoAttached;
    private boolean audioAttached;
    private boolean publishing;
    private boolean screenSharing;
    private boolean frontCamera = true;
    private LPCameraView preview;
    private LPConstants.LPResolutionType captureDefinition = LPConstants.LPResolutionType.LOW;

    public LPRecorder(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    public Flowable<Boolean> getObservableOfCameraOn() { return cameraOn.toFlowable(BackpressureStrategy.LATEST); }
    public Flowable<Boolean> getObservableOfMicOn() { return micOn.toFlowable(BackpressureStrategy.LATEST); }
    public Observable<BJYRtcEventObserver.LocalStreamStats> getObservableOfUpPacketLossRate() { return upPacketLossRate; }

    @Override
    public Observable<Boolean> getObservableDebugStateUI() { return debugStateUI; }

    public boolean isVideoAttached() { return videoAttached; }
    public boolean isAudioAttached() { return audioAttached; }
    public boolean isScreenSharing() { return screenSharing; }

    private void changed() {
        if (publishing && liveRoom.isJoined()) liveRoom.getSpeakQueueVM().publishMedia(videoAttached, audioAttached);
    }

    public void publish() {
        if (publishing) return;
        publishing = true;
        changed();
    }

    public void stopPublishing() {
        if (!publishing) return;
        publishing = false;
        if (liveRoom.isJoined()) liveRoom.getSpeakQueueVM().publishMedia(false, false);
    }

    public void attachVideo() {
        setVideo(true);
        changed();
    }

    public void detachVideo() {
        setVideo(false);
        screenSharing = false;
        changed();
    }

    public void attachAudio() {
        setAudio(true);
        changed();
    }

    public void detachAudio() {
        setAudio(false);
        changed();
    }

    public void attachAVideo() {
        setVideo(true);
        setAudio(true);
        changed();
    }

    public void detachAVideo() {
        setVideo(false);
        setAudio(false);
        screenSharing = false;
        changed();
    }

    private void setVideo(boolean on) {
        if (videoAttached == on) return;
        videoAttached = on;
        cameraOn.onNext(on);
    }

    private void setAudio(boolean on) {
        if (audioAttached == on) return;
        audioAttached = on;
        micOn.onNext(on);
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void stopScreenCapture() {
        if (!screenSharing) return;
        screenSharing = false;
        setVideo(false);
        changed();
    }

    /** The resolution the camera would capture at. */
    public void setCaptureVideoDefinition(LPConstants.LPResolutionType definition) {
        if (definition != null) captureDefinition = definition;
    }

    public void setPreview(LPCameraView preview) {
        this.preview = preview;
    }

    /** On leaving the room: camera and mic off, nothing published. */
    public void release() {
        stopPublishing();
        setVideo(false);
        setAudio(false);
        screenSharing = false;
    }
}
