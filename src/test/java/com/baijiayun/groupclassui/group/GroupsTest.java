/*
 * Drives group management end to end in a Robolectric room. A teacher and three students enter,
 * the teacher puts the students on stage, and the teacher opens the grouping window from the
 * toolbox. Each test then picks a group count, moves users between groups, confirms, dissolves or
 * closes, and checks the group number reported by each student's current user. It also checks the
 * award badge on each student's screen and the award animation and ranking popup. The helpers read
 * the teacher and students fields, which only openGroupManagement fills, so every test calls it
 * first, and each action is followed by idle() before its result is checked.
 */
package com.baijiayun.groupclassui.group;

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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.toolbox.ToolBoxTest;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends RoomTestBase {

    /**
     * Null until openGroupManagement runs; every helper that finds views reads this activity.
     */
    private GroupClassActivity teacher;
    private GroupClassActivity[] students;

    /** The teacher and three students, all on stage; the teacher opens group management. */
    private void openGroupManagement() {
        teacher = enter("t1001");
        students = new GroupClassActivity[]{enter("s1001"), enter("s1002"), enter("s1003")};
        for (GroupClassActivity s : students) {
            // The teacher's own online-user view model adds each student's user to the active
            // users. The following idle lets that settle before the toolbox is used.
            teacher.getLiveRoom().getOnlineUserVM().requestAddActiveUser(s.getLiveRoom().getCurrentUser());
        }
        idle();
        // The teacher opens group management from the toolbox menu.
        ToolBoxTest.pickTool(teacher, 5);
    }

    /**
     * The spinner position is passed through unchanged. The tests use 2 and 3 as group counts and
     * 0 when reopening the window on existing groups; "next step" then opens the manage window.
     */
    private void setGroupCount(int count) {
        Spinner spinner = teacher.findViewById(R.id.window_set_group_spinner);
        spinner.setSelection(count);
        idle();
        teacher.findViewById(R.id.window_set_group_tv_next_step).performClick();
        idle();
    }

    private static void tap(View view) {
        // Sends a down event and then an up event 50 ms later at (1,1) on the same view, so
        // listeners that react to touches see a whole tap. performClick would call the click
        // listener directly and skip touch handling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private View groupRow(int index) {
        // Returns the row at index only if the layout manager has laid it out; otherwise null.
        RecyclerView grouped = teacher.findViewById(R.id.group_manage_window_rv_grouped);
        return grouped.getLayoutManager().findViewByPosition(index);
    }

    private View memberOf(View row, int index) {
        // Takes the ViewPager's child 0 as the page and returns the index-th child of its member
        // container, so only members on that first child page are reachable.
        ViewPager pager = row.findViewById(R.id.group_manage_window_item_vp);
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        return ((ViewGroup) page.findViewById(R.id.item_group_manage_window_viewpager_ll)).getChildAt(index);
    }

    /**
     * Read from the member's own room, not the teacher's. The tests expect 0 for the teacher and
     * for anyone in no group.
     */
    private static int groupOf(GroupClassActivity member) {
        return member.getLiveRoom().getCurrentUser().getGroup();
    }

    @Test
    public void theTeacherDividesMovesAUserAndEveryStudentSeesTheGroup() {
        openGroupManagement();
        assertNotNull(teacher.findViewById(R.id.window_set_group_spinner));
        setGroupCount(2);

        // 3 users in 2 groups: the first group gets 2, the second 1.
        RecyclerView grouped = teacher.findViewById(R.id.group_manage_window_rv_grouped);
        // Three users split into two groups must give exactly two rows in the grouped list.
        assertEquals(2, grouped.getAdapter().getItemCount());
        View first = groupRow(0);
        // The name is read before selecting the member, so that after confirming it can be matched
        // to the student who was moved.
        String moved = ((TextView) memberOf(first, 0).findViewById(R.id.item_group_window_tv_name)).getText().toString();
        memberOf(first, 0).performClick();
        // Once a member is selected, the row's button must read the "disjoint" text. Clicking it
        // takes the member out of the group and into the ungrouped list.
        TextView firstButton = first.findViewById(R.id.group_manage_window_item_btn);
        assertEquals(teacher.getString(R.string.bjysc_group_manage_disjoint), firstButton.getText().toString());
        firstButton.performClick();
        idle();

        RecyclerView ungrouped = teacher.findViewById(R.id.group_window_rv_user);
        // The ungrouped list must now hold only the moved user. Tapping selects that user by
        // touch, and the second row's button adds the user to group 2, which leaves the ungrouped
        // list empty.
        assertEquals(1, ungrouped.getAdapter().getItemCount());
        tap(ungrouped.getLayoutManager().findViewByPosition(0));
        groupRow(1).findViewById(R.id.group_manage_window_item_btn).performClick();
        idle();
        assertEquals(0, ungrouped.getAdapter().getItemCount());

        // Confirming closes the manage window and applies the split to every room.
        teacher.findViewById(R.id.group_window_tv_confirm).performClick();
        idle();

        assertNull(teacher.findViewById(R.id.group_manage_window_rv_grouped));
        int sizeOfGroup2 = 0;
        for (GroupClassActivity s : students) {
            assertTrue(groupOf(s) == 1 || groupOf(s) == 2);
            if (groupOf(s) == 2) sizeOfGroup2++;
            if (s.getLiveRoom().getCurrentUser().getName().equals(moved)) {
                assertEquals(2, groupOf(s));
            }
            // Each student now has the award badge of the own group.
            assertEquals("0", ((TextView) s.findViewById(R.id.tvAwardCount)).getText().toString());
        }
        // The split 2+1 becomes 1+2 after the move, so two students report group 2. The teacher
        // stays at 0.
        assertEquals(2, sizeOfGroup2);
        assertEquals(0, groupOf(teacher));
    }

    @Test
    public void dissolveAllAsksFirstAndALaterOpeningStartsClean() {
        openGroupManagement();
        // Three users in three groups; after confirming, the first student reports group 1.
        setGroupCount(3);
        teacher.findViewById(R.id.group_window_tv_confirm).performClick();
        idle();
        assertEquals(1, groupOf(students[0]));

        // Pushing true on GroupManageLayout reopens the window. With groups already set, position
        // 0 leads to the manage window with the dissolve-all button.
        teacher.getRouter().getSubjectByKey(EventKey.GroupManageLayout).onNext(true);
        idle();
        setGroupCount(0);
        View manage = teacher.findViewById(R.id.group_window_root_container);
        teacher.findViewById(R.id.group_window_tv_all_dissolve).performClick();
        idle();
        // Dissolve-all must first show a dialog whose positive button reads the confirm text. The
        // negative button leaves the window shown and the groups unchanged.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(teacher.getString(R.string.bjysc_confirm),
                ((TextView) dialog.findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_positive)).getText().toString());
        dialog.findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_negative).performClick();
        idle();
        assertTrue(((View) manage.getParent()).isShown());
        assertEquals(1, groupOf(students[0]));

        teacher.findViewById(R.id.group_window_tv_all_dissolve).performClick();
        idle();
        // The positive button removes the manage window, resets every student to group 0 and
        // removes their award badges.
        ShadowDialog.getLatestDialog().findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_positive).performClick();
        idle();
        assertNull(teacher.findViewById(R.id.group_window_root_container));
        for (GroupClassActivity s : students) {
            assertEquals(0, groupOf(s));
            assertNull(s.findViewById(R.id.tvAwardCount));
        }

        // Opening again shows the group count first, with no dialog left over from the last time.
        ShadowDialog.reset();
        // ShadowDialog was reset just before this, so any dialog found afterwards would come from
        // this opening. Reopening must start at the count spinner, and cancel then removes it.
        teacher.getRouter().getSubjectByKey(EventKey.GroupManageLayout).onNext(true);
        idle();
        assertNotNull(teacher.findViewById(R.id.window_set_group_spinner));
        assertNull(ShadowDialog.getLatestDialog());
        teacher.findViewById(R.id.window_set_group_tv_cancel).performClick();
        idle();
        assertNull(teacher.findViewById(R.id.window_set_group_spinner));
    }

    @Test
    public void closingTheManageWindowDividesNothing() {
        openGroupManagement();
        setGroupCount(2);
        // The close icon discards the unconfirmed split, so every student stays in group 0.
        teacher.findViewById(R.id.group_window_iv_close).performClick();
        idle();
        assertNull(teacher.findViewById(R.id.group_manage_window_rv_grouped));
        for (GroupClassActivity s : students) assertEquals(0, groupOf(s));
    }

    @Test
    public void awardsAnimateForEveryoneAndTheGroupBadgeCountsAndRanks() {
        openGroupManagement();
        setGroupCount(3);
        teacher.findViewById(R.id.group_window_tv_confirm).performClick();
        idle();

        // An award to a student: everyone sees the animation, which goes away again.
        IUserModel target = students[0].getLiveRoom().getCurrentUser();
        // The award record maps the target's user number to its award info and is sent along with
        // the request.
        HashMap<String, com.baijiayun.livecore.models.LPAwardUserInfo> record = new HashMap<>();
        record.put(target.getNumber(), new com.baijiayun.livecore.models.LPAwardUserInfo(1, new HashMap<>()));
        // These listeners sit on the parent of the sync container for the teacher and the second
        // student. They record any child with the award-animation id at the moment it is added, so
        // the view is captured even though it is later removed.
        List<View> shown = new ArrayList<>();
        for (GroupClassActivity member : new GroupClassActivity[]{teacher, students[1]}) {
            ((ViewGroup) member.findViewById(R.id.activity_group_class_sync_container).getParent())
                    .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            if (child.getId() == R.id.bjy_group_award_animation) shown.add(child);
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                        }
                    });
        }
        teacher.getLiveRoom().requestAward(target.getNumber(), "like", record);
        // Three seconds of main-looper time must be enough for both watchers to see one animation
        // each. Each animation names the target and has been detached by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, shown.size());
        for (View award : shown) {
            assertTrue(((TextView) award).getText().toString().contains(target.getName()));
            assertNull(award.getParent());
        }

        // Two awards to one group, one to another: the badge counts and the popup ranks the own group.
        LiveRoom room = students[1].getLiveRoom();
        // Student 1's room awards its own group twice and student 0's group once. The badges must
        // then read "2" and "1".
        room.getLocalRoom().awardGroup(groupOf(students[1]));
        room.getLocalRoom().awardGroup(groupOf(students[1]));
        room.getLocalRoom().awardGroup(groupOf(students[0]));
        idle();
        assertEquals("2", ((TextView) students[1].findViewById(R.id.tvAwardCount)).getText().toString());
        assertEquals("1", ((TextView) students[0].findViewById(R.id.tvAwardCount)).getText().toString());
        // Tapping the badge's parent opens the rank popup. With 1 award against 2, student 0's
        // group ranks 2. After two more awards it has 3 against 2 and ranks 1.
        View badge = (View) students[0].findViewById(R.id.tvAwardCount).getParent();
        tap(badge);
        idle();
        assertEquals(students[0].getString(R.string.bjysc_group_rank, 2),
                ((TextView) students[0].findViewById(R.id.tv_group_rank)).getText().toString());
        room.getLocalRoom().awardGroup(groupOf(students[0]));
        room.getLocalRoom().awardGroup(groupOf(students[0]));
        idle();
        assertEquals(students[0].getString(R.string.bjysc_group_rank, 1),
                ((TextView) students[0].findViewById(R.id.tv_group_rank)).getText().toString());
        assertFalse(students[0].isFinishing());
    }
}
