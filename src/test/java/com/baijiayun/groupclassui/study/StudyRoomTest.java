/*
 * Robolectric tests of the study room as seen by teacher and student activities that share one
 * room: the default self-study mode and seat grabbing, a switch to tutoring that every member
 * sees, the rank list, the quick-question window and its record, the QR code dialog, and
 * re-entering under another login. Each test drives the code by clicks or by pushing values into
 * the router's event subjects, calls idle() after each step, and then reads router values, views
 * or the LiveRoom view models. The two helpers find the seat container and the grab-seat button
 * inside it.
 */
package com.baijiayun.groupclassui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.container.StudyRoomContainer;
import com.baijiayun.groupclassui.dialog.QRcodeDialog;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.window.study.DisplayStudyQuestion;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;

import com.baijiayun.livecore.models.LPStudyUserStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyRoomTest extends RoomTestBase {

    private static StudyRoomContainer seats(GroupClassActivity activity) {
        return activity.findViewById(R.id.activity_group_class_seat_container);
    }

    /** The grab-seat button is the container's only plain ImageView child. */
    private static ImageView grabSeat(GroupClassActivity activity) {
        ViewGroup seats = seats(activity);
        for (int i = 0; i < seats.getChildCount(); i++) {
            // The exact class test skips every ImageView subclass among the children, so only a
            // plain ImageView counts; with none, null is returned and a caller's performClick
            // would throw.
            if (seats.getChildAt(i).getClass() == ImageView.class) return (ImageView) seats.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aModeSwitchReachesEveryMemberAndAStudentGrabsASeat() {
        GroupClassActivity teacher = enter("t3001");
        GroupClassActivity student = enter("s3001");
        assertNotNull(seats(student));
        // The router subject holds the current mode as its value, and a freshly entered room reads
        // SelfStudy.
        assertEquals(LPConstants.StudyRoomMode.SelfStudy, student.getRouter().getSubjectByKey(EventKey.StudyRoomSwitch).getValue());

        // Self study is a gallery: the seats take the whole room and a student may grab one.
        assertEquals(0, seats(student).getLayoutParams().height);
        grabSeat(student).performClick();
        idle();
        // Grabbing a seat makes the student an active user in the online-user view model.
        assertTrue(student.getLiveRoom().getOnlineUserVM().isActiveUser(student.getLiveRoom().getCurrentUser()));

        // What the teacher's mode menu does: tutoring uses the board layout, without the grab button.
        teacher.getLiveRoom().getStudyRoomVM().switchStudyRoomMode(LPConstants.StudyRoomMode.Tutor);
        idle();
        // Both activities are checked, since the switch made on the teacher's side has to reach
        // the student too.
        for (GroupClassActivity member : new GroupClassActivity[]{teacher, student}) {
            assertEquals(LPConstants.StudyRoomMode.Tutor, member.getRouter().getSubjectByKey(EventKey.StudyRoomSwitch).getValue());
            assertEquals(member.getResources().getDimensionPixelSize(R.dimen.bjy_group_seat_row_height),
                    seats(member).getLayoutParams().height);
            // The grab button is still a child of the container, only hidden, so grabSeat finds it
            // here and does not return null.
            assertEquals(View.GONE, grabSeat(member).getVisibility());
        }
    }

    @Test
    public void theRankListsTheStudentsWithTiesSharingARank() {
        enter("t3001");
        enter("s3001");
        GroupClassActivity student = enter("s3002");
        // The list is read through the raw List class, so its element type is unchecked; three
        // members entered but only the two students are ranked.
        List<LPStudyUserStatus> rank = student.getRouter().getSubjectValueByKey(EventKey.StudyRankList, List.class);
        assertEquals(2, rank.size());
        // Both came in the same second: equal study time, equal rank.
        assertEquals(1, rank.get(0).rank);
        assertEquals(1, rank.get(1).rank);
    }

    @Test
    public void aQuickQuestionIsPublishedAndItsRecordOpens() {
        GroupClassActivity student = enter("s3001");
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Open);
        idle();
        EditText question = student.findViewById(R.id.et_question);
        // A five-character question is not accepted: after the click the input is still on screen.
        question.setText("short");
        student.findViewById(R.id.tv_publish).performClick();
        idle();
        assertTrue(question.isShown());

        question.setText("Why is the sky blue at noon?");
        student.findViewById(R.id.tv_publish).performClick();
        idle();
        assertEquals(student.getString(R.string.bjysc_study_room_quick_question_publish_success), ShadowToast.getTextOfLatestToast());
        // After a successful publish the question window is no longer shown.
        assertTrue(!question.isShown());

        // Opened again, the window offers the recall; the record lists the question.
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Open);
        idle();
        ViewGroup sync = student.findViewById(R.id.activity_group_class_sync_container);
        // Counting the sync container's children first lets the record show up as exactly one
        // added window, and closing it brings the count back.
        int windows = sync.getChildCount();
        student.findViewById(R.id.tv_question_record).performClick();
        idle();
        assertEquals(windows + 1, sync.getChildCount());
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Question_Record_Close);
        idle();
        assertEquals(windows, sync.getChildCount());
    }

    @Test
    public void theQrCodeOpensAndReEnteringMovesToTheNewRoom() {
        GroupClassActivity student = enter("s3001");
        student.getRouter().getSubjectByKey(EventKey.ShowQrCode).onNext(true);
        idle();
        // The dialog is looked up by the tag it is added under, its class's simple name.
        assertNotNull(student.getSupportFragmentManager().findFragmentByTag(QRcodeDialog.class.getSimpleName()));

        LiveRoom before = student.getLiveRoom();
        // The event carries the login to re-enter as; the old room is kept in before to compare
        // with the new one.
        student.getRouter().getSubjectByKey(EventKey.StudyReEnterRoom).onNext("s3002");
        idle();
        // Re-entering joins a new LiveRoom and leaves the old one, and the seat container is
        // rebuilt with its grab button.
        assertNotSame(before, student.getLiveRoom());
        assertEquals("30003", student.getLiveRoom().getCurrentUser().getNumber());
        assertTrue(student.getLiveRoom().isJoined());
        assertTrue(!before.isJoined());
        assertNotNull(grabSeat(student));
        // The new router still answers the study keys.
        student.getRouter().getSubjectByKey(EventKey.DisplayStudyQuestion).onNext(DisplayStudyQuestion.Quick_Question_Open);
        idle();
        assertNotNull(student.findViewById(R.id.et_question));
    }
}
