/*
 * Uses the bottom menu and the 1v1 left menu the way users would, with teacher and student
 * activities in the same room. Results are asserted through router values, live-room state, the
 * reminder text, Robolectric's latest popup and latest dialog. Class start and end go through
 * LiveSDK with the room number, and several tests check a button before and after that switch.
 * Every button press goes through click, which advances the shared test clock before clicking and
 * idles afterwards, so repeated toggles of one button within a test are not throttled away.
 */
package com.baijiayun.groupclassui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventCode;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.user.UserStatus;
import com.baijiayun.groupclassui.widget.ToggleSpeakerVolumeView;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.LiveSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The bottom menu (room 1001) and the left menu (1v1 room 2001), used as a new teacher or student would. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends RoomTestBase {

    /** Clicks like a user: the menu's buttons drop a second click within their throttle window. */
    private void click(GroupClassActivity activity, int id) {
        // Two seconds is treated as longer than the menu's throttle window. Without this step, the
        // second toggle of a button in a test would be dropped.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        activity.findViewById(id).performClick();
        idle();
    }

    private static String reminder(GroupClassActivity activity) {
        // The null default lets a test see null when no reminder has been pushed.
        return activity.getRouter().getSubjectValueByKey(EventKey.ReminderMessage, String.class, null);
    }

    private static PopupWindow latestPopup() {
        // Robolectric's shadow of the application reports the most recently shown popup window.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static boolean visible(GroupClassActivity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void micAndCameraRemindUsersOffStageBeforeAndAfterClassStart() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        // Before class, the speak wrapper is hidden for the teacher and shown for the student.
        assertFalse(visible(teacher, R.id.window_bottom_speak_wrapper));
        assertTrue(visible(student, R.id.window_bottom_speak_wrapper));

        // With the student off stage and the class not started, the mic gives the "class not
        // started" reminder. The teacher's camera gives the camera form of that reminder.
        student.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(student.getLiveRoom().getCurrentUser());
        click(student, R.id.window_bottom_mic);
        assertEquals(student.getString(R.string.bjysc_microphone_class_not_not_start), reminder(student));
        click(teacher, R.id.window_bottom_camera);
        assertEquals(teacher.getString(R.string.bjysc_camera_class_not_start), reminder(teacher));

        // Once the class has started, the off-stage student's camera gives the "not on seat"
        // reminder instead.
        LiveSDK.startClass(1001);
        idle();
        student.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(student.getLiveRoom().getCurrentUser());
        click(student, R.id.window_bottom_camera);
        assertEquals(student.getString(R.string.bjysc_camera_not_up_seat), reminder(student));
    }

    @Test
    public void onStageStudentMustRaiseHandBeforeOpeningTheMicButTheTeacherToggles() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        LiveSDK.startClass(1001);
        idle();
        // Each user is added to the active users only if not already active, so no add is
        // requested twice.
        if (!student.getLiveRoom().getOnlineUserVM().isActiveUser(student.getLiveRoom().getCurrentUser())) {
            student.getLiveRoom().getOnlineUserVM().requestAddActiveUser(student.getLiveRoom().getCurrentUser());
        }
        if (!teacher.getLiveRoom().getOnlineUserVM().isActiveUser(teacher.getLiveRoom().getCurrentUser())) {
            teacher.getLiveRoom().getOnlineUserVM().requestAddActiveUser(teacher.getLiveRoom().getCurrentUser());
        }
        idle();

        // An on-stage student's mic click before being allowed to speak gives the raise-hand
        // reminder.
        click(student, R.id.window_bottom_mic);
        assertEquals(student.getString(R.string.bjysc_hands_up_pls), reminder(student));

        List<Boolean> attach = new ArrayList<>();
        // The teacher's mic click must publish exactly one value on AttachAudio, which is expected
        // to be the opposite of the recorder's audio state read afterwards.
        teacher.getRouter().<Boolean>getPublishSubjectByKey(EventCode.AttachAudio).subscribe(attach::add);
        click(teacher, R.id.window_bottom_mic);
        assertEquals(Collections.singletonList(!teacher.getLiveRoom().getRecorder().isAudioAttached()), attach);
    }

    @Test
    public void speakerButtonOpensTheVolumePopupWhoseDragChangesTheIcon() {
        GroupClassActivity student = enter("s1001", "Stu");
        click(student, R.id.window_bottom_speaker);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // Dragging from x 0 to x 1000, far past the view's width, must switch the speaker icon to
        // the level-3 drawable.
        ToggleSpeakerVolumeView volume = (ToggleSpeakerVolumeView) popup.getContentView();
        long now = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1000, 0, 0));
        ImageView speaker = student.findViewById(R.id.window_bottom_speaker);
        assertEquals(R.drawable.ic_interactive_speaker_normal_3, shadowOf(speaker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void raisedHandCountsDownRemindsTheTeacherAndCanBeTakenDown() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        // Before class, raising a hand gives the closed-class error and adds nothing to the
        // teacher's apply list.
        click(student, R.id.window_bottom_speak_wrapper);
        assertEquals(student.getString(R.string.bjysc_closed_class_not_start_error), reminder(student));
        assertTrue(teacher.getLiveRoom().getSpeakQueueVM().getApplyList().isEmpty());

        LiveSDK.startClass(1001);
        idle();
        // After class start, a raised hand shows the countdown, selects the apply button, shows
        // the teacher's user-count badge and opens a reminder popup.
        click(student, R.id.window_bottom_speak_wrapper);
        assertTrue(visible(student, R.id.window_bottom_hand_countdown));
        assertTrue(student.findViewById(R.id.window_bottom_speak_apply).isSelected());
        assertTrue(visible(teacher, R.id.window_bottom_menu_user_count));
        PopupWindow remind = latestPopup();
        assertTrue(remind.isShowing());

        // A second click takes the hand down, which hides the countdown and the teacher's badge
        // and leaves the apply list empty.
        click(student, R.id.window_bottom_speak_wrapper);
        assertFalse(visible(student, R.id.window_bottom_hand_countdown));
        assertFalse(visible(teacher, R.id.window_bottom_menu_user_count));
        assertTrue(teacher.getLiveRoom().getSpeakQueueVM().getApplyList().isEmpty());

        // Unanswered, the hand comes down by itself when the count-down ends.
        click(student, R.id.window_bottom_speak_wrapper);
        // Thirty-one seconds of looper time outlasts the countdown. The hand comes down and the
        // student gets the "disagree" reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(visible(student, R.id.window_bottom_hand_countdown));
        assertEquals(student.getString(R.string.bjysc_speak_apply_disagree), reminder(student));
        assertTrue(teacher.getLiveRoom().getSpeakQueueVM().getApplyList().isEmpty());
    }

    @Test
    public void teacherOpensTheHandsUpListFromTheReminderAndAnAgreedHandSpeaks() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        LiveSDK.startClass(1001);
        idle();
        click(student, R.id.window_bottom_speak_wrapper);
        PopupWindow remind = latestPopup();
        // Clicking the reminder popup opens the hands-up list on the teacher's DisplayUserList,
        // dismisses the popup and hides the badge.
        remind.getContentView().performClick();
        idle();
        assertEquals(UserStatus.HandsupList, teacher.getRouter().getSubjectValueByKey(EventKey.DisplayUserList, UserStatus.class));
        assertFalse(remind.isShowing());
        assertFalse(visible(teacher, R.id.window_bottom_menu_user_count));

        // Once the teacher agrees, the student's apply button is disabled and the countdown is
        // hidden.
        teacher.getLiveRoom().getSpeakQueueVM().agreeSpeakApply(student.getLiveRoom().getCurrentUser().getUserId());
        idle();
        assertFalse(student.findViewById(R.id.window_bottom_speak_apply).isEnabled());
        assertFalse(visible(student, R.id.window_bottom_hand_countdown));
    }

    @Test
    public void forbidHandsUpDisablesTheStudentsButtonUntilAllowedAgain() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        LiveSDK.startClass(1001);
        idle();
        click(student, R.id.window_bottom_speak_wrapper);

        // Forbidding while a hand is raised sets the student's forbid status, shows the reminder,
        // disables the button and empties the apply list. A further click from the student gives
        // the forbid reminder.
        click(teacher, R.id.window_bottom_menu_forbid_hands_up);
        assertTrue(student.getLiveRoom().getForbidRaiseHandStatus());
        assertEquals(student.getString(R.string.bjysc_toast_hands_up_forbidden), reminder(student));
        assertFalse(student.findViewById(R.id.window_bottom_speak_apply).isEnabled());
        assertTrue(teacher.getLiveRoom().getSpeakQueueVM().getApplyList().isEmpty());
        click(student, R.id.window_bottom_speak_wrapper);
        assertEquals(student.getString(R.string.bjysc_forbid_send_message), reminder(student));

        // Toggling again re-enables the button, and a student who enters afterwards also starts
        // with it enabled.
        click(teacher, R.id.window_bottom_menu_forbid_hands_up);
        assertTrue(student.findViewById(R.id.window_bottom_speak_apply).isEnabled());
        GroupClassActivity late = enter("s1002", "Late");
        assertTrue(late.findViewById(R.id.window_bottom_speak_apply).isEnabled());
    }

    @Test
    public void userListAndChatButtonsOpenAndCloseTheirPanelsAndMessagesLightTheRedDot() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        // The user-list button toggles DisplayUserList between UserList and Close.
        click(student, R.id.window_bottom_menu_user_list);
        assertEquals(UserStatus.UserList, student.getRouter().getSubjectValueByKey(EventKey.DisplayUserList, UserStatus.class));
        click(student, R.id.window_bottom_menu_user_list);
        assertEquals(UserStatus.Close, student.getRouter().getSubjectValueByKey(EventKey.DisplayUserList, UserStatus.class));

        // A teacher message lights the student's red dot but not the sender's. Opening chat clears
        // the dot, and messages that arrive while chat is open leave it off.
        teacher.getLiveRoom().getChatVM().sendMessage("hello");
        idle();
        assertTrue(visible(student, R.id.red_point_iv));
        assertFalse(visible(teacher, R.id.red_point_iv));
        click(student, R.id.window_bottom_menu_user_chat);
        assertEquals(Boolean.TRUE, student.getRouter().getSubjectValueByKey(EventKey.DisplayChat, Boolean.class));
        assertFalse(visible(student, R.id.red_point_iv));
        teacher.getLiveRoom().getChatVM().sendMessage("while open");
        idle();
        assertFalse(visible(student, R.id.red_point_iv));
        click(student, R.id.window_bottom_menu_user_chat);
        assertEquals(Boolean.FALSE, student.getRouter().getSubjectValueByKey(EventKey.DisplayChat, Boolean.class));
    }

    @Test
    public void eyeCareTintsTheRoomAndGalleryButtonSwitchesTheLayout() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        // Eye care selects the button and sets a foreground on the content frame; a second click
        // removes the foreground.
        click(teacher, R.id.ct_eye_care);
        assertTrue(teacher.findViewById(R.id.ct_eye_care).isSelected());
        assertNotNull(((FrameLayout) teacher.findViewById(android.R.id.content)).getForeground());
        click(teacher, R.id.ct_eye_care);
        assertNull(((FrameLayout) teacher.findViewById(android.R.id.content)).getForeground());

        // The gallery button switches the room layout to GALLERY and then back to BOARD.
        click(teacher, R.id.window_bottom_menu_gallery);
        assertEquals(LPConstants.RoomLayoutMode.GALLERY, teacher.getLiveRoom().getCurrentRoomLayout());
        click(teacher, R.id.window_bottom_menu_gallery);
        assertEquals(LPConstants.RoomLayoutMode.BOARD, teacher.getLiveRoom().getCurrentRoomLayout());
    }

    @Test
    public void cloudRecordingStartsOnlyInClassPausesAndAsksToContinueOrStartNew() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        // The record button is hidden for students. The teacher's click before class leaves the
        // status at 0.
        assertFalse(visible(student, R.id.window_bottom_menu_record));
        click(teacher, R.id.window_bottom_menu_record);
        assertEquals(0, teacher.getLiveRoom().getCloudRecordStatus().status);

        LiveSDK.startClass(1001);
        idle();
        // In class, the first click gives status 1 as seen by the student. After one second a
        // popup is shown, and the next click gives status 2.
        click(teacher, R.id.window_bottom_menu_record);
        assertEquals(1, student.getLiveRoom().getCloudRecordStatus().status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(latestPopup().isShowing());
        click(teacher, R.id.window_bottom_menu_record);
        assertEquals(2, teacher.getLiveRoom().getCloudRecordStatus().status);

        // Clicking again from status 2 opens a dialog whose positive button brings the status back
        // to 1 and marks that the room has a cloud record.
        click(teacher, R.id.window_bottom_menu_record);
        Dialog restart = ShadowDialog.getLatestDialog();
        restart.findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_positive).performClick();
        idle();
        assertEquals(1, student.getLiveRoom().getCloudRecordStatus().status);
        assertTrue(teacher.getLiveRoom().hasCloudRecord());

        // Ending the class resets the status to 0. After a restart, the click opens the dialog
        // again, and its negative button also gives status 1.
        LiveSDK.endClass(1001);
        idle();
        assertEquals(0, student.getLiveRoom().getCloudRecordStatus().status);
        LiveSDK.startClass(1001);
        idle();
        click(teacher, R.id.window_bottom_menu_record);
        ShadowDialog.getLatestDialog().findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_negative).performClick();
        idle();
        assertEquals(1, student.getLiveRoom().getCloudRecordStatus().status);
    }

    @Test
    public void muteAllClosesEveryStudentMicAndUnmuteTellsThem() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        // Mute-all is hidden for the student. With audio attached, the student's mic button is not
        // selected.
        assertFalse(visible(student, R.id.window_bottom_menu_mute_all_student));
        student.getLiveRoom().getRecorder().attachAudio();
        idle();
        assertFalse(student.findViewById(R.id.window_bottom_mic).isSelected());

        // Mute-all detaches the student's audio, selects the mic button and shows the mute tip.
        // Unmute-all shows the unmute tip.
        click(teacher, R.id.window_bottom_menu_mute_all_student);
        assertFalse(student.getLiveRoom().getRecorder().isAudioAttached());
        assertTrue(student.findViewById(R.id.window_bottom_mic).isSelected());
        assertEquals(student.getString(R.string.bjysc_mute_all_tip), reminder(student));
        click(teacher, R.id.window_bottom_menu_unmute_all_student);
        assertEquals(student.getString(R.string.bjysc_unmute_all_tip), reminder(student));
    }

    @Test
    public void menuCollapsesToItsStubAndExpandsAgain() {
        GroupClassActivity student = enter("s1001", "Stu");
        click(student, R.id.window_bottom_menu_btn);
        // 400 ms of looper time lets the collapse finish: the menu is GONE and its stub copy is
        // visible. The stub's button reverses this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, student.findViewById(R.id.window_bottom_menu_container).getVisibility());
        assertTrue(visible(student, R.id.window_bottom_menu_container_copy));
        click(student, R.id.window_bottom_menu_btn_copy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(visible(student, R.id.window_bottom_menu_container));
        assertFalse(visible(student, R.id.window_bottom_menu_container_copy));
    }

    @Test
    public void handwritingBoardStaysHiddenAndItsScanFindsNoDevice() {
        GroupClassActivity student = enter("s1001", "Stu");
        // The writing-board container stays hidden. Pushing DisPlayBleDialog and waiting three
        // seconds leaves a dialog showing.
        assertFalse(visible(student, R.id.window_bottom_writingboard_container));
        student.getRouter().getSubjectByKey(EventKey.DisPlayBleDialog).onNext(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oneOnOneRoomGetsTheLeftMenuWithCoursewareToolboxAndExit() {
        GroupClassActivity teacher = enter("t2001", "Teacher");
        GroupClassActivity student = enter("s2001", "Stu");
        // In the 1v1 room there is no bottom menu container. The student sees the speak wrapper
        // but not the courseware button.
        assertNull(teacher.findViewById(R.id.window_bottom_menu_container));
        assertTrue(visible(student, R.id.fl_speak_wrapper));
        assertFalse(visible(student, R.id.iv_courseware));

        click(teacher, R.id.iv_courseware);
        // The teacher's courseware and toolbox buttons set CoursewareManageEnable and ToolBox to
        // true.
        assertEquals(Boolean.TRUE, teacher.getRouter().getSubjectValueByKey(EventKey.CoursewareManageEnable, Boolean.class));
        click(teacher, R.id.activity_toolbar_box_image_1);
        assertEquals(Boolean.TRUE, teacher.getRouter().getSubjectValueByKey(EventKey.ToolBox, Boolean.class));
        student.getLiveRoom().getOnlineUserVM().requestRemoveActiveUser(student.getLiveRoom().getCurrentUser());
        idle();
        // From the left menu, an off-stage student's mic gives the "class not started" reminder,
        // and chat sets DisplayChat to true.
        click(student, R.id.iv_mic);
        assertEquals(student.getString(R.string.bjysc_microphone_class_not_not_start), reminder(student));
        click(student, R.id.iv_chat);
        assertEquals(Boolean.TRUE, student.getRouter().getSubjectValueByKey(EventKey.DisplayChat, Boolean.class));

        LiveSDK.startClass(2001);
        idle();
        click(student, R.id.fl_speak_wrapper);
        // After class start, raising a hand shows the left-menu countdown and the teacher's tip,
        // and the teacher's record button gives status 1.
        assertTrue(visible(student, R.id.view_hand_countdown));
        assertTrue(visible(teacher, R.id.iv_user_tip));
        click(teacher, R.id.iv_record);
        assertEquals(1, student.getLiveRoom().getCloudRecordStatus().status);

        click(student, R.id.container_status_bar_close);
        // The status-bar close button opens a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The award button on the seat tile named name. */
    private static View awardButton(View root, String name) {
        // Searches depth first for the name TextView whose text equals name, then climbs its
        // parents until one contains the award button. It returns null when no tile matches.
        if (root.getId() == R.id.window_video_name && name.equals(((TextView) root).getText().toString())) {
            while (root.findViewById(R.id.window_video_awards) == null) root = (View) root.getParent();
            return root.findViewById(R.id.window_video_awards);
        }
        // Children are searched in order, and the first match found wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = awardButton(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    private static String popupText(PopupWindow popup) {
        return ((TextView) popup.getContentView().findViewById(R.id.uibase_bonus_points_text)).getText().toString();
    }

    @Test
    public void anAwardAddsBonusPointsThatPopUpAndShowInMyPointsAndTheRanking() {
        GroupClassActivity teacher = enter("t1001", "Teacher");
        GroupClassActivity student = enter("s1001", "Stu");
        LiveSDK.startClass(1001);
        idle();
        assertTrue(visible(student, R.id.window_bottom_menu_bonus_points));

        // Awarding the student tile named "Stu" pops up the +1 text. After two seconds on the
        // clock the popup is hidden.
        awardButton(teacher.findViewById(R.id.activity_group_class_seat_container), "Stu").performClick();
        idle();
        PopupWindow added = latestPopup();
        assertEquals(student.getString(R.string.uibase_bonus_points_add, 1), popupText(added));
        assertTrue(added.isShowing());
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        idle();
        assertFalse(added.isShowing());

        click(student, R.id.window_bottom_menu_bonus_points);
        // The student's bonus button shows "mine" formatted with 1.
        assertEquals(student.getString(R.string.uibase_bonus_points_mine, 1), popupText(latestPopup()));
        click(teacher, R.id.window_bottom_menu_bonus_points);
        // The teacher's bonus button shows the rank header and one line formatted with 1, "Stu"
        // and 1.
        assertEquals(teacher.getString(R.string.uibase_bonus_points_rank) + "\n"
                + teacher.getString(R.string.uibase_bonus_points_rank_item, 1, "Stu", 1), popupText(latestPopup()));
    }
}
