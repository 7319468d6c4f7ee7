// Stand-in for the SDK's LPPlayer: plays the room's remote streams and courseware streams as state (no decoding), reporting to its listeners.
package com.baijiayun.livecore.wrapper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baijiayun.bjyrtcengine.BJYRtcEventObserver;
import com.baijiayun.bjyrtcengine.Defines;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.LPMediaModel;
import com.baijiayun.livecore.wrapper.impl.LPVideoView;
import com.baijiayun.livecore.wrapper.listener.LPPlayerListener;
import com.baijiayun.livecore.wrapper.listener.LPRTMPPlayerListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LPPlayer {
    private final LiveRoom liveRoom;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LPPlayerListener> listeners = new CopyOnWriteArrayList<>();
    /** There is no network: no loss-rate samples come. */
    private final PublishSubject<BJYRtcEventObserver.RemoteStreamStats> downLinkLossRate = PublishSubject.create();
    /** mediaId -> the LPVideoView it plays in (null = audio only). */
    private final Map<String, LPVideoView> playing = new HashMap<>();
    private final Set<String> videoMuted = new HashSet<>();
    private final Set<String> audioMuted = new HashSet<>();
    private final Map<String, Defines.BJYRtcCommon.DualStreamType> streamTypes = new HashMap<>();
    /** Courseware streams by fid. */
    private final Map<String, Rtmp> rtmp = new HashMap<>();

    private static class Rtmp {
        long positionMs;
        long resumedAt = -1;
        float rate = 1f;
        /** The media's length (the room's media list), 0 = unknown; the clock stops there. */
        int durationS;
        Runnable end;

        long position() {
            long ms = resumedAt < 0 ? positionMs : positionMs + (long) ((SystemClock.uptimeMillis() - resumedAt) * rate);
            return durationS > 0 ? Math.min(ms, durationS * 1000L) : ms;
        }

        void pause() {
            positionMs = position();
            resumedAt = -1;
        }

        void resume() {
            if (resumedAt < 0) resumedAt = SystemClock.uptimeMillis();
        }
    }

    public LPPlayer(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private void tell(Consumer<LPPlayerListener> call) {
        handler.post(() -> {
            for (LPPlayerListener l : listeners) call.accept(l);
        });
    }

    public Observable<BJYRtcEventObserver.RemoteStreamStats> getObservableOfDownLinkLossRate() { return downLinkLossRate; }

    /** userId -> what that user publishes now. */
    public Map<String, LPMediaModel> getChmUserMediaModel() {
        Map<String, LPMediaModel> map = new ConcurrentHashMap<>();
        LocalRoom room = liveRoom.getLocalRoom();
        for (String userId : room.media.keySet()) {
            if (room.user(userId) != null) map.put(userId, room.mediaModel(userId));
        }
        return map;
    }

    public boolean isVideoPlaying(String mediaId) {
        return playing.get(mediaId) != null && !videoMuted.contains(mediaId);
    }

    public void playVideo(String mediaId, LPVideoView view) {
        playing.put(mediaId, view);
        tell(l -> l.onPlayVideoSuccess(mediaId));
    }

    public void playAudio(String mediaId) {
        playing.put(mediaId, null);
        tell(l -> l.onPlayAudioSuccess(mediaId));
    }

    public void playAVClose(String mediaId) {
        if (!playing.containsKey(mediaId)) return;
        playing.remove(mediaId);
        videoMuted.remove(mediaId);
        audioMuted.remove(mediaId);
        tell(l -> l.onPlayClose(mediaId));
    }

    public void muteRemoteVideo(String mediaId, boolean mute) {
        if (mute) videoMuted.add(mediaId); else videoMuted.remove(mediaId);
    }

    public void muteRemoteAudio(String mediaId, boolean mute) {
        if (mute) audioMuted.add(mediaId); else audioMuted.remove(mediaId);
    }

    public void setRemoteVideoStreamType(String mediaId, Defines.BJYRtcCommon.DualStreamType type) {
        streamTypes.put(mediaId, type);
    }

    public void addPlayerListener(LPPlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removePlayerListener(LPPlayerListener listener) {
        listeners.remove(listener);
    }

    /** (Re)times the stream's end: when a running clock reaches the duration, it stops there and onPlayComplete is told. */
    private void scheduleEnd(String fid, Rtmp stream) {
        if (stream.end != null) handler.removeCallbacks(stream.end);
        if (stream.resumedAt < 0 || stream.durationS <= 0) return;
        stream.end = () -> {
            stream.pause();
            tell(l -> {
                if (l instanceof LPRTMPPlayerListener) ((LPRTMPPlayerListener) l).onPlayComplete(fid);
            });
        };
        handler.postDelayed(stream.end, (long) ((stream.durationS * 1000L - stream.position()) / stream.rate));
    }

    public void playVideoOfRtmpStream(String fid, LPVideoView view) {
        stopRtmpStream(fid);
        Rtmp stream = new Rtmp();
        Integer seconds = liveRoom.getLocalRoom().mediaSeconds.get(fid);
        stream.durationS = seconds == null ? 0 : seconds;
        rtmp.put(fid, stream);
        stream.resume();
        scheduleEnd(fid, stream);
        tell(l -> l.onReadyToPlay(fid));
    }

    public void pauseRtmpStream(String fid) {
        Rtmp stream = rtmp.get(fid);
        if (stream != null) {
            stream.pause();
            scheduleEnd(fid, stream);
        }
    }

    public void resumeRtmpStream(String fid) {
        Rtmp stream = rtmp.get(fid);
        if (stream != null) {
            stream.resume();
            scheduleEnd(fid, stream);
        }
    }

    public void stopRtmpStream(String fid) {
        Rtmp stream = rtmp.remove(fid);
        if (stream != null && stream.end != null) handler.removeCallbacks(stream.end);
    }

    public void seekRtmpStream(String fid, int seconds) {
        Rtmp stream = rtmp.get(fid);
        if (stream == null) return;
        boolean running = stream.resumedAt >= 0;
        stream.positionMs = seconds * 1000L;
        stream.resumedAt = running ? SystemClock.uptimeMillis() : -1;
        scheduleEnd(fid, stream);
        tell(l -> {
            if (l instanceof LPRTMPPlayerListener) ((LPRTMPPlayerListener) l).onSeekComplete(fid);
        });
    }

    public void setRateOfRtmpStream(String fid, float rate) {
        Rtmp stream = rtmp.get(fid);
        if (stream == null) return;
        boolean running = stream.resumedAt >= 0;
        stream.pause();
        stream.rate = rate;
        if (running) stream.resume();
        scheduleEnd(fid, stream);
    }

    /** Seconds, as the room's media list gives them (0 = unknown or not playing). */
    public int getDurationOfRtmpStream(String fid) {
        Rtmp stream = rtmp.get(fid);
        return stream == null ? 0 : stream.durationS;
    }

    /** Seconds played. */
    public int getCurrentPositionOfRtmpStream(String fid) {
        Rtmp stream = rtmp.get(fid);
        return stream == null ? 0 : (int) (stream.position() / 1000);
    }
}
