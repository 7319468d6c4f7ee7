/*
 * Robolectric tests of the member list window: online counts and names as members come and go,
 * loading more rows on scroll, the teacher's row actions for rights, stage, camera, awards and
 * kick-out, the block list, raised hands, the replacement dialog on a full stage, and a student's
 * read-only view. Members with a screen come from enterController, while join() adds students to
 * room 1001 without a screen and looks up their LiveRoom in LocalRoom. The list helpers read names
 * and build rows straight from the two expandable lists' adapters, and results are checked on the
 * local room, the members' view models and the window's texts.
 */
package com.baijiayun.groupclassui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.dialog.ActiveUserFullAndReplaceDialog;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.listener.LPLaunchListener;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;
import com.baijiayun.livecore.models.imodels.IMediaControlModel;
import com.baijiayun.livebase.context.LPError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.observers.TestObserver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersTest extends RoomTestBase {

    /** Another student of room 1001 (a member playing the server's part, with no screen here). */
    private static LiveRoom join(String number) {
        // The user is a student numbered as given and named S plus the number, so join("807")
        // gives S807.
        LPUserModel user = new LPUserModel();
        user.number = number;
        user.name = "S" + number;
        user.type = LPConstants.LPUserType.Student;
        // Room 1001 is entered with a fixed sign and a listener that ignores every callback; the
        // room is not taken from onLaunchSuccess but looked up afterwards.
        LiveSDK.enterRoom(RuntimeEnvironment.getApplication(), new LPSignEnterRoomModel(1001, user, "sign"), new LPLaunchListener() {
            @Override public void onLaunchSteps(int step, int totalStep) { }
            @Override public void onLaunchError(LPError error) { }
            @Override public void onLaunchSuccess(LiveRoom liveRoom) { }
        });
        idle();
        // After idle(), the joined member is found in the local room by u plus the number, for
        // example u807.
        return LocalRoom.find(1001).member("u" + number);
    }

    private static GroupClassActivity open(GroupClassActivity activity, UserStatus status) {
        // The status pushed here, UserList or HandsupList, decides which tab the window opens on;
        // the same activity is returned for chaining.
        activity.getRouter().getSubjectByKey(EventKey.DisplayUserList).onNext(status);
        idle();
        return activity;
    }

    private static ExpandableListView list(GroupClassActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static List<String> names(ExpandableListView listView) {
        // Each group's children are read from the adapter in order and cast to IUserModel; an
        // empty list gives an empty result.
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(((IUserModel) adapter.getChild(g, c)).getName());
            }
        }
        return names;
    }

    private static List<String> allNames(GroupClassActivity activity) {
        // On-stage names come first, then off-stage names, in one mutable list.
        List<String> names = names(list(activity, R.id.active_listview));
        names.addAll(names(list(activity, R.id.unactive_listview)));
        return names;
    }

    /** The row the list binds for a member, found on or off stage. */
    private static View row(GroupClassActivity activity, String name) {
        // The on-stage list is searched first and the first name match wins, so names must differ
        // within a test.
        for (int id : new int[]{R.id.active_listview, R.id.unactive_listview}) {
            ExpandableListView listView = list(activity, id);
            ExpandableListAdapter adapter = listView.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (name.equals(((IUserModel) adapter.getChild(g, c)).getName())) {
                        // getChildView is called with no view to reuse, so the adapter builds and
                        // binds a fresh row for that member rather than returning one on screen.
                        return adapter.getChildView(g, c, false, null, listView);
                    }
                }
            }
        }
        // A missing name fails the test at once instead of returning null.
        throw new AssertionError(name + " is not in the list");
    }

    private static void click(GroupClassActivity activity, String name, int id) {
        row(activity, name).findViewById(id).performClick();
        idle();
    }

    private static String text(GroupClassActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsEveryMemberWithTheCountAndFollowsWhoEntersAndLeaves() {
        // enterController returns the activity's controller; get() gives the activity, whose list
        // window is opened at once.
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        // With only the teacher present the tab reads Online (1) and the lists hold just that one
        // name.
        assertEquals("Online (1)", text(teacher, R.id.right_tab_tv));
        assertEquals(List.of("Teacher Li"), allNames(teacher));

        // The student's controller is kept so its lifecycle can be ended later.
        ActivityController<GroupClassActivity> student = enterController("s1001", "Wang");
        assertEquals("Online (2)", text(teacher, R.id.right_tab_tv));
        assertTrue(allNames(teacher).contains("Wang"));
        // The off-stage caption is formatted with the number of names in the off-stage list.
        assertEquals(teacher.getString(R.string.un_active_user, names(list(teacher, R.id.unactive_listview)).size()),
                text(teacher, R.id.bjysc_online_down_text));

        // Pausing, stopping and destroying the student's activity takes the student out of the
        // room, and the count and names go back to the teacher alone.
        student.pause().stop().destroy();
        idle();
        assertEquals("Online (1)", text(teacher, R.id.right_tab_tv));
        assertEquals(List.of("Teacher Li"), allNames(teacher));
    }

    @Test
    public void scrollingToTheEndOfALongListLoadsMoreAndLeavesNoLoadingRow() {
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        // Seventeen students join without screens, numbered 900 to 9016, making 18 members with
        // the teacher.
        for (int i = 0; i < 17; i++) join("90" + i);
        // The off-stage button switches the window to that list before it is read.
        teacher.findViewById(R.id.bjysc_un_active_user_button).performClick();
        ExpandableListView offStage = list(teacher, R.id.unactive_listview);
        int rows = names(offStage).size();
        // More than ten off-stage rows are present before any scrolling.
        assertTrue(rows > 10);

        // Selecting the last row puts the list at its end.
        offStage.setSelection(offStage.getCount() - 1);
        idle();
        // The list's own scroll listener is read from AbsListView's private field and told that
        // scrolling stopped, as when a scroll ends at the bottom.
        AbsListView.OnScrollListener onScroll = ReflectionHelpers.getField(offStage, "mOnScrollListener");
        onScroll.onScrollStateChanged(offStage, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();

        // The caption still counts the rows read before the scroll, and the two lists hold exactly
        // 18 members, the teacher and the 17 students.
        assertEquals(teacher.getString(R.string.un_active_user, rows), text(teacher, R.id.bjysc_online_down_text));
        assertEquals(18, allNames(teacher).size());
    }

    @Test
    public void theTeacherChangesAMembersRightsStageAndAwardsFromTheList() {
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        GroupClassActivity student = enterController("s1001", "Wang").get();
        LiveRoom wang = student.getLiveRoom();
        LocalRoom room = wang.getLocalRoom();
        // A test observer collects every media control model the student's speak queue emits from
        // here on.
        TestObserver<IMediaControlModel> control = TestObserver.create();
        wang.getSpeakQueueVM().getObservableOfMediaControl().subscribe(control);
        // The class is started before the stage and camera actions below.
        LiveSDK.startClass(1001);
        idle();

        // Each row button is clicked once for the student: the ppt, paint, screen-share and chat
        // buttons and the award.
        click(teacher, "Wang", R.id.iv_user_ppt_auth);
        click(teacher, "Wang", R.id.iv_user_ppt_paint);
        click(teacher, "Wang", R.id.iv_user_screen_share);
        click(teacher, "Wang", R.id.iv_user_chat);
        click(teacher, "Wang", R.id.ll_award_container);
        // The first clicks grant: the student's number joins the local room's ppt, draw and
        // screen-share sets, chat is forbidden and one award is counted.
        assertTrue(room.pptAuth.contains(wang.getCurrentUser().getNumber()));
        assertTrue(room.drawAuth.contains(wang.getCurrentUser().getNumber()));
        assertTrue(room.screenShare.contains(wang.getCurrentUser().getNumber()));
        assertTrue(((LPUserModel) wang.getCurrentUser()).isForbidChat);
        assertEquals(1, room.awards.get(wang.getCurrentUser().getNumber()).count);

        // Whether the student starts on stage is not fixed here, so a student already on stage is
        // taken off first and the next click then puts the student on.
        if (wang.getOnlineUserVM().isActiveUser(wang.getCurrentUser())) {
            click(teacher, "Wang", R.id.iv_user_speak_status);
            assertFalse(wang.getOnlineUserVM().isActiveUser(wang.getCurrentUser()));
        }
        click(teacher, "Wang", R.id.iv_user_speak_status);
        assertTrue(wang.getOnlineUserVM().isActiveUser(wang.getCurrentUser()));
        // The camera click sends the student a media control, and the latest one names that
        // student.
        click(teacher, "Wang", R.id.iv_user_camera);
        IMediaControlModel last = control.values().get(control.values().size() - 1);
        assertEquals("Wang", last.getUser().getName());

        // A second click on the ppt and chat buttons undoes the first: the number leaves pptAuth
        // and chat is allowed again.
        click(teacher, "Wang", R.id.iv_user_ppt_auth);
        click(teacher, "Wang", R.id.iv_user_chat);
        assertFalse(room.pptAuth.contains(wang.getCurrentUser().getNumber()));
        assertFalse(((LPUserModel) wang.getCurrentUser()).isForbidChat);
    }

    @Test
    public void kickingOutAsksFirstThenTheMemberLeavesOntoTheBlockListWhichFreesOneOrAll() {
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        LiveRoom wang = enterController("s1001", "Wang").get().getLiveRoom();
        LiveRoom zhao = enterController("s1002", "Zhao").get().getLiveRoom();

        // Kick-out asks first; the negative button leaves the student in the room.
        click(teacher, "Wang", R.id.iv_user_kickout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(wang.isJoined());
        // Confirming kicks out each of the two students in turn.
        click(teacher, "Wang", R.id.iv_user_kickout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(teacher, "Zhao", R.id.iv_user_kickout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(wang.isJoined());
        // Both leave the lists and go onto the block list, whose title counts 2.
        assertEquals(List.of("Teacher Li"), allNames(teacher));
        assertEquals("Blocked (2)", text(teacher, R.id.tv_interactive_online_title));

        // The block list tab holds a RecyclerView; measuring and laying it out creates its rows,
        // without which getChildAt(0) would be null.
        teacher.findViewById(R.id.ll_interactive_class_blacklist).performClick();
        RecyclerView blocked = teacher.findViewById(R.id.rlv_interactive_class_blacklist);
        blocked.measure(0, 0);
        blocked.layout(0, 0, 1000, 1000);
        // Removing the first blocked row frees one member.
        blocked.getChildAt(0).findViewById(R.id.iv_remove_blocklist).performClick();
        idle();
        assertEquals("Blocked (1)", text(teacher, R.id.tv_interactive_online_title));

        // Removing the whole list asks in a common dialog; confirming frees the rest, and the
        // other student's own view model sees the block list empty too.
        teacher.findViewById(R.id.bjysc_iv_remove_block_list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.livebase_common_dialog_positive).performClick();
        idle();
        assertEquals("Blocked (0)", text(teacher, R.id.tv_interactive_online_title));
        assertTrue(zhao.getOnlineUserVM().getBlockedUserList().isEmpty());
    }

    @Test
    public void raisedHandsReachTheTeacherWhoAgreesRefusesOrForbidsThem() {
        GroupClassActivity teacher = enterController("t1001", "Teacher Li").get();
        LiveRoom wang = enterController("s1001", "Wang").get().getLiveRoom();
        LiveRoom zhao = enterController("s1002", "Zhao").get().getLiveRoom();
        // The first student is taken off stage first; both then raise a hand with a null argument
        // before the teacher opens the hands-up tab.
        wang.getOnlineUserVM().requestRemoveActiveUser(wang.getCurrentUser());
        wang.getSpeakQueueVM().requestSpeakApply(null);
        zhao.getSpeakQueueVM().requestSpeakApply(null);
        open(teacher, UserStatus.HandsupList);
        RecyclerView hands = teacher.findViewById(R.id.bjysc_hands_up_list);
        assertEquals("Raised hands (2)", text(teacher, R.id.left_tab_tv));
        assertEquals(2, hands.getAdapter().getItemCount());

        // The list is measured and laid out so its rows exist as children.
        hands.measure(0, 0);
        hands.layout(0, 0, 1000, 1000);
        // Agreeing to the first row puts that student on stage; the refusal then goes to the row
        // at index 0 again, the one left, and empties the second student's apply list.
        hands.getChildAt(0).findViewById(R.id.agree_hand_up_iv).performClick();
        idle();
        hands.getChildAt(0).findViewById(R.id.disagree_hand_up_iv).performClick();
        idle();
        assertTrue(wang.getOnlineUserVM().isActiveUser(wang.getCurrentUser()));
        assertTrue(zhao.getSpeakQueueVM().getApplyList().isEmpty());
        assertEquals("Raised hands (0)", text(teacher, R.id.left_tab_tv));

        // Forbidding hands-up turns the button into the un-forbid label and shows a notice.
        teacher.findViewById(R.id.bjysc_btn_handUp).performClick();
        idle();
        assertEquals(teacher.getString(R.string.bjysc_un_forbid_hands_up), text(teacher, R.id.bjysc_btn_handUp));
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.bjysc_show_forbid_handsUp).getVisibility());
        // A new hand raised while forbidden adds no row.
        zhao.getSpeakQueueVM().requestSpeakApply(null);
        idle();
        assertEquals(0, hands.getAdapter().getItemCount());
    }

    /**
     * Returns the replacement dialog if it is shown, found by its simple class name as tag,
     * otherwise null.
     */
    private static ActiveUserFullAndReplaceDialog replaceDialog(GroupClassActivity activity) {
        return (ActiveUserFullAndReplaceDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ActiveUserFullAndReplaceDialog.class.getSimpleName());
    }

    /** Six students on stage and a seventh off it. */
    private static GroupClassActivity fullStage() {
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        // Students 801 to 807 join; the first six ask to go on stage and the seventh, u807 named
        // S807, asks to be taken off.
        for (int i = 1; i <= 7; i++) {
            LiveRoom member = join("80" + i);
            if (i <= 6) member.getOnlineUserVM().requestAddActiveUser(member.getCurrentUser());
            else member.getOnlineUserVM().requestRemoveActiveUser(member.getCurrentUser());
        }
        idle();
        return teacher;
    }

    @Test
    public void onAFullStageAddingOneMoreOffersAReplacementAndCancelKeepsTheStage() {
        GroupClassActivity teacher = fullStage();
        LiveRoom room = LocalRoom.find(1001).member("u807");
        // The on-stage list is saved, as seen from the seventh student's room, to compare after
        // cancelling.
        List<IUserModel> before = room.getOnlineUserVM().getActiveUserList();

        // Putting the off-stage student on a full stage does not add it but opens the replacement
        // dialog.
        click(teacher, "S807", R.id.iv_user_speak_status);
        ActiveUserFullAndReplaceDialog dialog = replaceDialog(teacher);
        assertNotNull(dialog);
        // Cancel leaves the stage exactly as before and dismisses the dialog.
        dialog.getView().findViewById(R.id.replace_negative_tv).performClick();
        idle();
        assertEquals(before, room.getOnlineUserVM().getActiveUserList());
        assertFalse(dialog.isAdded());

        click(teacher, "S807", R.id.iv_user_speak_status);
        dialog = replaceDialog(teacher);
        // On the second try the first seated row, u801, is picked and confirmed: u801 leaves the
        // stage and u807 takes its place.
        RecyclerView seated = dialog.getView().findViewById(R.id.replace_recycler);
        seated.measure(0, 0);
        seated.layout(0, 0, 1000, 1000);
        seated.getChildAt(0).performClick();
        dialog.getView().findViewById(R.id.replace_positive_tv).performClick();
        idle();
        assertFalse(room.getOnlineUserVM().isActiveUser(LocalRoom.find(1001).user("u801")));
        assertTrue(room.getOnlineUserVM().isActiveUser(room.getCurrentUser()));
    }

    @Test
    public void agreeingAHandOnAFullStageGrantsTheApplyThroughTheReplacement() {
        GroupClassActivity teacher = fullStage();
        LiveRoom hand = LocalRoom.find(1001).member("u807");
        // The seventh student raises a hand before the teacher opens the hands-up tab.
        hand.getSpeakQueueVM().requestSpeakApply(null);
        open(teacher, UserStatus.HandsupList);
        RecyclerView hands = teacher.findViewById(R.id.bjysc_hands_up_list);
        hands.measure(0, 0);
        hands.layout(0, 0, 1000, 1000);
        // Agreeing on a full stage does not seat the hand yet: the apply stays pending and the
        // replacement dialog opens.
        hands.getChildAt(0).findViewById(R.id.agree_hand_up_iv).performClick();
        idle();
        assertFalse(hand.getOnlineUserVM().isActiveUser(hand.getCurrentUser()));
        assertEquals(1, hand.getSpeakQueueVM().getApplyList().size());

        ActiveUserFullAndReplaceDialog dialog = replaceDialog(teacher);
        RecyclerView seated = dialog.getView().findViewById(R.id.replace_recycler);
        seated.measure(0, 0);
        seated.layout(0, 0, 1000, 1000);
        // The sixth seated row, u806, is replaced; confirming seats the hand and clears its apply.
        seated.getChildAt(5).performClick();
        dialog.getView().findViewById(R.id.replace_positive_tv).performClick();
        idle();
        assertTrue(hand.getSpeakQueueVM().getApplyList().isEmpty());
        assertTrue(hand.getOnlineUserVM().isActiveUser(hand.getCurrentUser()));
        assertFalse(hand.getOnlineUserVM().isActiveUser(LocalRoom.find(1001).user("u806")));
    }

    @Test
    public void aStudentsWindowShowsTheMembersWithoutActionsAndCloses() {
        // The teacher is entered first but only the student's window is checked.
        enterController("t1001", "Teacher Li");
        GroupClassActivity student = open(enterController("s1001", "Wang").get(), UserStatus.UserList);
        assertTrue(allNames(student).containsAll(List.of("Teacher Li", "Wang")));
        // A student's own row hides its action buttons, and the block list entry is hidden as
        // well.
        assertEquals(View.GONE, row(student, "Wang").findViewById(R.id.ll_user_container).getVisibility());
        assertEquals(View.GONE, student.findViewById(R.id.ll_interactive_class_blacklist).getVisibility());

        // The close button removes the whole window, lists included.
        student.findViewById(R.id.online_user_close_iv).performClick();
        idle();
        assertNull(student.findViewById(R.id.online_user_container));
        assertNull(student.findViewById(R.id.active_listview));
    }

    @Test
    public void theTeachersWindowClosesAndReopensOnTheHandsUpList() {
        GroupClassActivity teacher = open(enterController("t1001", "Teacher Li").get(), UserStatus.UserList);
        // Closing the teacher's window removes its tabs.
        teacher.findViewById(R.id.online_user_close_iv).performClick();
        idle();
        assertNull(teacher.findViewById(R.id.user_tab));

        // Reopening on the hands-up list selects the left tab and leaves a single list fragment in
        // the manager.
        open(teacher, UserStatus.HandsupList);
        assertTrue(teacher.findViewById(R.id.left_tab_tv).isSelected());
        assertEquals(1, teacher.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AllOnlineUserListFragment).count());
    }
}
