// Stand-in for the SDK's MediaVM: where video windows sit on the blackboard, and the courseware player's broadcasts, relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class MediaVM {
    private final LiveRoom liveRoom;
    private final PublishSubject<LPPlayerViewUpdateModel> playerViewUpdate = PublishSubject.create();
    /** fid -> {status, rate, seconds} as last broadcast by this user's courseware player. */
    private final Map<String, Object[]> cloudVideo = new HashMap<>();

    public MediaVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    public Observable<LPPlayerViewUpdateModel> getObservableOfPlayerViewUpdate() { return playerViewUpdate; }

    public LPPlayerViewUpdateModel getPlayerViewUpdate() {
        return room().playerView == null ? null : LPPlayerViewUpdateModel.copy(room().playerView);
    }

    /** Every member, the sender included (the server echoes it), gets its own copy. */
    public void requestPlayerViewUpdate(LPPlayerViewUpdateModel model) {
        room().playerView = LPPlayerViewUpdateModel.copy(model);
        for (LiveRoom m : room().members) {
            m.getMediaVM().playerViewUpdate.onNext(LPPlayerViewUpdateModel.copy(model));
        }
    }

    private Object[] cloudVideo(String fid) {
        Object[] state = cloudVideo.get(fid);
        if (state == null) {
            state = new Object[]{LPConstants.LPCloudVideoStatus.NOT_PLAY, 1f, 0};
            cloudVideo.put(fid, state);
        }
        return state;
    }

    public void sendBroadcastOfCloudVideoStatus(String fid, LPConstants.LPCloudVideoStatus status) {
        cloudVideo(fid)[0] = status;
    }

    /** Whether this user's courseware player is playing a media file now. */
    public boolean isCloudVideoPlaying() {
        for (Object[] state : cloudVideo.values()) {
            if (state[0] == LPConstants.LPCloudVideoStatus.PLAYING) return true;
        }
        return false;
    }

    public void sendBroadcastOfCloudVideoSpeed(String fid, float rate) {
        cloudVideo(fid)[1] = rate;
    }

    public void sendBroadcastOfCloudVideoTime(String fid, int seconds) {
        cloudVideo(fid)[2] = seconds;
    }
}
