/*
 * Robolectric tests of document and media courseware, where the teacher opens items from the
 * courseware manager and each member's windows are checked. The manager is shown by sending true
 * on CoursewareManageEnable. Its list's children are the room's items in order, two documents
 * followed by one media file. Open documents are read from the router's PPTWindows queue, and
 * their views are checked for parent, title, page number and buttons across the sync container,
 * the tab layer and the full-screen layer. Each click is followed by idle, so the change has run
 * for every member before the assertions.
 */
package com.baijiayun.groupclassui.courseware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.container.RoomBackgroundContainer;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.layer.CoursewareLayer;
import com.baijiayun.groupclassui.layer.FullScreenLayer;
import com.baijiayun.groupclassui.window.ppt.PPTTabLayer;
import com.baijiayun.groupclassui.window.ppt.PPTWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoursewareTest extends RoomTestBase {

    /** Opens the manager as the toolbar button does and returns its list: documents, then media. */
    private static ViewGroup openManager(GroupClassActivity activity) {
        activity.getRouter().getSubjectByKey(EventKey.CoursewareManageEnable).onNext(true);
        idle();
        return activity.findViewById(R.id.course_manage_list);
    }

    /** Opens the manager's first two documents. */
    private static void openFirstTwo(GroupClassActivity teacher) {
        ViewGroup list = openManager(teacher);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static List<PPTWindow> windows(GroupClassActivity activity) {
        // Copying the queue fixes its order and contents at the time of the call. Later changes to
        // the router's queue do not show in the returned list.
        return new ArrayList<>(activity.getRouter().getQueueByKey(EventKey.PPTWindows, PPTWindow.class));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void teacherOpensADocumentFromTheManagerForEveryoneAndClosesTheManager() {
        GroupClassActivity teacher = enter("t1001");
        GroupClassActivity student = enter("s1001");
        ViewGroup list = openManager(teacher);

        // The three items are the lesson at index 0, a second document at index 1 and the video at
        // index 2.
        assertEquals(3, list.getChildCount());
        assertEquals("Lesson 1001.pptx", text(list.getChildAt(0), R.id.course_manage_item_name));
        assertEquals("Warm-up video.mp4", text(list.getChildAt(2), R.id.course_manage_item_name));
        list.getChildAt(0).performClick();
        idle();

        // Once the document is open, the item's action text must switch to the opened label.
        assertEquals(teacher.getString(R.string.bjy_group_course_manage_opened), text(list.getChildAt(0), R.id.course_manage_item_action));
        // The third member enters inside the loop, after the document was opened, so a late
        // entrant must get the window as well.
        for (GroupClassActivity member : new GroupClassActivity[]{teacher, student, enter("s1002")}) {
            assertEquals(1, windows(member).size());
            PPTWindow window = windows(member).get(0);
            assertSame(member.findViewById(R.id.activity_group_class_sync_container), window.getView().getParent());
            assertEquals("Lesson 1001.pptx", text(window.getView(), R.id.window_titled_title));
        }
        // A student's document window has no close or enlarge buttons.
        assertEquals(View.GONE, windows(student).get(0).getView().findViewById(R.id.window_titled_close).getVisibility());

        teacher.findViewById(R.id.course_manage_close).performClick();
        idle();
        CoursewareLayer layer = null;
        // Walks up from the list through its parents and stops at the first CoursewareLayer. The
        // loop has no other way out.
        for (View v = list; layer == null; v = (View) v.getParent()) {
            if (v instanceof CoursewareLayer) layer = (CoursewareLayer) v;
        }
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void pagesTurnForEveryoneAndOnlyAdminsTurnThemOrSeeRemarks() {
        GroupClassActivity teacher = enter("t1001");
        GroupClassActivity student = enter("s1001");
        openManager(teacher).getChildAt(0).performClick();
        idle();
        View teacherWindow = windows(teacher).get(0).getView();
        View studentWindow = windows(student).get(0).getView();
        // Pages show as current/total, and this document has 5 pages.
        assertEquals("1/5", text(teacherWindow, R.id.window_center_pageNumber));

        // Next, next, then previous, starting from page 1, ends on page 2 for both members.
        click(teacherWindow, R.id.window_titled_next_page);
        click(teacherWindow, R.id.window_titled_next_page);
        click(teacherWindow, R.id.window_titled_prev_page);

        assertEquals("2/5", text(teacherWindow, R.id.window_center_pageNumber));
        assertEquals("2/5", text(studentWindow, R.id.window_center_pageNumber));
        assertEquals(View.GONE, studentWindow.findViewById(R.id.window_titled_next_page).getVisibility());
        // The teacher's remarks button starts selected and a click deselects it. The student's
        // remarks button is INVISIBLE.
        View remarks = teacherWindow.findViewById(R.id.window_ppt_remarks);
        assertTrue(remarks.isSelected());
        remarks.performClick();
        assertFalse(remarks.isSelected());
        assertEquals(View.INVISIBLE, studentWindow.findViewById(R.id.window_ppt_remarks).getVisibility());
    }

    @Test
    public void windowsMoveComeToFrontAndCloseForEveryone() {
        GroupClassActivity teacher = enter("t1001");
        GroupClassActivity student = enter("s1001");
        openFirstTwo(teacher);
        PPTWindow first = windows(teacher).get(0);

        // Drag the first window by its title bar: the window takes the drag over after the first move.
        long now = SystemClock.uptimeMillis();
        // The left margin is read before the drag so the move can be measured against it.
        int left = ((FrameLayout.LayoutParams) first.getView().getLayoutParams()).leftMargin;
        // All events share the same times and y = 10, with x stepping 5, 40, 45, 75. The expected
        // +30 equals the step from 45 to 75, so the down at 5 and the moves to 40 and 45 add no
        // distance. The student's window is checked within 1 px.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 45}, {MotionEvent.ACTION_MOVE, 75}, {MotionEvent.ACTION_UP, 75}}) {
            first.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + 300, step[0], step[1], 10, 0));
        }
        idle();
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) windows(student).get(0).getView().getLayoutParams();
        assertEquals(left + 30, moved.leftMargin, 1);

        // The teacher's tap brings it above the second one on every side.
        ViewGroup studentSync = student.findViewById(R.id.activity_group_class_sync_container);
        // A child's index in the sync container gives stacking order, and a higher index draws
        // above a lower one.
        assertTrue(studentSync.indexOfChild(windows(student).get(0).getView()) < studentSync.indexOfChild(windows(student).get(1).getView()));
        // The teacher sends the first window's id on PPTWindowBringToFront, which must raise it
        // above the second window on the student's side.
        teacher.getRouter().getSubjectByKey(EventKey.PPTWindowBringToFront).onNext(first.getId());
        idle();
        assertTrue(studentSync.indexOfChild(windows(student).get(0).getView()) > studentSync.indexOfChild(windows(student).get(1).getView()));

        // Closing removes the window for both members, leaving only the second document. The
        // closed view is detached, and the manager entry goes back to the open label.
        click(first.getView(), R.id.window_titled_close);
        assertEquals(1, windows(teacher).size());
        assertEquals(1, windows(student).size());
        assertEquals("Classroom rules.png", windows(student).get(0).getDocName());
        assertEquals(-1, studentSync.indexOfChild(first.getView()));
        assertEquals(teacher.getString(R.string.bjy_group_course_manage_open), text(openManager(teacher).getChildAt(0), R.id.course_manage_item_action));
    }

    @Test
    public void maximisedDocumentsGetTabsAndFullScreenGoesToTheFullScreenLayerAndBack() {
        GroupClassActivity teacher = enter("t1001");
        GroupClassActivity student = enter("s1001");
        openFirstTwo(teacher);
        PPTWindow lesson = windows(teacher).get(0);
        PPTWindow rules = windows(teacher).get(1);

        // Maximising in the sync layer marks the window on both sides and shows the router's tab
        // layer. That layer has one tab per open document, 2 here.
        click(lesson.getView(), R.id.window_titled_max_in_sync_layer);
        assertTrue(lesson.isMaxInSync());
        assertTrue(windows(student).get(0).isMaxInSync());
        PPTTabLayer tabs = teacher.getRouter().getValueByKey(EventKey.PPTTabLayer, PPTTabLayer.class);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        ViewGroup strip = tabs.findViewById(R.id.window_titled_title_container);
        assertEquals(2, strip.getChildCount());
        assertEquals("Classroom rules.png", text(strip.getChildAt(1), R.id.tv_title));

        // The second tab takes the maximised place, here and for the student.
        strip.getChildAt(1).performClick();
        idle();
        assertTrue(rules.isMaxInSync());
        assertFalse(lesson.isMaxInSync());
        assertTrue(windows(student).get(1).isMaxInSync());
        assertFalse(windows(student).get(0).isMaxInSync());

        // Full screen moves the window into a FullScreenLayer, which also holds the toolbar
        // window.
        click(rules.getView(), R.id.window_titled_max_in_full_layer);
        FullScreenLayer teacherFull = (FullScreenLayer) rules.getView().getParent();
        assertSame(teacherFull, teacherFull.getToolBarWindow().getView().getParent());
        FullScreenLayer studentFull = (FullScreenLayer) windows(student).get(1).getView().getParent();
        // The student gets a raise-hand button over the full-screen document.
        View handsUp = studentFull.getChildAt(studentFull.getChildCount() - 1);
        assertTrue(((ViewGroup) handsUp).getChildAt(0) instanceof ImageView);

        // A second click returns the window to the sync container on both sides, and its width is
        // no longer MATCH_PARENT.
        click(rules.getView(), R.id.window_titled_max_in_full_layer);
        assertSame(teacher.findViewById(R.id.activity_group_class_sync_container), rules.getView().getParent());
        assertSame(student.findViewById(R.id.activity_group_class_sync_container), windows(student).get(1).getView().getParent());
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, rules.getView().getLayoutParams().width);
    }

    @Test
    public void closingTheMaximisedTabHandsTheMaximisedPlaceToTheOtherDocument() {
        GroupClassActivity teacher = enter("t1001");
        openFirstTwo(teacher);
        PPTWindow lesson = windows(teacher).get(0);
        click(lesson.getView(), R.id.window_titled_max_in_sync_layer);
        PPTTabLayer tabs = teacher.getRouter().getValueByKey(EventKey.PPTTabLayer, PPTTabLayer.class);

        // The first tab belongs to the maximised lesson. Closing it leaves one window, which takes
        // the maximised place, and the tab layer becomes GONE.
        click(((ViewGroup) tabs.findViewById(R.id.window_titled_title_container)).getChildAt(0), R.id.iv_close);

        assertEquals(1, windows(teacher).size());
        assertTrue(windows(teacher).get(0).isMaxInSync());
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void mediaCoursewarePlaysPausesLoopsMinimisesAndCloses() {
        GroupClassActivity teacher = enter("t1001");
        openManager(teacher).getChildAt(2).performClick();
        idle();
        View play = teacher.findViewById(R.id.media_player_play_btn);
        // The player is found from the play button's root view and walked up to the child directly
        // under the sync container. That child is the window whose layout params are checked
        // below.
        View player = play.getRootView().findViewById(R.id.media_player_videoView);
        while (!(player.getParent() == teacher.findViewById(R.id.activity_group_class_sync_container))) {
            player = (View) player.getParent();
        }
        // Opening the media item starts playback, and each click on the play button toggles it.
        assertTrue(teacher.getLiveRoom().getMediaVM().isCloudVideoPlaying());

        play.performClick();
        assertFalse(teacher.getLiveRoom().getMediaVM().isCloudVideoPlaying());
        play.performClick();
        assertTrue(teacher.getLiveRoom().getMediaVM().isCloudVideoPlaying());

        click(player, R.id.media_player_rate_tv);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 3, 0);
        assertEquals("1.50x", text(player, R.id.media_player_rate_tv));

        click(player, R.id.media_player_loop_iv);
        // Choosing no loop in the loop popup must switch the loop icon to the no-loop drawable
        // resource.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bjy_group_player_no_loop_ll).performClick();
        ImageView loop = player.findViewById(R.id.media_player_loop_iv);
        assertEquals(R.drawable.bjy_group_ic_media_player_no_loop, shadowOf(loop.getDrawable()).getCreatedFromResId());

        // Minimising sets bottom-start gravity. Maximising must restore the very same LayoutParams
        // instance, which assertSame checks.
        ViewGroup.LayoutParams normal = player.getLayoutParams();
        click(player, R.id.window_titled_min_in_sync_layer);
        assertEquals(Gravity.BOTTOM | Gravity.START, ((FrameLayout.LayoutParams) player.getLayoutParams()).gravity);
        click(player, R.id.window_titled_max_in_sync_layer);
        assertSame(normal, player.getLayoutParams());

        // Closing must detach the player and stop playback.
        click(player, R.id.window_titled_close);
        assertEquals(null, player.getParent());
        assertFalse(teacher.getLiveRoom().getMediaVM().isCloudVideoPlaying());
    }

    @Test
    public void mediaCoursewareSeeksWithinItsLengthAndStopsAtTheEndWithoutLoop() {
        GroupClassActivity teacher = enter("t1001");
        openManager(teacher).getChildAt(2).performClick();
        idle();
        click(teacher.getWindow().getDecorView(), R.id.media_player_loop_iv);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bjy_group_player_no_loop_ll).performClick();
        // The inherited clock is advanced 1 s before the seek bar's maximum is read, and for this
        // item the maximum is 95.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        SeekBar bar = teacher.findViewById(R.id.media_player_seekbar);
        assertEquals(95, bar.getMax());

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven by hand around setProgress, as during a user's drag: start
        // tracking, set 90, stop tracking. After one more second, progress must still read 90.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(90);
        drag.onStopTrackingTouch(bar);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertEquals(90, bar.getProgress());

        // Six more seconds carry playback from 90 past the 95 end. With no loop set, the bar
        // resets to 0, the play button is GONE and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, bar.getProgress());
        assertEquals(View.GONE, teacher.findViewById(R.id.media_player_play_btn).getVisibility());
        assertFalse(teacher.getLiveRoom().getMediaVM().isCloudVideoPlaying());
    }

    @Test
    public void theRoomBackgroundIsTheThemeColourBehindEverything() {
        GroupClassActivity student = enter("s1001");
        ViewGroup root = (ViewGroup) student.findViewById(R.id.activity_group_class_sync_container).getParent();

        // Child 0 of the root draws beneath every other child and must be the
        // RoomBackgroundContainer. Its first child shows a ColorDrawable.
        assertTrue(root.getChildAt(0) instanceof RoomBackgroundContainer);
        ImageView background = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertTrue(background.getDrawable() instanceof ColorDrawable);
    }
}
