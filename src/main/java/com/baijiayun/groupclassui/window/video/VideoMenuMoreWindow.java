/*
 * Builds the popup of per-user actions that opens beside a video window in a group class room,
 * then wires each entry to a live-room request or a router event. The constructor places the popup
 * at the control model's coordinates and picks which entries to show. That choice depends on
 * whether the video belongs to the current user, and on the room template, layout, study mode,
 * viewer role and partner config; click handlers are bound afterwards. Most handlers end in
 * hideMenu, which clears the video window's menu flag and emits an empty control model on the
 * ShowVideoMenu subject. The control model is held weakly for repositionMenu, and onDestroy nulls
 * that reference, so repositionMenu must only run before destroy. Granting drawing authority also
 * picks a paint color through allocateColor, which reads and writes the cached color map kept by
 * the router.
 */
package com.baijiayun.groupclassui.window.video;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.model.VideoMenuControlModel;
import com.baijiayun.groupclassui.util.FECompatUtil;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livebase.utils.ThemeDataUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Relies on the inherited view, the $ view binder and iRouter from InteractiveBaseWindow; the
 * inflated layout comes from onCreateView.
 */
public class VideoMenuMoreWindow extends InteractiveBaseWindow {
    private final String TAG = VideoMenuMoreWindow.class.getCanonicalName();
    private WeakReference<VideoMenuControlModel> weakReference;
    /**
     * Menu width in dp; the constructor overwrites the default of 80 with its x argument, and
     * repositionMenu reuses it for both the width and the left offset.
     */
    int menuWidthDp = 80;
    /**
     * Gap between the menu's right edge and the anchor x; at 0 the menu's right edge touches the
     * anchor.
     */
    int rightMarginDp = 0;
    /**
     * Used only by allocateColor to pick among candidate paint colors.
     */
    private final Random random = new Random();

    public VideoMenuMoreWindow(Context context, int x, VideoMenuControlModel videoMenuControlModel) {
        super(context);
        menuWidthDp = x;
        weakReference = new WeakReference<>(videoMenuControlModel);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UtilsKt.getDp(x), FrameLayout.LayoutParams.WRAP_CONTENT);
        // Places the menu to the left of the anchor: with currX 500 and a converted width of 160,
        // leftMargin is 500 - 160 - 0 = 340, so the right edge lands on x 500.
        params.leftMargin = videoMenuControlModel.getCurrX() - UtilsKt.getDp(x) - UtilsKt.getDp(rightMarginDp);
        params.topMargin = videoMenuControlModel.getCurrY();
        view.setLayoutParams(params);

        VideoWindow videoWindow = videoMenuControlModel.getVideoWindow();

        String uid = videoWindow.getUserId();

        // Background uses the theme's brand container color with the shared common corner radius.
        $.id(R.id.window_video_menu_more_bg_container).view()
                .setBackground(new DrawableBuilder()
                        .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color))
                        .cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .build());
        // Own-video branch: only self-controls such as camera switching, the phone camera scanner
        // and settings are offered here.
        if (uid.equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
            // The phone camera scanner entry appears only when the speak queue allows attaching a
            // phone camera.
            if (iRouter.getLiveRoom().getSpeakQueueVM().enableAttachPhoneCamera()) {
                $.id(R.id.window_video_menu_more_scanner_camera).visible();
            }
            // Camera, mic, seat-down and settings entries need a started class and a user who is
            // not replaced by a phone camera.
            if (iRouter.getLiveRoom().isClassStarted() && !iRouter.getLiveRoom().getSpeakQueueVM().isReplacedUser()) {
                $.id(R.id.window_video_menu_more_switch_camera).visible();
                $.id(R.id.window_video_menu_more_close_camera).visible();
                // Leaving the seat is offered only in gallery-style study room modes.
                if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
                    $.id(R.id.window_video_menu_more_seat_down).visible();
                } else {
                    $.id(R.id.window_video_menu_more_seat_down).gone();
                }
                // The own mic toggle is offered only in Discuss mode.
                if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.Discuss) {
                    $.id(R.id.window_video_menu_more_close_mic).visible();
                } else {
                    $.id(R.id.window_video_menu_more_close_mic).gone();
                }
                // This entry opens the settings window (see its click handler below).
                $.id(R.id.window_video_menu_more).visible();
            }
            // Admins never get mirror toggles for their own video.
            if (isAdmin()) {
                $.id(R.id.window_video_menu_more_toggle_horizontal_mirror_mode).gone();
                $.id(R.id.window_video_menu_more_toggle_vertical_mirror_mode).gone();
            }
        } else {
            // && binds tighter than ||, so only-audio is hidden either in board layout with other
            // students' video disabled, or in SelfStudy mode regardless of layout.
            boolean hideOnlyAudio = iRouter.getLiveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.BOARD && iRouter.getLiveRoom().getDisableOtherStudentVideoData().isDisable()
                    || iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.SelfStudy;
            boolean isMainVideo = videoWindow.getMediaSourceType() == LPConstants.MediaSourceType.MainCamera;
            // Only-audio is offered only for a main-camera stream that is not hidden by the rule
            // above and whose stream pulling is not disabled.
            $.id(R.id.window_video_menu_more_only_audio).visibility(!hideOnlyAudio && isMainVideo && !videoWindow.disablePullStream() ? View.VISIBLE : View.GONE);

            // Assist camera and screen share are offered in the one-on-one template when a
            // non-student views a student whose client end is neither Android nor iOS.
            if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.ONEONONE
                    && videoWindow.getUserModel().getType() == LPConstants.LPUserType.Student
                    && iRouter.getLiveRoom().getCurrentUser().getType() != LPConstants.LPUserType.Student
                    && videoWindow.getUserModel().getEndType() != LPConstants.LPEndType.Android
                    && videoWindow.getUserModel().getEndType() != LPConstants.LPEndType.iOS) {
                $.id(R.id.window_video_menu_more_assist_camera).visible();
                $.id(R.id.window_video_menu_more_screen_share).visible();
            }
            // Entries this switch does not touch keep whatever visibility they already have from
            // the layout or the checks above.
            switch (iRouter.getLiveRoom().getCurrentUser().getType()) {
                case Teacher:
                    // A teacher gets authority, seat-down and kick-out entries for anyone but an
                    // assistant, and only after class starts.
                    if (videoWindow.getUserModel().getType() != LPConstants.LPUserType.Assistant && iRouter.getLiveRoom().isClassStarted()) {
                        $.id(R.id.window_video_menu_more_draw_auth).visible();
                        $.id(R.id.window_video_menu_more_ppt_auth).visible();
                        $.id(R.id.window_video_menu_more_seat_down).visible();
                        $.id(R.id.window_video_menu_more_kickout).visible();
                    }
                    // Moving a video to or from the blackboard is offered in board layout or any
                    // non-gallery study room mode.
                    if (iRouter.getLiveRoom().getCurrentRoomLayout() == LPConstants.RoomLayoutMode.BOARD ||
                            !iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
                        $.id(R.id.window_video_menu_more_move).visible();
                    }
                    // Remote camera and mic control needs a started class but, unlike the block
                    // above, applies to assistants' videos too.
                    if (iRouter.getLiveRoom().isClassStarted()) {
                        $.id(R.id.window_video_menu_more_close_camera)
                                .visible()
                                .id(R.id.window_video_menu_more_close_mic)
                                .visible();
                    }
                    break;
                // An assistant's options depend on the target's role: students get the full set,
                // other assistants a reduced set, teachers none of the mirror toggles.
                case Assistant:
                    if (videoWindow.getUserModel().getType() == LPConstants.LPUserType.Student) {
                        if (iRouter.getLiveRoom().isClassStarted()) {
                            // In gallery modes the drawing and PPT authority entries are hidden,
                            // and in SelfStudy the mic entry as well.
                            if (!iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode().isGalleryLayout()) {
                                $.id(R.id.window_video_menu_more_draw_auth).visible();
                                $.id(R.id.window_video_menu_more_ppt_auth).visible();
                                $.id(R.id.window_video_menu_more_close_camera).visible();
                                $.id(R.id.window_video_menu_more_close_mic).visible();
                                $.id(R.id.window_video_menu_more_seat_down).visible();
                                $.id(R.id.window_video_menu_more_kickout).visible();
                            } else {
                                $.id(R.id.window_video_menu_more_draw_auth).gone();
                                $.id(R.id.window_video_menu_more_ppt_auth).gone();
                                if (iRouter.getLiveRoom().getStudyRoomVM().getStudyRoomMode() == LPConstants.StudyRoomMode.SelfStudy) {
                                    $.id(R.id.window_video_menu_more_close_mic).gone();
                                } else {
                                    $.id(R.id.window_video_menu_more_close_mic).visible();
                                }
                                $.id(R.id.window_video_menu_more_close_camera).visible();
                                $.id(R.id.window_video_menu_more_seat_down).visible();
                                $.id(R.id.window_video_menu_more_kickout).visible();
                            }
                        }
                    } else if (videoWindow.getUserModel().getType() == LPConstants.LPUserType.Assistant) {
                        // No class-started check here: an assistant can close another assistant's
                        // camera or seat them at any time.
                        $.id(R.id.window_video_menu_more_close_camera).visible();
                        $.id(R.id.window_video_menu_more_seat_down).visible();
                    } else if (videoWindow.getUserModel().getType() == LPConstants.LPUserType.Teacher) {
                        // Assistants cannot toggle mirroring on a teacher's video.
                        $.id(R.id.window_video_menu_more_toggle_horizontal_mirror_mode).gone();
                        $.id(R.id.window_video_menu_more_toggle_vertical_mirror_mode).gone();
                    }
                    break;
                default:
                    // Any other viewer role, such as a student, never sees mirror toggles for
                    // remote videos.
                    $.id(R.id.window_video_menu_more_toggle_horizontal_mirror_mode).gone();
                    $.id(R.id.window_video_menu_more_toggle_vertical_mirror_mode).gone();
                    break;
            }
        }
        // Runs after every branch above, so a disabled partner setting hides the mirror toggles
        // whatever was chosen earlier.
        if (!iRouter.getLiveRoom().getPartnerConfig().enableSwitchMirrorMode) {
            $.id(R.id.window_video_menu_more_toggle_horizontal_mirror_mode).gone();
            $.id(R.id.window_video_menu_more_toggle_vertical_mirror_mode).gone();
        }


        // The default is empty, so without a tutor id nothing changes; with one, seat-down is
        // hidden in every case, overriding the branches above.
        String tutorId = iRouter.getSubjectValueByKey(EventKey.StudyStatusTutor, String.class, "");
        if (!TextUtils.isEmpty(tutorId)) {
            $.id(R.id.window_video_menu_more_seat_down).gone();
        }
        // Each .id() call retargets the binder, and the following text and clicked calls apply to
        // that view; labels are computed once here, from the state at the moment the menu opens.
        $.id(R.id.window_video_menu_more_scanner_camera)
                .text(iRouter.getLiveRoom().getSpeakQueueVM().isReplacedUser() ? getString(R.string.base_live_scanner_camera_end) : getString(R.string.base_live_scanner_camera_start))
                .clicked(v -> {
                    // Emits true when no phone camera user is attached yet, asking to show the QR
                    // code, and false when one already is.
                    iRouter.getSubjectByKey(EventKey.ShowQrCode).onNext(!iRouter.getLiveRoom().getSpeakQueueVM().hasAsCameraUser());
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_switch_camera)
                .clicked(v -> {
                    iRouter.getLiveRoom().getRecorder().switchCamera();
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_close_camera)
                .text(videoWindow.isVideoOn() ? R.string.bjysc_video_menu_more_close_camera : R.string.bjysc_video_menu_more_open_camera)
                .clicked(v -> {
                    // Own camera is toggled through the AttachVideo event; for a remote user the
                    // desired video state is sent with the current audio state unchanged.
                    if (uid.equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
                        iRouter.getPublishSubjectByKey(EventCode.AttachVideo).onNext(!videoWindow.isVideoOn());
                    } else {
                        iRouter.getLiveRoom().getSpeakQueueVM().controlRemoteUser(uid, !videoWindow.isVideoOn(), videoWindow.isAudioOn());
                    }
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_close_mic)
                .text(videoWindow.isAudioOn() ? R.string.bjysc_video_menu_more_close_mic : R.string.bjysc_video_menu_more_open_mic)
                .clicked(v -> {
                    // Mirrors the camera handler: own mic via AttachAudio, remote mic via
                    // controlRemoteUser with video left as is.
                    if (uid.equals(iRouter.getLiveRoom().getCurrentUser().getUserId())) {
                        iRouter.getPublishSubjectByKey(EventCode.AttachAudio).onNext(!videoWindow.isAudioOn());
                    } else {
                        iRouter.getLiveRoom().getSpeakQueueVM().controlRemoteUser(uid, videoWindow.isVideoOn(), !videoWindow.isAudioOn());
                    }

                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_ppt_auth)
                .text(videoWindow.isPPTAuthOn() ? R.string.bjysc_video_menu_more_ppt_auth_back : R.string.bjysc_video_menu_more_ppt_auth)
                .clicked(v -> {
                    // The window's local PPT flag flips only when the request returns no error,
                    // keeping the label in step with the server state.
                    LPError lpError = iRouter.getLiveRoom().getDocListVM().requestStudentPPTAuthChange(!videoWindow.isPPTAuthOn(), videoWindow.getUserModel().getNumber());
                    if (null == lpError) {
                        videoWindow.setPPTAuthOn(!videoWindow.isPPTAuthOn());
                    }
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_screen_share)
                .text(videoWindow.isScreenShareOn() ? R.string.bjysc_video_menu_more_srceen_share_back : R.string.bjysc_video_menu_more_srceen_share)
                .clicked(v -> {
                    iRouter.getLiveRoom().getDocListVM().requestStudentScreenShareChange(!videoWindow.isScreenShareOn(), videoWindow.getUserModel());
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_assist_camera)
                .text(videoWindow.isAssistCameraOn() ? R.string.bjysc_video_menu_more_assist_camera_back : R.string.bjysc_video_menu_more_assist_camera)
                .clicked(v -> {
                    // The request asks for the opposite of the window's current assist-camera
                    // state.
                    iRouter.getLiveRoom().getDocListVM().requestStudentExtCameraChange(!videoWindow.isAssistCameraOn(), videoWindow.getUserModel());
                    hideMenu(videoMenuControlModel);
                    // Reads the window's flag after the request; when it is still set, the window
                    // for the user's ext-camera media is closed using its iOS-compatible media id.
                    if (videoWindow.isAssistCameraOn()) {
                        iRouter.getSubjectByKey(EventKey.CloseVideoWindow).onNext(FECompatUtil.getIOSMediaIdFromMediaId(FECompatUtil.getMediaId(videoWindow.getUserId(), LPConstants.MediaSourceType.ExtCamera.getValue())));
                    }
                })
                .id(R.id.window_video_menu_more_only_audio)
                .text(videoWindow.isRemoteVideoClose() ? R.string.bjysc_video_menu_more_open_video : R.string.bjysc_video_menu_more_only_audio)
                .clicked(v -> {
                    // A destroyed window returns before hideMenu, so the menu stays open.
                    if (videoWindow.isDestroyed()) return;
                    if (videoWindow.isRemoteVideoClose()) {
                        LPLogger.d("打开画面");
                    } else {
                        LPLogger.d("只听声音");
                    }
                    videoWindow.setRemoteVideoStatus(videoWindow.isRemoteVideoClose() ? 2 : 3);
                    videoWindow.muteRemoteVideo(videoWindow.isRemoteVideoClose());
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_draw_auth)
                .text(videoWindow.isDrawAuthOn() ? R.string.bjysc_video_menu_more_auth_draw_back : R.string.bjysc_video_menu_more_draw_auth)
                .clicked(v -> {
                    // The menu closes before the request, so it is dismissed even when the request
                    // fails and the handler returns early.
                    hideMenu(videoMenuControlModel);
                    LPError lpError = iRouter.getLiveRoom().getSpeakQueueVM().requestStudentDrawingAuthChange(!videoWindow.isDrawAuthOn(), videoWindow.getUserModel().getNumber());
                    if (lpError != null) {
                        return;
                    }
                    // Both maps key a paint color to the number of the user holding or last
                    // holding it; missing maps are replaced with empty ones.
                    Map<String, String> authPaintColors = iRouter.getLiveRoom().getAuthPaintColor();
                    Map<String, String> cachePaintColors = iRouter.getMapValueByKey(EventKey.CachePaintColorMap, String.class, String.class);
                    if (authPaintColors == null) {
                        authPaintColors = new HashMap<>();
                    }
                    if (cachePaintColors == null) {
                        cachePaintColors = new HashMap<>();
                    }
                    // Revoking: the flag still holds the old value, so true means authority is
                    // being removed; every color held by this user is copied into the cache, and
                    // the cache is written back on each match.
                    if (videoWindow.isDrawAuthOn()) {
                        for (String color : authPaintColors.keySet()) {
                            if (authPaintColors.get(color).equals(videoWindow.getUserModel().getNumber())) {
                                cachePaintColors.put(color, videoWindow.getUserModel().getNumber());
                                iRouter.setObjectByKey(EventKey.CachePaintColorMap, cachePaintColors);
                            }
                        }
                    } else {
                        // Granting: the palette is copied into a mutable ArrayList because
                        // allocateColor removes entries from it.
                        String[] colors = context.getResources().getStringArray(R.array.toolbar_paint_color);
                        // A user who already holds a color keeps it and gets no second one.
                        if (!authPaintColors.containsValue(videoWindow.getUserModel().getNumber())) {
                            String allocateColor = allocateColor(new ArrayList<>(Arrays.asList(colors)), cachePaintColors);
                            if (allocateColor != null) {
                                authPaintColors.put(allocateColor, videoWindow.getUserModel().getNumber());
                            }
                        }
                        // The color request is sent even when no color could be allocated,
                        // carrying the map unchanged.
                        iRouter.getLiveRoom().requestAuthPaintColor(authPaintColors);
                    }

                    // Reached only after a successful request, so the local flag follows the
                    // granted or revoked state.
                    videoWindow.setDrawAuthOn(!videoWindow.isDrawAuthOn());
                })
                .id(R.id.window_video_menu_more_move)
                .text(videoWindow.isJoinBlackboard() ? R.string.bjysc_video_menu_more_move_to_seat : R.string.bjysc_video_menu_more_move_to_blackboard)
                .clicked(v -> {
                    // Non-admins return without hiding the menu.
                    if (!isAdmin()) return;
                    // A video already on the blackboard is sent back by closing its window by
                    // media id; otherwise the whole window is handed to the blackboard.
                    if (videoWindow.isJoinBlackboard()) {
                        iRouter.getSubjectByKey(EventKey.CloseVideoWindow).onNext(videoWindow.getMediaId());
                    } else {
                        iRouter.getSubjectByKey(EventKey.VideoWindowToBlackboard).onNext(videoWindow);
                    }
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_seat_down)
                .clicked(v -> {
                    // Seat-down removes the user from the active users through the online user
                    // view model.
                    iRouter.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(videoWindow.getUserModel());
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_kickout)
                .clicked(v -> {
                    // Kick-out only asks for confirmation and leaves the menu open.
                    iRouter.getSubjectByKey(EventKey.KickOutConfirm).onNext(videoWindow.getUserModel());
                })
                .id(R.id.window_video_menu_more)
                .clicked(v -> {
                    iRouter.getSubjectByKey(EventKey.SettingWindow).onNext(true);
                    hideMenu(videoMenuControlModel);
                })
                .id(R.id.window_video_menu_more_toggle_horizontal_mirror_mode)
                .clicked(v -> {
                            // Mirror state is read from the speak queue's sets by user number;
                            // this entry flips only the horizontal flag, so a user in the
                            // horizontal set alone is sent (false, false).
                            boolean isHorizontalMirror = iRouter.getLiveRoom().getSpeakQueueVM().getHorizontalMirrorModeSet().contains(videoWindow.getUserModel().getNumber());
                            boolean isVerticalMirror = iRouter.getLiveRoom().getSpeakQueueVM().getVerticalMirrorModeSet().contains(videoWindow.getUserModel().getNumber());
                            iRouter.getLiveRoom().requestMirrorMode(videoWindow.getUserModel().getNumber(), videoWindow.getUserId(), !isHorizontalMirror, isVerticalMirror);
                            hideMenu(videoMenuControlModel);
                        }
                )
                .id(R.id.window_video_menu_more_toggle_vertical_mirror_mode)
                .clicked(v -> {
                            // Same lookup as the horizontal entry, but only the vertical flag is
                            // flipped and the horizontal one is sent unchanged.
                            boolean isHorizontalMirror = iRouter.getLiveRoom().getSpeakQueueVM().getHorizontalMirrorModeSet().contains(videoWindow.getUserModel().getNumber());
                            boolean isVerticalMirror = iRouter.getLiveRoom().getSpeakQueueVM().getVerticalMirrorModeSet().contains(videoWindow.getUserModel().getNumber());
                            iRouter.getLiveRoom().requestMirrorMode(videoWindow.getUserModel().getNumber(), videoWindow.getUserId(), isHorizontalMirror, !isVerticalMirror);
                            hideMenu(videoMenuControlModel);
                        }
                );


    }

    @Override
    protected View onCreateView(Context context) {
        // Shadow is requested before inflating; the view is inflated with no parent, so the
        // constructor sets its layout params itself.
        setNeedShowShadow(true);
        return LayoutInflater.from(context).inflate(R.layout.window_video_menu_more, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is nulled after clearing, so repositionMenu called after this fails at its
        // first line.
        weakReference.clear();
        weakReference = null;
    }


    /**
     * Recomputes width and margins the same way as the constructor, but takes the anchor from the
     * video window's current menu position rather than the model's stored coordinates.
     */
    public void repositionMenu() {
        VideoMenuControlModel videoMenuControlModel = weakReference.get();
        VideoWindow videoWindow = videoMenuControlModel.getVideoWindow();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(UtilsKt.getDp(menuWidthDp), FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = videoWindow.getMenuPosition()[0] - UtilsKt.getDp(menuWidthDp) - UtilsKt.getDp(rightMarginDp);
        params.topMargin = videoWindow.getMenuPosition()[1];
        view.setLayoutParams(params);
    }

    /**
     * Clears the owning window's menu flag and emits an empty control model on ShowVideoMenu,
     * which listeners treat as the signal to close the menu.
     */
    private void hideMenu(VideoMenuControlModel videoMenuControlModel) {
        videoMenuControlModel.getVideoWindow().setMenuState(false);
        iRouter.getSubjectByKey(EventKey.ShowVideoMenu).onNext(new VideoMenuControlModel());
    }

    /**
     * Mutates the given list and may shrink the cache map, writing the shrunk cache back to the
     * router; returns null only when every palette color is assigned and the cache is empty.
     */
    private String allocateColor(List<String> colors, Map<String, String> cachePaintColors) {
        Map<String, String> authPaintColors = iRouter.getLiveRoom().getAuthPaintColor();
        String result;
        // With no assigned colors the cache is ignored: for an 8-color palette, nextInt(8) picks
        // any palette entry.
        if (authPaintColors == null || authPaintColors.size() == 0) {
            int index = random.nextInt(colors.size());
            result = colors.get(index);
        } else {
            // Prefer a color that is neither assigned nor cached; otherwise reuse a cached one
            for (String color : authPaintColors.keySet()) {
                // List.remove(Object) drops the first matching palette entry; colors not in the
                // palette are ignored.
                colors.remove(color);
            }
            for (String color : cachePaintColors.keySet()) {
                colors.remove(color);
            }
            // When every palette color is taken or cached, a cached color is reused and removed
            // from the cache. If the cache is also empty, no color is returned.
            if (colors.size() == 0) {
                ArrayList<String> list = new ArrayList<>(cachePaintColors.keySet());
                if (list.isEmpty()) {
                    return null;
                }
                // Picks a random cached color; removing it from the cache keeps it from being
                // handed out again from there.
                int randomIndex = random.nextInt(list.size());
                result = list.get(randomIndex);
                cachePaintColors.remove(result);
                iRouter.setObjectByKey(EventKey.CachePaintColorMap, cachePaintColors);
            } else {
                // A random color among those neither assigned nor cached.
                int index = random.nextInt(colors.size());
                result = colors.get(index);
            }
        }
        return result;
    }
}
