/*
 * Robolectric tests for the seat row of the group-class screen. Several GroupClassActivity
 * instances enter the same room, one per member. Each test drives one of them through the live
 * room's view models, router events or clicks on seat-tile views, then checks the tiles, toasts
 * and recorder or player state seen by the others. Helpers read the tile names, find a tile by its
 * name and click a child view, and every action is followed by idle() so queued work settles
 * before the assertions run.
 */
package com.baijiayun.groupclassui.seats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.container.VideoMenuContainer;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;
import com.baijiayun.livecore.models.imodels.IMediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SeatsTest extends RoomTestBase {

    /**
     * Enters with a sign-in model instead of a code. The display name is "S" plus the number, so
     * number 9001 shows on its tile as S9001, the name aFullStageRefusesTheNextMember looks for.
     */
    private static GroupClassActivity enterStudent(String number) {
        LPUserModel user = new LPUserModel();
        user.number = number;
        user.name = "S" + number;
        user.type = LPConstants.LPUserType.Student;
        return enter("sign", new LPSignEnterRoomModel(1001, user, "sign"));
    }

    /** Names on the seat tiles, in seat order. */
    private static List<String> tiles(GroupClassActivity activity) {
        // Gathers every view with the tile-name id under the seat container, in the order find
        // visits them, and the assertions compare that order.
        List<View> names = new ArrayList<>();
        find(activity.findViewById(R.id.activity_group_class_seat_container), R.id.window_video_name, names);
        List<String> list = new ArrayList<>();
        // Each collected view is cast to TextView, so a name view of another type would fail the
        // test with ClassCastException.
        for (View v : names) list.add(((TextView) v).getText().toString());
        return list;
    }

    /** The tile showing this name. */
    private static View tile(GroupClassActivity activity, String name) {
        return tile(activity.findViewById(R.id.activity_group_class_seat_container), name);
    }

    /**
     * Idles after the click so listeners and posted work have run before the caller asserts; an id
     * missing from the tile gives a NullPointerException.
     */
    private static void click(View tile, int id) {
        tile.findViewById(id).performClick();
        idle();
    }

    /**
     * Only the latest toast is read, so a test must check a toast before anything shows another
     * one.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Before
    public void setUp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Runs before each test body, so the permissions are in place before any member enters.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, "android.permission.BLUETOOTH_CONNECT");
        // The app is in the foreground, so local tiles publish at once.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow ActivityManager's process list is replaced by this single entry, keyed by
        // package name and the current pid.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void theSeatRowShowsEveryoneOnStageTeacherFirst() {
        // The student enters before the teacher, yet both rows put the teacher first, so seat
        // order does not follow entry order.
        GroupClassActivity student = enter("s1001", "Wang");
        GroupClassActivity teacher = enter("t1001", "Li");

        assertEquals(Arrays.asList("Li", "Wang"), tiles(teacher));
        assertEquals(Arrays.asList("Li", "Wang"), tiles(student));
        // The student's router holds an explicit FALSE for HideOtherStudentVideo, not null, so the
        // other students' video is not hidden.
        assertEquals(Boolean.FALSE, student.getRouter().getSubjectValueByKey(EventKey.HideOtherStudentVideo, Boolean.class));
    }

    @Test
    public void goingDownAndUpStageMovesTheTileWithAReminder() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        IUserModel wang = student.getLiveRoom().getCurrentUser();

        // The teacher removes the student from the active users; both rows then drop the tile, and
        // the toast names the member who left.
        teacher.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(wang);
        idle();
        assertEquals(Arrays.asList("Li"), tiles(student));
        assertEquals(Arrays.asList("Li"), tiles(teacher));
        assertEquals("Wang left the stage", toast());

        // This time the student re-adds itself, and the tile comes back on the teacher's row after
        // the idle.
        student.getLiveRoom().getOnlineUserVM().requestAddActiveUser(wang);
        idle();
        assertEquals(Arrays.asList("Li", "Wang"), tiles(teacher));
        assertEquals("Wang went on stage", toast());
    }

    @Test
    public void aFullStageRefusesTheNextMember() {
        GroupClassActivity teacher = enter("t1001", "Li");
        enter("s1001", "Wang");
        enter("s1002", "Zhao");
        enter("s1003", "Qian");
        enterStudent("9001");
        enterStudent("9002");
        enterStudent("9003");
        // One teacher plus six students give seven tiles, which the test treats as a full stage.
        assertEquals(7, tiles(teacher).size());

        // An eighth member enters without getting a tile, and the teacher's request to seat it is
        // refused: it stays off the active list and the seat-full tip is toasted.
        GroupClassActivity late = enterStudent("9004");
        assertEquals(7, tiles(teacher).size());
        teacher.getLiveRoom().getOnlineUserVM().requestAddActiveUser(late.getLiveRoom().getCurrentUser());
        idle();

        assertFalse(tiles(late).contains("S9004"));
        assertFalse(late.getLiveRoom().getOnlineUserVM().isActiveUser(late.getLiveRoom().getCurrentUser()));
        assertEquals(teacher.getString(R.string.bjy_group_seat_full_tip), toast());
    }

    @Test
    public void theLocalTilePublishesAndItsMicAndTheAttachCodesSwitchMedia() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        // After the class starts, the teacher's recorder has video attached and the student's
        // player reports the teacher's video as on.
        LiveSDK.startClass(1001);
        idle();
        String li = teacher.getLiveRoom().getCurrentUser().getUserId();
        assertTrue(teacher.getLiveRoom().getRecorder().isVideoAttached());
        assertTrue(student.getLiveRoom().getPlayer().getChmUserMediaModel().get(li).isVideoOn());
        assertEquals(View.VISIBLE, tile(teacher, "Li").findViewById(R.id.window_video_camera_view).getVisibility());

        // The mic click is checked against the state read just before it, so the test holds
        // whichever way the mic started.
        boolean micOn = teacher.getLiveRoom().getRecorder().isAudioAttached();
        click(tile(teacher, "Li"), R.id.window_video_mic);
        assertEquals(!micOn, teacher.getLiveRoom().getRecorder().isAudioAttached());
        assertEquals(!micOn, tile(teacher, "Li").findViewById(R.id.window_video_mic).isSelected());

        // The AttachVideo and AttachAudio router events set the recorder directly: false detaches
        // video, true attaches audio, and the remote player's media model follows.
        teacher.getRouter().getPublishSubjectByKey(EventCode.AttachVideo).onNext(false);
        teacher.getRouter().getPublishSubjectByKey(EventCode.AttachAudio).onNext(true);
        idle();
        assertFalse(teacher.getLiveRoom().getRecorder().isVideoAttached());
        assertTrue(teacher.getLiveRoom().getRecorder().isAudioAttached());
        assertFalse(student.getLiveRoom().getPlayer().getChmUserMediaModel().get(li).isVideoOn());
    }

    @Test
    public void theOwnCameraAndMicStopInTheBackgroundAndComeBackOnResume() {
        GroupClassActivity teacher = enter("t1001", "Li");
        // enterController keeps the ActivityController so the test can drive pause, stop, restart
        // and resume on this member.
        ActivityController<GroupClassActivity> app = enterController("s1001", "Wang");
        LiveSDK.startClass(1001);
        idle();
        String wang = app.get().getLiveRoom().getCurrentUser().getUserId();
        // The Supplier looks up the teacher's view of the student's media on each call, so every
        // assertion sees the current entry instead of one captured earlier.
        Supplier<IMediaModel> media = () -> teacher.getLiveRoom().getPlayer().getChmUserMediaModel().get(wang);
        assertTrue(media.get().isVideoOn() && media.get().isAudioOn());

        // Going to the background turns off both the student's camera and mic as seen by the
        // teacher.
        app.pause().stop();
        idle();
        assertFalse(media.get().isVideoOn() || media.get().isAudioOn());
        app.restart().resume();
        idle();
        // Right after resume the video is still off; only once the simulated clock has moved 300
        // ms are camera and mic both back on.
        assertFalse(media.get().isVideoOn());
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
        assertTrue(media.get().isVideoOn() && media.get().isAudioOn());

        // With the microphone alone on, the microphone alone comes back.
        app.get().getRouter().getPublishSubjectByKey(EventCode.AttachVideo).onNext(false);
        idle();
        app.pause().stop();
        idle();
        // Only audio is checked here because video was already detached before this pause.
        assertFalse(media.get().isAudioOn());
        app.restart().resume();
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        idle();
        // The resume restores just what was on before the pause: audio on, video still off.
        assertFalse(media.get().isVideoOn());
        assertTrue(media.get().isAudioOn());
    }

    @Test
    public void aRaisedHandIsAnsweredFromTheTile() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        LiveSDK.startClass(1001);
        idle();
        // The student's mic is detached first, so it is the agreed hand-raise later that attaches
        // it again.
        student.getRouter().getPublishSubjectByKey(EventCode.AttachAudio).onNext(false);
        idle();

        // requestSpeakApply(null) raises the hand, and the teacher's copy of the student's tile
        // shows the hands-up view.
        student.getLiveRoom().getSpeakQueueVM().requestSpeakApply(null);
        idle();
        // The tile is looked up once and reused after the clicks, so the test expects the same
        // view object to stay in place through these updates.
        View wang = tile(teacher, "Wang");
        assertEquals(View.VISIBLE, wang.findViewById(R.id.window_video_hands_up).getVisibility());
        // Tapping the hand shows the agree and disagree choices; disagree hides the hand and
        // leaves the student's mic off.
        click(wang, R.id.window_video_hands_up);
        click(wang, R.id.window_video_disagree);
        assertEquals(View.GONE, wang.findViewById(R.id.window_video_hands_up).getVisibility());
        assertFalse(student.getLiveRoom().getRecorder().isAudioAttached());

        // A second raise, agreed this time, attaches the student's audio and hides the whole
        // hands-up control group.
        student.getLiveRoom().getSpeakQueueVM().requestSpeakApply(null);
        idle();
        click(wang, R.id.window_video_hands_up);
        click(wang, R.id.window_video_agree);
        assertTrue(student.getLiveRoom().getRecorder().isAudioAttached());
        assertEquals(View.GONE, wang.findViewById(R.id.window_video_hands_up_control).getVisibility());
    }

    @Test
    public void tappingATileOpensItsMenuWhoseItemsAct() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity wang = enter("s1001", "Wang");
        GroupClassActivity zhao = enter("s1002", "Zhao");
        LiveSDK.startClass(1001);
        idle();
        // The menu container is found once and reused; after each item click it must be empty
        // again.
        VideoMenuContainer menu = find(teacher);

        tapTile(tile(teacher, "Wang"));
        assertTrue(menu.getChildCount() > 0);
        // The labels are readable on the panel.
        int panel = ((GradientDrawable) menu.findViewById(R.id.window_video_menu_more_bg_container).getBackground()).getColor().getDefaultColor();
        assertNotEquals(panel, ((TextView) menu.findViewById(R.id.window_video_menu_more_close_mic)).getCurrentTextColor());
        // Closing the mic from the menu detaches the student's audio and closes the menu, leaving
        // it with no children.
        click(menu, R.id.window_video_menu_more_close_mic);
        assertFalse(wang.getLiveRoom().getRecorder().isAudioAttached());
        assertEquals(0, menu.getChildCount());

        tapTile(tile(teacher, "Wang"));
        // The draw-auth item shows the draw-authorization mark on the student's own tile.
        click(menu, R.id.window_video_menu_more_draw_auth);
        assertEquals(View.VISIBLE, tile(wang, "Wang").findViewById(R.id.window_video_draw_auth).getVisibility());
        tapTile(tile(teacher, "Wang"));
        click(menu, R.id.window_video_menu_more_toggle_horizontal_mirror_mode);
        // Mirror mode is kept as a set of user numbers on the student's speak-queue view model.
        assertTrue(wang.getLiveRoom().getSpeakQueueVM().getHorizontalMirrorModeSet().contains(wang.getLiveRoom().getCurrentUser().getNumber()));

        tapTile(tile(teacher, "Zhao"));
        // Moving a member off stage from the menu removes that tile from the other members' rows
        // too.
        click(menu, R.id.window_video_menu_more_seat_down);
        assertEquals(Arrays.asList("Li", "Wang"), tiles(zhao));
        assertEquals(0, menu.getChildCount());

        tapTile(tile(teacher, "Wang"));
        // Kick-out asks for confirmation first; its positive button performs it, after which the
        // student's room is no longer joined.
        click(menu, R.id.window_video_menu_more_kickout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Li"), tiles(teacher));
        assertFalse(wang.getLiveRoom().isJoined());
        assertEquals(0, menu.getChildCount());
    }

    @Test
    public void theSeatsFollowTheRoomLayoutAndTheDragLayerIsInTheViewTree() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        View seats = student.findViewById(R.id.activity_group_class_seat_container);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) seats.getLayoutParams();
        // In the default layout the seat row's bottom is tied to the top of the sync container,
        // and its drag layer is attached to the window.
        assertEquals(R.id.activity_group_class_sync_container, params.bottomToTop);
        assertTrue(((com.baijiayun.groupclassui.container.SeatContainer) seats).getVideoDragLayer().isAttachedToWindow());

        // The switch is requested by the teacher but checked on the student: gallery mode ties the
        // seat row's bottom to the parent and clears the link to the sync container.
        teacher.getLiveRoom().requestRoomLayoutSwitch(LPConstants.RoomLayoutMode.GALLERY);
        idle();
        params = (ConstraintLayout.LayoutParams) seats.getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, params.bottomToBottom);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.bottomToTop);
        // The gallery covers the room but not its menu.
        ViewGroup root = (ViewGroup) seats.getParent();
        // The menu container must come later among the root's children than the seats, so it is
        // drawn over them.
        assertTrue(root.indexOfChild(student.findViewById(R.id.activity_group_class_menu_container)) > root.indexOfChild(seats));

        // Switching back to board mode restores the seat row's original bottom-to-top constraint.
        teacher.getLiveRoom().requestRoomLayoutSwitch(LPConstants.RoomLayoutMode.BOARD);
        idle();
        assertEquals(R.id.activity_group_class_sync_container, ((ConstraintLayout.LayoutParams) seats.getLayoutParams()).bottomToTop);
    }

    /**
     * Scans only the direct children of the sync container's parent and returns the first
     * VideoMenuContainer; if there is none, the test fails with an AssertionError instead of
     * getting null.
     */
    private static VideoMenuContainer find(GroupClassActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.activity_group_class_sync_container).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof VideoMenuContainer) return (VideoMenuContainer) root.getChildAt(i);
        }
        throw new AssertionError("no menu container");
    }

    @Test
    public void anAwardFromTheTileReachesEveryMember() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        LiveSDK.startClass(1001);
        idle();

        // One award click on the teacher's copy of the tile sets the count to 1 on both screens,
        // so the award reaches each member.
        click(tile(teacher, "Wang"), R.id.window_video_awards);

        assertEquals("1", ((TextView) tile(student, "Wang").findViewById(R.id.window_video_awards_count)).getText().toString());
        assertEquals("1", ((TextView) tile(teacher, "Wang").findViewById(R.id.window_video_awards_count)).getText().toString());
    }
}
