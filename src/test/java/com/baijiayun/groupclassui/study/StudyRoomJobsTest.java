/*
 * Robolectric tests for study-room features on the group-class screen: the entry notice, hanging
 * up and the rank list, grabbing a seat in a full room, asking and recalling questions, tutor
 * help, the teacher's mode menu and re-entering the room. Members enter by code, and where a seat
 * is needed they seat themselves through the online-user view model. Dialogs are found in the
 * fragment manager by tag, and visible tile views are found under the seat container. tick moves
 * the test clock and idles, which runs the timers behind durations and countdowns.
 */
package com.baijiayun.groupclassui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.dialog.StudyHangDialog;
import com.baijiayun.groupclassui.dialog.StudyNoteDialog;
import com.baijiayun.groupclassui.dialog.StudyRankDialog;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.models.LPStudyUserStatus;
import com.baijiayun.livebase.widgets.dialog.NoteDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyRoomJobsTest extends RoomTestBase {

    /**
     * Runs before each test and ahead of any enter call, so camera, microphone and Bluetooth are
     * granted when the activities start.
     */
    @Before
    public void grantDevices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, "android.permission.BLUETOOTH_CONNECT");
    }

    /**
     * Moves only the test clock and then idles; unlike the blackboard test's tick, it does not
     * idle the main looper for the span.
     */
    private void tick(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }

    private static void click(GroupClassActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Looks a dialog fragment up by tag and returns null when none is showing, which the
     * assertNull checks rely on.
     */
    private static DialogFragment dialog(GroupClassActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the first matching view under the seat container whose isShown is true, which skips
     * copies in hidden tiles; null when none is visible.
     */
    private static View shown(GroupClassActivity activity, int id) {
        for (View view : find(activity.findViewById(R.id.activity_group_class_seat_container), id, new ArrayList<>())) {
            if (view.isShown()) return view;
        }
        return null;
    }

    /**
     * After entering by code, the student asks to be added to the active users, which gives it a
     * seat.
     */
    private static GroupClassActivity seated(String code) {
        GroupClassActivity student = enter(code);
        student.getLiveRoom().getOnlineUserVM().requestAddActiveUser(student.getLiveRoom().getCurrentUser());
        idle();
        return student;
    }

    @Test
    public void theRoomNoticeShowsOnEnteringAndItsConfirmClosesIt() {
        // The notice dialog is present right after entering; its confirm removes the fragment, so
        // the later lookup returns null.
        GroupClassActivity student = enter("s3001");
        DialogFragment note = dialog(student, StudyNoteDialog.class.getSimpleName());
        assertEquals("Study room notice", ((TextView) note.requireView().findViewById(R.id.tvTitle)).getText().toString());
        note.requireView().findViewById(R.id.tvConfirm).performClick();
        idle();
        assertNull(dialog(student, StudyNoteDialog.class.getSimpleName()));
    }

    @Test
    public void hangingUpTimesTheBreakAndTheRankAndTilesShowStudyTime() {
        GroupClassActivity teacher = enter("t3001");
        GroupClassActivity student = seated("s3001");
        tick(3);
        // The tile counts on from the study time the room reported.
        assertEquals("00:00:02", ((TextView) shown(student, R.id.window_study_duration)).getText().toString());

        // The hang-up button opens the hang dialog; five seconds later it reads 00:00:05 and the
        // teacher's rank list marks the student hung up with isHangUp 1.
        click(student, R.id.window_bottom_menu_study_hang);
        DialogFragment hang = dialog(student, StudyHangDialog.class.getSimpleName());
        assertNotNull(hang);
        tick(5);
        assertEquals("00:00:05", ((TextView) hang.requireView().findViewById(R.id.tvHangDuration)).getText().toString());
        List<LPStudyUserStatus> rank = teacher.getRouter().getSubjectValueByKey(EventKey.StudyRankList, List.class);
        assertEquals(1, rank.get(0).isHangUp);

        // Ending the hang closes the dialog and sets isHangUp back to 0 on the teacher's side.
        hang.requireView().findViewById(R.id.tvEndHang).performClick();
        idle();
        assertNull(dialog(student, StudyHangDialog.class.getSimpleName()));
        rank = teacher.getRouter().getSubjectValueByKey(EventKey.StudyRankList, List.class);
        assertEquals(0, rank.get(0).isHangUp);

        click(student, R.id.window_bottom_menu_study_rank);
        DialogFragment rankDialog = dialog(student, StudyRankDialog.class.getSimpleName());
        // With one seated student, the rank dialog's list has one row.
        assertEquals(1, ((ListView) rankDialog.requireView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aFullRoomHidesTheGrabButtonAndRefusesALateGrabWithItsNote() {
        // Six students take the seats, and the seventh enters without one.
        for (int i = 1; i <= 6; i++) seated("s300" + i);
        GroupClassActivity late = enter("s3007");
        View grab = null;
        ViewGroup seats = late.findViewById(R.id.activity_group_class_seat_container);
        for (int i = 0; i < seats.getChildCount(); i++) {
            // The grab button is taken as the last direct child whose class is exactly ImageView,
            // not a subclass.
            if (seats.getChildAt(i).getClass() == android.widget.ImageView.class) grab = seats.getChildAt(i);
        }
        // The button is hidden when the room is full, yet a click is still handled: the grab is
        // refused and a note dialog shows the fail tip.
        assertEquals(View.GONE, grab.getVisibility());
        grab.performClick();
        idle();
        assertFalse(late.getLiveRoom().getOnlineUserVM().isActiveUser(late.getLiveRoom().getCurrentUser()));
        NoteDialog note = (NoteDialog) dialog(late, NoteDialog.class.getSimpleName());
        assertEquals(late.getString(R.string.bjysc_study_room_grab_seat_fail_main_tip),
                ((TextView) note.requireView().findViewById(R.id.livebase_note_main)).getText().toString());
    }

    @Test
    public void aQuestionIsRecalledThenAnsweredAndA1v1CallCountsDownToReEnter() {
        GroupClassActivity student = enter("s3001");
        // Sending Quick_Question_Open through the router opens the question input.
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(com.baijiayun.groupclassui.window.study.DisplayStudyQuestion.Quick_Question_Open);
        idle();
        ((TextView) student.findViewById(R.id.et_question)).setText("Why is the sky blue at noon?");
        click(student, R.id.tv_publish);
        // Opened again it offers the recall, which takes the question back.
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(com.baijiayun.groupclassui.window.study.DisplayStudyQuestion.Quick_Question_Open);
        idle();
        // Publishing on the reopened window acts as the recall; afterwards the not-answered
        // question has id "-1".
        click(student, R.id.tv_publish);
        assertEquals("-1", student.getLiveRoom().getStudyRoomVM().getObservableOfQuestionNotAnswer().blockingFirst().id);

        ((TextView) student.findViewById(R.id.et_question)).setText("Why is the sky blue at noon?");
        click(student, R.id.tv_publish);
        // An answer with text makes the red dot show, and the answer list holds that text.
        LiveSDK.answerStudyQuestion(3001, "30002", "Tutor", "Light scatters.", null);
        idle();
        assertEquals(View.VISIBLE, student.findViewById(R.id.red_point_iv_question).getVisibility());
        assertEquals("Light scatters.", student.getLiveRoom().getStudyRoomVM().getObservableOfQuestionAndAnswerList().blockingFirst().get(0).answerContent);

        // An answer with no text but a code opens the enter1v1 dialog; after the 5 s countdown it
        // is gone and the student's number is 30003.
        LiveSDK.answerStudyQuestion(3001, "30002", "Tutor", null, "s3002");
        idle();
        assertNotNull(dialog(student, "enter1v1"));
        tick(5);
        assertNull(dialog(student, "enter1v1"));
        assertEquals("30003", student.getLiveRoom().getCurrentUser().getNumber());
    }

    @Test
    public void aStudentAsksTheTutorForHelpWhoRefusesThenAgreesAndEnds() {
        GroupClassActivity teacher = enter("t3001");
        // The teacher seats itself too and then switches the room to self-study, after which the
        // student's tile offers tutor help.
        teacher.getLiveRoom().getOnlineUserVM().requestAddActiveUser(teacher.getLiveRoom().getCurrentUser());
        GroupClassActivity student = seated("s3001");
        teacher.getLiveRoom().getStudyRoomVM().switchStudyRoomMode(LPConstants.StudyRoomMode.SelfStudy);
        idle();

        // A help request shows the help-him control on the teacher's copy of the tile; disagree
        // sends the student the deny toast.
        shown(student, R.id.window_video_tutor_help).performClick();
        idle();
        shown(teacher, R.id.window_video_tutor_help_him).performClick();
        shown(teacher, R.id.window_video_tutor_disagree).performClick();
        idle();
        assertEquals(student.getString(R.string.bjysc_study_room_for_help_deny), ShadowToast.getTextOfLatestToast());

        // A second request, agreed this time, shows the enter toast, attaches the student's camera
        // and mic, and puts a non-empty tutor id under StudyStatusTutor.
        shown(student, R.id.window_video_tutor_help).performClick();
        idle();
        shown(teacher, R.id.window_video_tutor_help_him).performClick();
        shown(teacher, R.id.window_video_tutor_agree).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(student.getString(R.string.bjysc_study_room_tutor_enter)));
        // The student's camera and microphone follow the tutoring.
        assertTrue(student.getLiveRoom().getRecorder().isAudioAttached());
        assertTrue(student.getLiveRoom().getRecorder().isVideoAttached());
        String tutorId = student.getRouter().getSubjectValueByKey(EventKey.StudyStatusTutor, String.class);
        assertTrue(!tutorId.isEmpty());

        // Ending with that id shows the exit toast and resets the tutor id to an empty string.
        student.getLiveRoom().getStudyRoomVM().requestTutorEnd(tutorId);
        idle();
        assertTrue(ShadowToast.showedToast(student.getString(R.string.bjysc_study_room_tutor_exit)));
        assertEquals("", student.getRouter().getSubjectValueByKey(EventKey.StudyStatusTutor, String.class));
    }

    /** The teacher's mode button opens the mode menu; the row named after the mode picks it. */
    private void pickMode(GroupClassActivity teacher, int name) {
        // A one-second tick comes first; the gallery button then opens a PopupWindow, and for the
        // row whose label matches the mode name, the label's parent view is clicked.
        tick(1);
        click(teacher, R.id.window_bottom_menu_gallery);
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(teacher.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        for (View row : find(menu.getContentView(), R.id.tvMode, new ArrayList<>())) {
            if (((TextView) row).getText().toString().equals(teacher.getString(name))) ((View) row.getParent()).performClick();
        }
        idle();
    }

    @Test
    public void theTeachersModeMenuWorksAgainAfterEachReEnter() {
        GroupClassActivity teacher = enter("t3001");
        GroupClassActivity student = seated("s3001");
        List<Throwable> errors = new ArrayList<>();
        // A global RxJava error handler collects undelivered errors during the loop, and the test
        // ends by requiring that there are none.
        RxJavaPlugins.setErrorHandler(errors::add);
        int[] names = {R.string.bjysc_study_room_mode_tutor, R.string.bjysc_study_room_mode_discuss, R.string.bjysc_study_room_mode_study};
        LPConstants.StudyRoomMode[] modes = {LPConstants.StudyRoomMode.Tutor, LPConstants.StudyRoomMode.Discuss, LPConstants.StudyRoomMode.SelfStudy};
        // The modes run in the order tutor, discuss, self-study. The first two picks replace the
        // teacher's LiveRoom object and the third keeps it, so i < 2 gives true, true, false. Both
        // members' StudyRoomSwitch value follows each pick.
        for (int i = 0; i < modes.length; i++) {
            // The room is read before each pick so the identity check can tell whether the pick
            // replaced it.
            com.baijiayun.livecore.context.LiveRoom before = teacher.getLiveRoom();
            pickMode(teacher, names[i]);
            // Going into or out of tutoring moves the teacher to a new room.
            assertEquals(i < 2, before != teacher.getLiveRoom());
            for (GroupClassActivity member : new GroupClassActivity[]{teacher, student}) {
                assertEquals(modes[i], member.getRouter().getSubjectByKey(EventKey.StudyRoomSwitch).getValue());
            }
        }
        // A seat row that failed (e.g. on its empty-seat placeholder) takes no more media updates.
        assertEquals("[]", errors.toString());
    }

    @Test
    public void afterReEnteringTheChatAndUserListStillAnswerTheRouter() {
        GroupClassActivity student = enter("s3001");
        // StudyReEnterRoom with a code re-enters the room, and the checks below show the float
        // chat and user list still react to router events afterwards.
        student.getRouter().getSubjectByKey(EventKey.StudyReEnterRoom).onNext("s3002");
        idle();
        View floatChat = student.findViewById(R.id.activity_group_class_float_chat);
        student.getRouter().getSubjectByKey(EventKey.DisplayFloatChat).onNext(true);
        idle();
        assertEquals(View.VISIBLE, floatChat.getVisibility());
        student.getRouter().getSubjectByKey(EventKey.DisplayChat).onNext(true);
        idle();
        // Showing the full chat hides the float chat.
        assertEquals(View.GONE, floatChat.getVisibility());

        ViewGroup root = (ViewGroup) student.findViewById(R.id.activity_group_class_sync_container).getParent();
        // The root's child count is read first, since opening the user list must add exactly one
        // view.
        int views = root.getChildCount();
        student.getRouter().getSubjectByKey(EventKey.DisplayUserList).onNext(com.baijiayun.groupclassui.user.UserStatus.UserList);
        idle();
        assertEquals(views + 1, root.getChildCount());
    }
}
