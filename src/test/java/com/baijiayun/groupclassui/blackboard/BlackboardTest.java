/*
 * Robolectric tests that enter several members into one room with the inherited enter helper and
 * check that a blackboard action taken by one member shows up for the others. Static helpers walk
 * the view tree. layer finds the BlackboardLayer among the sync container's children, board reads
 * its BlackImageWindow, videos collects the video windows placed on it, and onSeat searches the
 * seat container's name labels. Each test changes state through clicks, touches or router
 * subjects, then runs the main looper with idle or idleFor before asserting on every member's
 * views. setUp grants camera and audio permissions before each test.
 */
package com.baijiayun.groupclassui.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.layer.BlackboardLayer;
import com.baijiayun.groupclassui.window.blackboard.BlackImageWindow;
import com.baijiayun.groupclassui.window.blackboard.BlackboardScrollView;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.models.LPDivideGroupModel;
import com.baijiayun.livecore.models.LPPlayerViewUpdateModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BlackboardTest extends RoomTestBase {

    /**
     * Only the direct children of the sync container are scanned, and the first BlackboardLayer
     * found is returned. If there is none, the test fails with an AssertionError rather than
     * getting a null that would break later.
     */
    private static BlackboardLayer layer(GroupClassActivity activity) {
        ViewGroup sync = activity.findViewById(R.id.activity_group_class_sync_container);
        for (int i = 0; i < sync.getChildCount(); i++) {
            if (sync.getChildAt(i) instanceof BlackboardLayer) return (BlackboardLayer) sync.getChildAt(i);
        }
        throw new AssertionError("no blackboard");
    }

    private static BlackImageWindow board(GroupClassActivity activity) {
        return layer(activity).getBlackImageWindow();
    }

    /** The video windows on the blackboard (their shadows left out). */
    private static List<View> videos(GroupClassActivity activity) {
        // Child 1 of the board's root view is taken as the layer that holds the video windows. A
        // child counts as a window only if it contains the video container id, which keeps the
        // shadow views on the same layer out of the list.
        ViewGroup layer = (ViewGroup) ((ViewGroup) board(activity).getView()).getChildAt(1);
        List<View> windows = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i).findViewById(R.id.window_video_container_fl) != null) windows.add(layer.getChildAt(i));
        }
        return windows;
    }

    /** The video tile showing this name, on its seat or on the blackboard. */
    private static View tile(GroupClassActivity activity, String name) {
        // The search starts from the decor view, so it covers both the seat container and the
        // blackboard, and the name is found wherever its tile sits.
        return tile(activity.getWindow().getDecorView(), name);
    }

    private static boolean onSeat(GroupClassActivity activity, String name) {
        List<View> names = new ArrayList<>();
        // Only name labels under the seat container are collected, so a name shown only on the
        // blackboard does not count as seated.
        find(activity.findViewById(R.id.activity_group_class_seat_container), R.id.window_video_name, names);
        for (View v : names) if (((TextView) v).getText().toString().equals(name)) return true;
        return false;
    }

    /** Taps the tile and picks the menu's move item (to the blackboard or back to the seat). */
    private static void moveFromMenu(GroupClassActivity activity, String name) {
        tapTile(tile(activity, name));
        // The menu item is looked up under the sync container's parent, the root that holds the
        // layers, rather than under the tapped tile.
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.activity_group_class_sync_container).getParent();
        // The same menu item works in both directions. The first call in a test moves the tile to
        // the blackboard and a second call moves it back, which aTileMovedToTheBlackboard relies
        // on.
        root.findViewById(R.id.window_video_menu_more_move).performClick();
        idle();
    }

    @Before
    public void setUp() {
        // Camera and audio permissions are granted on the Robolectric application before each
        // test, ahead of any enter call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void theBlackboardHasTheThemeColourAndTheRoomsPagesAndEveryoneFollowsItsScroll() {
        // The page count is set on the first member's room before the teacher and the other
        // student enter. The content height expected below is 3 times the layer height, which ties
        // that check to this value of 3.
        enter("s1001", "Wang").getLiveRoom().getPartnerConfig().liveBlackboardPages = 3;
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1002", "Zhao");

        BlackboardLayer layer = layer(teacher);
        // Child 0 of the layer is the background image. Its ColorDrawable colour must equal the
        // theme attribute resolved against the teacher activity.
        ImageView background = (ImageView) layer.getChildAt(0);
        assertEquals(ThemeDataUtil.getColorFromThemeConfigByAttrId(teacher, R.attr.base_theme_blackboard_color),
                ((ColorDrawable) background.getDrawable()).getColor());
        BlackboardScrollView scroll = board(teacher).getScrollView();
        // Checking for a positive height first matters because the next assertion would pass
        // trivially as 0 equals 0 if layout had not run.
        assertTrue(layer.getHeight() > 0);
        assertEquals(3 * layer.getHeight(), scroll.getChildAt(0).getHeight());

        // Scrolling to half the scroll view's height and starting the scroll task sends the
        // position, and 300 ms of looper time lets it reach the student. For example, with a
        // scroll height of 1200 the student is expected at 600, with 1 px of tolerance for
        // rounding.
        scroll.scrollTo(0, scroll.getScrollViewHeight() / 2);
        scroll.startScrollTask();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BlackboardScrollView other = board(student).getScrollView();
        assertEquals(other.getScrollViewHeight() / 2, other.getScrollY(), 1);
    }

    @Test
    public void drawingWithTheToolbarLandsOnTheBlackboardForEveryoneAndEraseAllClearsIt() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        // The brush is selected before touching, so the gesture below produces one drawn shape, as
        // the later size check expects.
        teacher.findViewById(R.id.activity_toolbar_brush_image).performClick();
        idle();
        View whiteboard = board(teacher).getScrollView().getChildAt(0);
        // A down, a move and an up at growing coordinates form one stroke. The student's local
        // room must then hold exactly one shape under the key used below.
        touch(whiteboard, MotionEvent.ACTION_DOWN, 20, 20);
        touch(whiteboard, MotionEvent.ACTION_MOVE, 60, 40);
        touch(whiteboard, MotionEvent.ACTION_UP, 80, 60);
        idle();
        assertEquals(1, student.getLiveRoom().getLocalRoom().shapes.get("0|null|0").size());

        // Erase all must leave an empty list under the same key. If the key were gone, get would
        // return null and the size call would throw.
        teacher.findViewById(R.id.activity_toolbar_eraser_all).performClick();
        idle();
        assertEquals(0, student.getLiveRoom().getLocalRoom().shapes.get("0|null|0").size());
    }

    @Test
    public void aStudentSeesItsGroupLabelAndTheToastsWhenGroupsFormAndEnd() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        List<Object> toasts = new ArrayList<>();
        // Every ReminderMessage on the student's router is collected, so the toasts for forming
        // and ending groups can be checked afterwards.
        student.getRouter().getSubjectByKey(EventKey.ReminderMessage).subscribe(toasts::add);
        LPDivideGroupModel model = new LPDivideGroupModel();
        LPDivideGroupModel.GroupInfo info = new LPDivideGroupModel.GroupInfo();
        info.name = "Red";
        info.color = "#FF0000";
        // The student's own user id is the only member of group "0", so the student should get the
        // label for "Red".
        info.members = Collections.singletonList(student.getLiveRoom().getCurrentUser().getUserId());
        model.groups = new HashMap<>();
        model.groups.put("0", info);
        teacher.getLiveRoom().requestDivideGroup(model);
        idle();
        // Child 2 of the student's blackboard layer is the group label container, and its first
        // child holds the label text.
        ViewGroup label = (ViewGroup) layer(student).getChildAt(2);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(student.getString(R.string.bjy_group_locate, "Red"), ((TextView) label.getChildAt(0)).getText().toString());
        assertTrue(toasts.contains(student.getString(R.string.bjy_group_set_group)));

        // An empty model ends the grouping. The label must become GONE and the end toast must have
        // been emitted.
        teacher.getLiveRoom().requestDivideGroup(new LPDivideGroupModel());
        idle();
        assertEquals(View.GONE, label.getVisibility());
        assertTrue(toasts.contains(student.getString(R.string.bjy_group_group_end)));
    }

    @Test
    public void aTileMovedToTheBlackboardIsThereForEveryoneAndGoesBackToItsSeat() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        // Tiles are moved only after the class is started for room 1001 and the looper has run.
        LiveSDK.startClass(1001);
        idle();

        // After one move, both members show one window on the blackboard, the student's seat no
        // longer shows the name, and AllPlayerViewList holds one entry on each router.
        moveFromMenu(teacher, "Wang");
        assertEquals(1, videos(teacher).size());
        assertEquals(1, videos(student).size());
        assertTrue(!onSeat(student, "Wang"));
        Set<?> all = teacher.getRouter().getValueByKey(EventKey.AllPlayerViewList, Set.class);
        assertEquals(1, all.size());
        assertEquals(1, student.getRouter().getValueByKey(EventKey.AllPlayerViewList, Set.class).size());

        // The second move brings the tile back. Neither blackboard has a window, the name is
        // seated on both sides again, and the teacher's set is empty.
        moveFromMenu(teacher, "Wang");
        assertEquals(0, videos(teacher).size());
        assertEquals(0, videos(student).size());
        assertTrue(onSeat(student, "Wang"));
        assertTrue(onSeat(teacher, "Wang"));
        assertEquals(0, teacher.getRouter().getValueByKey(EventKey.AllPlayerViewList, Set.class).size());
    }

    @Test
    public void aTileDraggedOntoTheBlackboardAfterALongPressIsThereForEveryone() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        LiveSDK.startClass(1001);
        idle();

        // Long-press the tile, drag it down by 300 px onto the blackboard and let go.
        View root = teacher.getWindow().getDecorView();
        // The tile's screen position is the anchor. Touches 5 px inside it are sent to the decor
        // view, so the whole activity's touch handling sees them.
        int[] at = new int[2];
        tile(teacher, "Wang").getLocationOnScreen(at);
        touch(root, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        // Holding still for 700 ms of looper time before any move is what makes this a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Three moves of 100 px each, 20 ms apart, take the finger from dy 100 to dy 300. The up
        // event then lands at dy 305.
        for (int dy = 100; dy <= 300; dy += 100) {
            touch(root, MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 5 + dy);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        touch(root, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 305);
        idle();
        assertEquals(1, videos(teacher).size());
        assertEquals(1, videos(student).size());
        assertTrue(!onSeat(student, "Wang"));
    }

    @Test
    public void onlyAnAdminsMovesPlaceTheWindowAndTheResumeButtonPutsAllBack() {
        GroupClassActivity teacher = enter("t1001", "Li");
        GroupClassActivity student = enter("s1001", "Wang");
        LiveSDK.startClass(1001);
        idle();
        moveFromMenu(teacher, "Wang");
        String id = student.getLiveRoom().getCurrentUser().getUserId();

        // The position is given as fractions in strings. An x of 0.5 puts the window's left edge
        // at half the parent width, and the width and height are a quarter each.
        LPPlayerViewUpdateModel.PlayerPosition position = new LPPlayerViewUpdateModel.PlayerPosition();
        position.id = id;
        position.x = "0.5";
        position.y = "0";
        position.width = position.height = "0.25";
        // The student's own MoveVideoWindow event must leave the window where it was, so its left
        // margin stays different from half the parent width.
        student.getRouter().getSubjectByKey(EventKey.MoveVideoWindow).onNext(position);
        idle();
        View onStudentBoard = videos(student).get(0);
        int before = ((ViewGroup.MarginLayoutParams) onStudentBoard.getLayoutParams()).leftMargin;
        assertTrue(before != ((View) videos(student).get(0).getParent()).getWidth() / 2);

        // The same position sent from the teacher does move the student's window. For example, on
        // a parent 800 px wide the left margin becomes 400.
        teacher.getRouter().getSubjectByKey(EventKey.MoveVideoWindow).onNext(position);
        idle();
        assertEquals(((View) videos(student).get(0).getParent()).getWidth() / 2, ((ViewGroup.MarginLayoutParams) onStudentBoard.getLayoutParams()).leftMargin);

        // Resume buttons are gathered from every seat. Only visible ones count, and the last
        // visible one is clicked.
        List<View> buttons = new ArrayList<>();
        find(teacher.findViewById(R.id.activity_group_class_seat_container), R.id.window_video_resume_button, buttons);
        View resume = null;
        for (View b : buttons) if (b.getVisibility() == View.VISIBLE) resume = b;
        assertTrue(resume != null);
        resume.performClick();
        idle();
        assertEquals(0, videos(student).size());
        // Comparing as lists checks that the student's AllPlayerViewList set is empty after the
        // resume.
        assertEquals(Arrays.asList(), new ArrayList<>(student.getRouter().getValueByKey(EventKey.AllPlayerViewList, Set.class)));
    }
}
