/*
 * Robolectric tests of GroupClassActivity's entry into a room and of its status bar. Each test
 * opens the activity through the inherited enter helper with a join-code or sign model. It then
 * checks the live room's user, the status bar text, toasts and dialogs. Idling the main looper
 * between steps lets posted UI work finish before the assertions, and the class-time test also
 * advances the test clock.
 */
package com.baijiayun.groupclassui.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupClassActivityTest extends RoomTestBase {

    @Test
    public void enteringByCodeReachesAnActiveRoomAndTellsLateListeners() {
        GroupClassActivity activity = enter("code", new LPJoinCodeEnterRoomModel("t1001", "Teacher Li"));

        assertEquals("Teacher Li", activity.getLiveRoom().getCurrentUser().getName());
        assertEquals("Group Class", ((TextView) activity.findViewById(R.id.container_status_bar_class_name)).getText().toString());
        List<Boolean> told = new ArrayList<>();
        // The listener is added after entry and still gets exactly one call, with true, so the
        // current room status is replayed to late listeners.
        activity.addRoomStatusListener(active -> told.add(active));
        assertEquals(1, told.size());
        assertTrue(told.get(0));
    }

    @Test
    public void enteringBySignUsesTheUserItCarries() {
        LPUserModel user = new LPUserModel();
        user.number = "777";
        user.name = "Guest";
        user.type = LPConstants.LPUserType.Student;
        // The sign model carries the user itself, so the number and the student type come from
        // that user rather than from a code lookup.
        GroupClassActivity activity = enter("sign", new LPSignEnterRoomModel(1001, user, "sign"));

        assertEquals("777", activity.getLiveRoom().getCurrentUser().getNumber());
        assertFalse(activity.getLiveRoom().isTeacherOrAssistant());
        assertNotNull(activity.getRouter());
    }

    @Test
    public void aBadCodeIsReportedAndTheActivityFinishes() {
        // An unknown code ends with the activity finishing, no router set up and a toast whose
        // text contains the code.
        GroupClassActivity activity = enter("code", new LPJoinCodeEnterRoomModel("nope", "Nobody"));

        assertTrue(activity.isFinishing());
        assertNull(activity.getRouter());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nope"));
    }

    @Test
    public void statusBarShowsTheClassTimeOnceTheClassStarts() {
        GroupClassActivity activity = enter("code", new LPJoinCodeEnterRoomModel("s1001", "Student Wang"));
        TextView classTime = activity.findViewById(R.id.container_status_bar_class_time);
        assertEquals(activity.getString(R.string.bjysc_status_bar_class_time), classTime.getText().toString());

        // Starting the class alone does not change the text. It changes only after the clock moves
        // one second and the looper runs the tick.
        LiveSDK.startClass(1001);
        shadowOf(Looper.getMainLooper()).idle();
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(classTime.getText().toString().startsWith(activity.getString(R.string.bjysc_status_bar_class_has_start)));
    }

    @Test
    public void remindersBecomeToastsAndTheCloseButtonAsksBeforeLeaving() {
        GroupClassActivity activity = enter("code", new LPJoinCodeEnterRoomModel("s1001", "Student Wang"));
        activity.getRouter().getSubjectByKey(EventKey.ReminderMessage).onNext("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Close shows a confirmation dialog first; the activity finishes only after its positive
        // button is clicked.
        activity.findViewById(R.id.container_status_bar_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
