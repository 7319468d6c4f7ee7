/*
 * Robolectric tests for the small blackboard tool. A teacher opens it from the toolbox dialog and
 * publishes it to all students or to chosen ones; students draw and hand in, and the teacher takes
 * the boards back, revokes them or reviews a handed-in board. Helpers find board windows as
 * sync-container children that hold an owner label, find the board's confirm button by its text,
 * read the commit check marks from the expandable status list and simulate a brush stroke. Timed
 * closes are run by tick, which moves both the test clock and the main looper.
 */
package com.baijiayun.groupclassui.smallblackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SmallBlackboardTest extends RoomTestBase {

    /**
     * Advances the test's clock field and idles, then idles the Robolectric main looper for the
     * same span, so delayed work queued on either one runs.
     */
    private void tick(long seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** The toolbox's first item is the small blackboard. */
    private static void openBoard(GroupClassActivity teacher) {
        // Setting ToolBox to true opens a list dialog; its first row view is built from the
        // adapter and clicked at position 0 with id 0.
        teacher.getRouter().getSubjectByKey(EventKey.ToolBox).onNext(true);
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private static void click(GroupClassActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The board's own confirm dialog: its confirm button. */
    private static void confirm(GroupClassActivity activity) {
        // The button is searched by its label under the sync container, not in a system dialog, so
        // ShadowDialog cannot reach it; if no button is found, performClick throws a
        // NullPointerException.
        Button button = findButton(activity.findViewById(R.id.activity_group_class_sync_container), activity.getString(R.string.bjysc_confirm));
        button.performClick();
        idle();
    }

    private static Button findButton(View view, String text) {
        // Depth-first search that returns the first Button whose text matches the label, or null
        // when nothing under the view matches.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The small blackboard windows' views in the sync area. */
    private static java.util.List<View> boardViews(GroupClassActivity activity) {
        java.util.List<View> boards = new java.util.ArrayList<>();
        ViewGroup sync = activity.findViewById(R.id.activity_group_class_sync_container);
        for (int i = 0; i < sync.getChildCount(); i++) {
            // Only direct children of the sync container are checked, and a child counts as a
            // board when it holds an owner-name view.
            if (sync.getChildAt(i).findViewById(R.id.sbb_window_owner_tv) != null) boards.add(sync.getChildAt(i));
        }
        return boards;
    }

    private static int boards(GroupClassActivity activity) {
        return boardViews(activity).size();
    }

    @Test
    public void teacherPublishesToAllSeesTheCommitAndTakesTheBoardsBack() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity other = enter("s1002", "Student Zhao");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        openBoard(teacher);
        // The all-students option is picked before publishing, so both students get a board.
        click(teacher, R.id.sbb_all_iv);
        click(teacher, R.id.sbb_publish_btn);

        assertEquals(1, boards(student));
        assertEquals(1, boards(other));
        // Commit is enabled after publishing and disabled once the board is handed in; the
        // teacher's status list then marks only the student who handed in.
        assertTrue(student.findViewById(R.id.sbb_commit_btn).isEnabled());
        write(student);
        click(student, R.id.sbb_commit_btn);
        assertFalse(student.findViewById(R.id.sbb_commit_btn).isEnabled());
        assertEquals(View.VISIBLE, commitMark(teacher, "Student Wang"));
        assertEquals(View.GONE, commitMark(teacher, "Student Zhao"));
        // The student's board closes 3 s after handing in.
        tick(3);
        // After the 3 s delay, both the board window and the drawing toolbar's brush are gone from
        // the student's screen.
        assertEquals(0, boards(student));
        assertNull(student.findViewById(R.id.activity_toolbar_brush_image));

        // Take-back needs the board's own confirm; afterwards the same button reads as republish.
        click(teacher, R.id.sbb_take_back_btn);
        confirm(teacher);
        assertEquals(teacher.getString(R.string.sbb_republish), ((TextView) teacher.findViewById(R.id.sbb_take_back_btn)).getText().toString());
        // The one who had not handed in hands in on take-back, and the board closes.
        assertFalse(other.findViewById(R.id.sbb_commit_btn).isEnabled());
        tick(3);
        assertEquals(0, boards(other));

        // Closing the teacher's window also removes the teacher's own board.
        click(teacher, R.id.window_titled_close);
        assertEquals(0, boards(teacher));
    }

    /** The drawing tools come up for the board: the student writes a stroke on it with the brush, on her own layer. */
    private static void write(GroupClassActivity student) {
        // The brush is picked first, and the touches then go to the WhiteboardView inside the
        // first board window.
        click(student, R.id.activity_toolbar_brush_image);
        View board = find(boardViews(student).get(0), WhiteboardView.class);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // x is 20 + action*10 with y fixed at 20; with the action codes DOWN 0, MOVE 2 and UP
            // 1 that gives x of 20, 40 and 30, so the stroke has distinct points.
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + action * 10, 20, 0));
        }
        idle();
        // The stroke is looked for in the local room's shape store: a key starting with s_0_ that
        // holds the student's number between bars, with a non-empty value.
        String layer = "|" + student.getRouter().getLiveRoom().getCurrentUser().getNumber() + "|";
        assertTrue(LocalRoom.find(1001).shapes.entrySet().stream().anyMatch(e -> e.getKey().startsWith("s_0_") && e.getKey().contains(layer) && !e.getValue().isEmpty()));
    }

    /** The commit-status list's check mark beside the student's name. */
    private static int commitMark(GroupClassActivity teacher, String name) {
        // Builds each child row from the adapter and compares its name; returns that row's
        // check-mark visibility, or -1 when no row has the name, which matches neither VISIBLE nor
        // GONE.
        android.widget.ExpandableListView list = teacher.findViewById(R.id.sbb_window_commit_status_rl);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                if (name.contentEquals(((TextView) row.findViewById(R.id.sbb_commit_student_name)).getText())) {
                    return row.findViewById(R.id.sbb_commit_item_check_iv).getVisibility();
                }
            }
        }
        return -1;
    }

    /** Opens the board for some students: picks the named ones in its student list. */
    private static void choose(GroupClassActivity teacher, String... names) {
        // Switches to picking some students, then measures and lays out the RecyclerView at 400 by
        // 400 by hand, since its rows only become children after a layout.
        click(teacher, R.id.sbb_few_iv);
        androidx.recyclerview.widget.RecyclerView students = teacher.findViewById(R.id.sbb_student_recycler_view);
        students.measure(0, 0);
        students.layout(0, 0, 400, 400);
        for (int i = 0; i < students.getChildCount(); i++) {
            View row = students.getChildAt(i);
            if (java.util.Arrays.asList(names).contains(((TextView) row.findViewById(R.id.sbb_name_tv)).getText().toString())) {
                // Each row whose name is listed gets its select button clicked; rows not laid out
                // within the 400 px are never reached.
                row.findViewById(R.id.sbb_select_iv).performClick();
            }
        }
        idle();
    }

    @Test
    public void aBoardForSomeStudentsOpensOnlyForThemAndClosesOnRevoke() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity other = enter("s1002", "Student Zhao");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        openBoard(teacher);
        choose(teacher, "Student Wang");
        click(teacher, R.id.sbb_take_back_btn);
        click(teacher, R.id.sbb_publish_btn);

        assertEquals(1, boards(student));
        // Only the chosen student gets a board; a confirmed revoke closes it at once, with no tick
        // needed.
        assertEquals(0, boards(other));
        write(student);
        click(teacher, R.id.sbb_revoke_btn);
        confirm(teacher);
        assertEquals(0, boards(student));
    }

    @Test
    public void takingBackABoardForSomeStudentsEndsItForEachOfThem() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity other = enter("s1002", "Student Zhao");
        GroupClassActivity third = enter("s1003", "Student Sun");
        LiveSDK.startClass(1001);
        idle();
        openBoard(teacher);
        choose(teacher, "Student Wang", "Student Zhao");
        click(teacher, R.id.sbb_take_back_btn);
        ((TextView) teacher.findViewById(R.id.sbb_count_down_et)).setText("5");
        // The countdown field was just set to 5; publishing sends the board to the two chosen
        // students and not to the third.
        click(teacher, R.id.sbb_publish_btn);
        assertEquals(0, boards(third));
        write(student);
        write(other);
        // Only one of the two hands in, so take-back has to hand in for the other.
        click(student, R.id.sbb_commit_btn);

        click(teacher, R.id.sbb_take_back_btn);
        confirm(teacher);
        // Take-back hands in for the student who had not: that commit button is disabled and the
        // teacher's list marks the student at once.
        assertFalse(other.findViewById(R.id.sbb_commit_btn).isEnabled());
        assertEquals(View.VISIBLE, commitMark(teacher, "Student Zhao"));
        // Both boards close within the 3 s tick, and the first student's mark is still shown.
        tick(3);
        assertEquals(0, boards(student));
        assertEquals(0, boards(other));
        assertEquals(View.VISIBLE, commitMark(teacher, "Student Wang"));
    }

    @Test
    public void aHandedInBoardOpensBesideTheOthersWithItsOwnersName() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        openBoard(teacher);
        click(teacher, R.id.sbb_all_iv);
        click(teacher, R.id.sbb_publish_btn);
        // The student hands in without writing, and the confirmed take-back ends the round so the
        // teacher can page through what was handed in.
        click(student, R.id.sbb_commit_btn);
        click(teacher, R.id.sbb_take_back_btn);
        confirm(teacher);
        // Page 1 is the teacher's own; the next is the student's.
        click(teacher, R.id.window_titled_next_page);
        // The publish icon on that page opens the handed-in board as a second window.
        click(teacher, R.id.sbb_publish_iv);

        assertEquals(2, boards(teacher));
        ViewGroup sync = teacher.findViewById(R.id.activity_group_class_sync_container);
        View shown = sync.getChildAt(sync.getChildCount() - 1);
        // A positive left margin shows that the new window is offset beside the first, not placed
        // over it.
        assertTrue(((ViewGroup.MarginLayoutParams) shown.getLayoutParams()).leftMargin > 0);
        // Ticking show-nickname fills the owner label with the formatted owner string.
        shown.findViewById(R.id.sbb_show_nickname_cb).performClick();
        idle();
        assertEquals(teacher.getString(R.string.sbb_owner_name, "Student Wang"),
                ((TextView) shown.findViewById(R.id.sbb_window_owner_tv)).getText().toString());
        // The commit button on that shown window closes it, leaving only the teacher's own board.
        shown.findViewById(R.id.sbb_commit_btn).performClick();
        idle();
        assertEquals(1, boards(teacher));

        // A capture asks for the storage permission first, then saves the board as a picture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // A capture without the picture-read permission writes nothing to the public Pictures
        // directory.
        click(teacher, R.id.sbb_capture_iv);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertFalse(pictures.exists() && pictures.list().length > 0);
        // Once that permission is granted, a second capture saves exactly one file and shows the
        // capture tip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(teacher, R.id.sbb_capture_iv);
        assertEquals(1, pictures.list().length);
        assertEquals(teacher.getString(R.string.sbb_capture_tip), ((TextView) teacher.findViewById(R.id.lp_sbb_tip_content_tv)).getText().toString());
    }
}
