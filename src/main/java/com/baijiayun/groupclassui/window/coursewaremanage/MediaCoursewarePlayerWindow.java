/*
 * A floating window plays media courseware through the live room's RTMP player and offers
 * play/pause, seeking, speed, loop mode and a playlist. The constructor seeds the playlist with
 * one item, and initView binds the views, registers the player listener and starts playback. Each
 * state change is broadcast to the room through the media view model as status, speed or time. A
 * one-second poll reads position and duration to drive the seek bar and time label. The poll
 * starts when the player reports ready or playback resumes, and it is disposed on pause,
 * completion and stop.
 */
package com.baijiayun.groupclassui.window.coursewaremanage;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.query.QueryPlus;
import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.util.FECompatUtil;
import com.baijiayun.groupclassui.util.InteractiveUtils;
import com.baijiayun.groupclassui.window.BaseTitledWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;
import com.baijiayun.livecore.models.courseware.LPMediaCoursewareModel;
import com.baijiayun.livecore.wrapper.LPPlayer;
import com.baijiayun.livecore.wrapper.impl.LPVideoView;
import com.baijiayun.livecore.wrapper.listener.LPRTMPPlayerListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MediaCoursewarePlayerWindow extends BaseTitledWindow {
    /**
     * Its fid keys every player and broadcast call; pause() sets it to null, and startPlay() does
     * nothing while it is null.
     */
    private LPMediaCoursewareModel currentMediaCourseware;
    /**
     * Backs the list adapter; startPlay(model) appends to it only when indexOf finds no equal
     * entry, and the close button empties it.
     */
    private List<LPMediaCoursewareModel> mediaCoursewareModelList = new ArrayList<>();
    /**
     * Tracks only the menu button's toggle; the single-tap handler hides the list without changing
     * this flag.
     */
    private boolean isShowPlayList;
    /**
     * Row drawn with the highlight background; -1 when no row is selected, as after a NO_LOOP
     * completion.
     */
    private int selectedItemPosition = -1;
    /**
     * Reapplied and rebroadcast by every startPlay(), so the next item keeps the chosen speed.
     */
    private float playRate = 1.0f;
    /**
     * startPlay() and onReadyToPlay set it true and completion sets it false; the play button
     * reads it to choose pause or resume and then flips it.
     */
    private boolean isPlaying;
    /**
     * Last polled position; it doubles as seek bar progress, so progress and max share the
     * player's units.
     */
    private int currentTime;
    private View emptyView;
    private RecyclerView playerListRv;
    private LPVideoView videoView;
    private ImageView playIv, loopIv, menuIv;
    /**
     * The polling subscription; it is disposed before each restart, so only one poll runs at a
     * time.
     */
    private Disposable disposableOfInterval;
    private SeekBar seekBar;
    private TextView playTimeTv;
    private LPPlayer player;
    private TextView rateTv;
    private LPRTMPPlayerListener rtmpPlayerListener;
    private CoursewareListAdapter coursewareListAdapter;
    private enum  LoopType {NO_LOOP, LOOP_IN_ORDER, LOOP_SELF}
    /**
     * Being static, the chosen mode outlives this window and applies to the next one opened in the
     * same process.
     */
    private static LoopType LOOP_TYPE = LoopType.LOOP_IN_ORDER;
    private boolean showTopBottomMenu = true;

    /**
     * The model must be set and listed before initView(), because initView() calls startPlay() and
     * checks the list for emptiness.
     */
    public MediaCoursewarePlayerWindow(Context context, LPMediaCoursewareModel playMedia) {
        super(context);
        currentMediaCourseware = playMedia;
        mediaCoursewareModelList.add(currentMediaCourseware);
        hideContentMask();
        setCanScale(false);
        initView();
        // Applied after initView(), so the window is built fixed in place and cannot be dragged or
        // scaled.
        dragScaleRelativeLayout.setCanScaleOrDrag(false);
    }

    @Override
    protected void onCreateTopView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bjy_group_media_player_top, rlTitleContainer);
    }

    @Override
    protected void onCreateContentView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bjy_group_media_player_content, rlContentContainer);
    }

    @Override
    protected void onCreateFooterView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.bjy_group_media_player_footer, rlFooterContainer);
    }

    @Override
    protected void initTopTitleView() {
        super.initTopTitleView();
        // Three-way toggle: from minimized it restores, from maximized it resets, and otherwise it
        // maximizes; isReceiveOrder is cleared before any of them.
        ivMaxSync.setOnClickListener(l -> {
            isReceiveOrder = false;
            if (isMinInSync) {
                resetMinInSync();
            } else if (isMaxInSync) {
                resetInSync();
            } else {
                maxInSync();
            }
        });

        minIv = dragScaleRelativeLayout.findViewById(R.id.window_titled_min_in_sync_layer);
        minIv.setOnClickListener(v -> minInSync());
    }

    @Override
    public void minInSync() {
        // While minimized, the sync-max button is the way back, and taps no longer toggle the
        // bars.
        ivMaxFull.setVisibility(View.GONE);
        ivMaxSync.setVisibility(View.VISIBLE);
        setOnSingleTapListener(null);
        super.minInSync();
    }

    @Override
    public void resetMinInSync() {
        // Undoes minInSync(): the full-max button and the tap handler that shows and hides the
        // bars come back.
        ivMaxFull.setVisibility(View.VISIBLE);
        setOnSingleTapListener(getSingleTapListener());
        super.resetMinInSync();
        // The player window stays fixed in place after a restore, as it was built.
        dragScaleRelativeLayout.setCanScaleOrDrag(false);
    }

    private void initView() {
        // Fetched first, because initListener() and startPlay() both call it.
        player = iRouter.getLiveRoom().getPlayer();
        title(getString(R.string.bjy_group_media_courseware_player));
        // The constructor has already put one item in the list, so this call inflates nothing.
        setEmptyViewVisibility(mediaCoursewareModelList.isEmpty());
        playerListRv = $.id(R.id.media_player_list_rv).view();
        videoView = $.id(R.id.media_player_videoView).view();
        playIv = $.id(R.id.media_player_play_btn).view();
        playTimeTv = $.id(R.id.media_player_time_tv).view();
        rateTv = $.id(R.id.media_player_rate_tv).view();
        loopIv = $.id(R.id.media_player_loop_iv).view();
        menuIv = $.id(R.id.media_player_menu_iv).view();
        seekBar = $.id(R.id.media_player_seekbar).view();
        playerListRv.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        playerListRv.setLayoutManager(new LinearLayoutManager(context));
        coursewareListAdapter = new CoursewareListAdapter();
        playerListRv.setAdapter(coursewareListAdapter);
        // The icon follows the static mode, which may have been changed in an earlier window.
        switch (LOOP_TYPE) {
            case NO_LOOP:
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_no_loop);
                break;
            case LOOP_SELF:
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_loop_one);
                break;
            case LOOP_IN_ORDER:
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_loop_in_order);
                break;
        }
        // Listeners are registered before startPlay(), so the first onReadyToPlay reaches
        // rtmpPlayerListener and starts polling.
        initListener();
        startPlay();
    }

    private OnSingleTapListener getSingleTapListener(){
        // Each tap flips the title and footer bars; hiding also hides the playlist, but showing
        // the bars does not bring the list back.
        return event -> {
            showTopBottomMenu = !showTopBottomMenu;
            rlTitleContainer.setVisibility(showTopBottomMenu ? View.VISIBLE : View.GONE);
            rlFooterContainer.setVisibility(showTopBottomMenu ? View.VISIBLE : View.GONE);
            if (!showTopBottomMenu){
                playerListRv.setVisibility(View.GONE);
            }
        };
    }

    private void initListener() {
        // Moving or scaling the window publishes the new player position on the MoveVideoWindow
        // subject.
        setOnWindowRepositionListener(new OnWindowRepositionListener() {
            @Override
            public void onWindowMove(int x, int y) {
                iRouter.getSubjectByKey(EventKey.MoveVideoWindow).onNext(getPlayerPosition());
            }

            @Override
            public void OnWindowScale(int width, int height) {
                iRouter.getSubjectByKey(EventKey.MoveVideoWindow).onNext(getPlayerPosition());
            }
        });
        setOnSingleTapListener(getSingleTapListener());
        rtmpPlayerListener = new LPRTMPPlayerListener() {
            @Override
            public void onBufferingUpdate(String mediaId, int percent) {

            }

            @Override
            public void onPlayComplete(String mediaId) {
                // The label and seek bar are pinned to the full duration and polling stops before
                // the loop mode decides what comes next; for a duration of 90, the label shows the
                // formatted 90 twice.
                isPlaying = false;
                int duration = player.getDurationOfRtmpStream(mediaId);
                playTimeTv.setText(context.getString(R.string.bjy_group_media_time,
                        InteractiveUtils.formatDuration(duration),
                        InteractiveUtils.formatDuration(duration)));
                seekBar.setProgress(duration);
                RxUtils.dispose(disposableOfInterval);
                switch (LOOP_TYPE) {
                    case NO_LOOP:
                        // NO_LOOP: the empty view covers the video, the controls are hidden, the
                        // highlight is cleared and NOT_PLAY is broadcast; currentMediaCourseware
                        // stays set.
                        setEmptyViewVisibility(true);
                        seekBar.setProgress(0);
                        playIv.setVisibility(View.GONE);
                        playTimeTv.setVisibility(View.GONE);
                        coursewareListAdapter.notifyItemChanged(selectedItemPosition);
                        selectedItemPosition = -1;
                        iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.NOT_PLAY);
                        break;
                    case LOOP_SELF:
                        // LOOP_SELF: NOT_PLAY is broadcast, then startPlay() reopens the same fid
                        // and broadcasts PLAYING again.
                        iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.NOT_PLAY);
                        startPlay();
                        break;
                    case LOOP_IN_ORDER:
                        // With a single item the next index wraps back to the same fid, so
                        // NOT_PLAY is sent first, as in LOOP_SELF.
                        if (mediaCoursewareModelList.size() == 1) {
                            iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.NOT_PLAY);
                        }
                        // For three items with the current one at index 2, getNextMediaId returns
                        // (2+1)%3 = 0, and playback wraps to the first item.
                        int nextIndex = getNextMediaId(currentMediaCourseware.videoInfo.fid);
                        coursewareListAdapter.notifyItemChanged(selectedItemPosition);
                        selectedItemPosition = nextIndex;
                        coursewareListAdapter.notifyItemChanged(selectedItemPosition);
                        currentMediaCourseware = mediaCoursewareModelList.get(nextIndex);
                        startPlay();
                }
            }

            @Override
            public void onSeekComplete(String mediaId) {

            }

            @Override
            public void onReadyToPlay(String mediaId) {
                // startPlay() does not start polling itself; polling waits until the player
                // signals it is ready.
                isPlaying = true;
                startInterval();
            }
        };
        player.addPlayerListener(rtmpPlayerListener);
        playIv.setOnClickListener(v -> {
            // Pausing stops the poll, pauses the stream and broadcasts PAUSE; resuming restarts
            // the poll at once and broadcasts PLAYING; the flag flips after either branch.
            if (isPlaying) {
                RxUtils.dispose(disposableOfInterval);
                player.pauseRtmpStream(currentMediaCourseware.videoInfo.fid);
                iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.PAUSE);
                playIv.setImageResource(R.drawable.bjy_group_ic_media_player_play);
            } else {
                player.resumeRtmpStream(currentMediaCourseware.videoInfo.fid);
                startInterval();
                iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.PLAYING);
                playIv.setImageResource(R.drawable.bjy_group_ic_media_player_pause);
            }
            isPlaying = !isPlaying;
        });
        ivClose.setOnClickListener(v -> {
            // Only the list is cleared and the close event is published; stopping the stream and
            // unregistering the listener happen in onDestroy().
            mediaCoursewareModelList.clear();
            iRouter.getSubjectByKey(EventKey.closeMediaPlayerWindow).onNext(true);
        });
        rateTv.setOnClickListener(v -> {
            // A new popup is built on each click. It is 80dp wide and centered under rateTv: with
            // rateTv 40dp wide, the horizontal offset is -(80-40)/2 = -20dp.
            ListPopupWindow listPopupWindow = new ListPopupWindow(context);
            List<String> rateList = Arrays.asList("0.75x", "1.00x", "1.25x", "1.50x", "2.00x");
            listPopupWindow.setAdapter(new ArrayAdapter<>(context, R.layout.bjy_group_media_player_rate_item_layout, rateList));
            listPopupWindow.setWidth(UtilsKt.getDp(80));
            listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            listPopupWindow.setAnchorView(rateTv);
            listPopupWindow.setHorizontalOffset(-(UtilsKt.getDp(80) - rateTv.getMeasuredWidth()) / 2);
            listPopupWindow.setVerticalOffset(-UtilsKt.getDp(6));
            listPopupWindow.setModal(true);
            listPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
                rateTv.setText(rateList.get(position));
                // The position maps to the rate in rateList; position 1 replaces the "1.00x" label
                // with a string resource. Every choice ends with a speed broadcast and dismisses
                // the popup.
                switch (position) {
                    case 0:
                        playRate = 0.75f;
                        player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, playRate);
                        break;
                    case 1:
                        playRate = 1f;
                        rateTv.setText(context.getString(R.string.bjy_group_media_rate));
                        player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, 1f);
                        break;
                    case 2:
                        playRate = 1.25f;
                        player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, playRate);
                        break;
                    case 3:
                        playRate = 1.5f;
                        player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, 1.5f);
                        break;
                    case 4:
                        playRate = 2f;
                        player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, 2f);
                        break;
                }
                iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoSpeed(currentMediaCourseware.videoInfo.fid, playRate);
                listPopupWindow.dismiss();
            });
            listPopupWindow.show();
        });
        loopIv.setOnClickListener(v -> {
            // A new popup is inflated on each click; its size is measured before it is shown so it
            // can be placed above loopIv.
            PopupWindow popupWindow = new PopupWindow(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.bjy_group_media_player_loop_layout, null);
            QueryPlus $ = QueryPlus.with(contentView);
            $.id(R.id.bjy_group_player_no_loop_ll).clicked(view -> {
                // Only the static mode and the icon change; the new mode takes effect at the next
                // playback completion.
                LOOP_TYPE = LoopType.NO_LOOP;
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_no_loop);
                popupWindow.dismiss();
            }).id(R.id.bjy_group_player_loop_in_order_ll).clicked(view -> {
                LOOP_TYPE = LoopType.LOOP_IN_ORDER;
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_loop_in_order);
                popupWindow.dismiss();
            }).id(R.id.bjy_group_player_loop_ll).clicked(view -> {
                LOOP_TYPE = LoopType.LOOP_SELF;
                loopIv.setImageResource(R.drawable.bjy_group_ic_media_player_loop_one);
                popupWindow.dismiss();
            });
            // showAsDropDown places the popup below its anchor, so a y offset of -popupHeight -
            // anchorHeight - 8dp lifts it above loopIv with an 8dp gap; x centers it as the rate
            // popup does.
            int[] viewSize = DisplayUtils.getUnDisplayViewSize(contentView);
            popupWindow.setContentView(contentView);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent background with outside-touchable and focusable set lets a touch
            // outside the popup dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.showAsDropDown(loopIv, -(viewSize[0] - loopIv.getMeasuredWidth()) / 2, -viewSize[1] - loopIv.getMeasuredHeight() - UtilsKt.getDp(8));
        });
        menuIv.setOnClickListener(v -> {
            // Toggles only the playlist's visibility; the video keeps playing.
            isShowPlayList = !isShowPlayList;
            playerListRv.setVisibility(isShowPlayList ? View.VISIBLE : View.GONE);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek runs only when the thumb is released, and the new time is broadcast; if
                // playback was paused, releasing the thumb also resumes it and restarts polling.
                player.seekRtmpStream(currentMediaCourseware.videoInfo.fid, seekBar.getProgress());
                iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoTime(currentMediaCourseware.videoInfo.fid, seekBar.getProgress());
                if (!isPlaying) {
                    player.resumeRtmpStream(currentMediaCourseware.videoInfo.fid);
                    startInterval();
                    iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.PLAYING);
                    playIv.setImageResource(R.drawable.bjy_group_ic_media_player_pause);
                    isPlaying = true;
                }
            }
        });
    }

    /**
     * Public entry point for playing a given model. A new model is appended and selected, and an
     * existing one is only reselected. pause() then stops the old stream while
     * currentMediaCourseware still points to it, and only afterwards is the new model assigned and
     * played.
     */
    public void startPlay(LPMediaCoursewareModel mediaCoursewareModel) {
        int index = mediaCoursewareModelList.indexOf(mediaCoursewareModel);
        if (index == -1) {
            mediaCoursewareModelList.add(mediaCoursewareModel);
            // The old row is refreshed before the index moves, so its highlight is removed.
            coursewareListAdapter.notifyItemChanged(selectedItemPosition);
            selectedItemPosition = mediaCoursewareModelList.size() - 1;
            coursewareListAdapter.notifyItemInserted(selectedItemPosition);
        } else {
            coursewareListAdapter.notifyItemChanged(selectedItemPosition);
            selectedItemPosition = index;
            coursewareListAdapter.notifyItemChanged(selectedItemPosition);
        }
        pause();
        currentMediaCourseware = mediaCoursewareModel;
        startPlay();
    }

    /**
     * Binds the fid to videoView, reapplies playRate and broadcasts PLAYING and the speed.
     * isPlaying becomes true before the player reports ready.
     */
    private void startPlay() {
        if (currentMediaCourseware != null) {
            setEmptyViewVisibility(false);
            playIv.setVisibility(View.VISIBLE);
            playTimeTv.setVisibility(View.VISIBLE);
            player.playVideoOfRtmpStream(currentMediaCourseware.videoInfo.fid, videoView);
            player.setRateOfRtmpStream(currentMediaCourseware.videoInfo.fid, playRate);
            iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.PLAYING);
            iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoSpeed(currentMediaCourseware.videoInfo.fid, playRate);
            playIv.setImageResource(R.drawable.bjy_group_ic_media_player_pause);
            isPlaying = true;
        }
    }

    private void startInterval() {
        RxUtils.dispose(disposableOfInterval);
        // Ticks every second on the main thread. Each tick reads position and duration, updates
        // the label, resets the seek bar's max to the duration and broadcasts the current time.
        disposableOfInterval = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            currentTime = player.getCurrentPositionOfRtmpStream(currentMediaCourseware.videoInfo.fid);
            int duration = player.getDurationOfRtmpStream(currentMediaCourseware.videoInfo.fid);
            playTimeTv.setText(context.getString(R.string.bjy_group_media_time,
                    InteractiveUtils.formatDuration(currentTime),
                    InteractiveUtils.formatDuration(duration)));
            seekBar.setProgress(currentTime);
            seekBar.setMax(duration);
            iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoTime(currentMediaCourseware.videoInfo.fid, currentTime);
        });
    }

    /**
     * On first show the ViewStub is inflated, and the inflated view is visible by default; later
     * calls only toggle its visibility, and hiding before the first show does nothing.
     */
    private void setEmptyViewVisibility(boolean visibility) {
        if (visibility) {
            if (emptyView == null) {
                ViewStub viewStub = $.id(R.id.media_player_empty_viewStub).view();
                emptyView = viewStub.inflate();
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    // Index of the item after the one with this fid, wrapping around; 0 if not found
    private int getNextMediaId(String fid) {
        // Matches by fid and returns at the first match; fid must be non-null because equals is
        // called on it.
        for (int i = 0; i < mediaCoursewareModelList.size(); i++) {
            if (fid.equals(mediaCoursewareModelList.get(i).videoInfo.fid)) {
                return (i + 1) % mediaCoursewareModelList.size();
            }
        }
        return 0;
    }

    @Override
    public LPPlayerViewUpdateModel.PlayerPosition getPlayerPosition() {
        // Takes the base window position and sets both id and mediaId to the same value, derived
        // from the current user's id and the Media source type through FECompatUtil.
        LPPlayerViewUpdateModel.PlayerPosition playerPosition = super.getPlayerPosition();
        playerPosition.id =
                playerPosition.mediaId = FECompatUtil.getIOSMediaIdFromMediaId(FECompatUtil.getMediaId(iRouter.getLiveRoom().getCurrentUser().getUserId(), LPConstants.MediaSourceType.Media.getValue()));
        return playerPosition;
    }

    /**
     * Stops the stream outright, broadcasts NOT_PLAY and ends polling, then clears the current
     * item; when nothing is current, the call only reassigns null.
     */
    public void pause() {
        if (currentMediaCourseware != null) {
            iRouter.getLiveRoom().getPlayer().stopRtmpStream(currentMediaCourseware.videoInfo.fid);
            iRouter.getLiveRoom().getMediaVM().sendBroadcastOfCloudVideoStatus(currentMediaCourseware.videoInfo.fid, LPConstants.LPCloudVideoStatus.NOT_PLAY);
            RxUtils.dispose(disposableOfInterval);
        }
        currentMediaCourseware = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stream is stopped before the listener is removed, and afterwards the player no
        // longer calls back into this window's views.
        pause();
        player.removePlayerListener(rtmpPlayerListener);
    }

    /**
     * Reads the outer playlist and selectedItemPosition directly, so the outer code must call the
     * notify methods itself after changing either one.
     */
    class CoursewareListAdapter extends RecyclerView.Adapter<CoursewareListAdapter.PlayerItemViewHolder> {

        @NonNull
        @Override
        public PlayerItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PlayerItemViewHolder(LayoutInflater.from(context).inflate(R.layout.bjy_group_media_player_list_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PlayerItemViewHolder holder, int position) {
            holder.itemTv.setText(mediaCoursewareModelList.get(position).name);
            // Only the row at selectedItemPosition gets the highlight color; a recycled holder has
            // its background reset to null.
            if (selectedItemPosition == position) {
                holder.itemView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.base_item_foreground_color)));
            } else {
                holder.itemView.setBackground(null);
            }
            // A click highlights the row at once, moves the selection and stops the current stream
            // without the NOT_PLAY broadcast that pause() sends. It then makes the clicked item
            // current and plays it, which broadcasts PLAYING.
            holder.itemView.setOnClickListener(v -> {
                holder.itemView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.base_item_foreground_color)));
                notifyItemChanged(selectedItemPosition);
                selectedItemPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedItemPosition);
                if (currentMediaCourseware != null) {
                    player.stopRtmpStream(currentMediaCourseware.videoInfo.fid);
                }
                currentMediaCourseware = mediaCoursewareModelList.get(position);
                startPlay();
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the outer list, so clearing the list on close leaves the adapter
            // with zero rows.
            return mediaCoursewareModelList.size();
        }

        class PlayerItemViewHolder extends RecyclerView.ViewHolder {
            TextView itemTv;

            public PlayerItemViewHolder(@NonNull View itemView) {
                super(itemView);
                itemTv = itemView.findViewById(R.id.bjy_group_player_item_tv);
            }
        }
    }
}
