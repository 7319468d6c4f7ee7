/*
 * Robolectric tests of the study report: the dialog a student gets when a class ends, with its
 * link, QR code and copy, open and close actions, and the report activity, which fails while only
 * the teacher is in the room and, after a retry with students present, pages through them one at a
 * time. Before each test the RxJava io scheduler is swapped for the trampoline, and tick() moves
 * the shared clock one second and idles before the activity's texts are read.
 */
package com.baijiayun.groupclassui.studyreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.util.IntentDataHolder;
import com.baijiayun.groupclassui.window.studyreport.StudyReportDialogFragment;
import com.baijiayun.livecore.LiveSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StudyReportTest extends RoomTestBase {

    @Before
    public void runIoAtOnce() {
        // Work scheduled on the io scheduler then runs at once on the calling thread, so its
        // results are visible by the time the test asserts.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    private void tick() {
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void theEndOfAStudyClassShowsTheReportLinkToCopyOpenAndClose() {
        GroupClassActivity student = enter("s3001");
        LiveSDK.startClass(3001);
        // Starting and then ending class 3001 through the SDK is what brings up the report dialog
        // on the student's screen.
        LiveSDK.endClass(3001);
        idle();
        DialogFragment dialog = (DialogFragment) student.getSupportFragmentManager()
                .findFragmentByTag(StudyReportDialogFragment.class.getSimpleName());
        assertNotNull(dialog);
        View view = dialog.requireView();
        String url = ((TextView) view.findViewById(R.id.bjy_group_study_report_url)).getText().toString();
        // The link names the room and a user number in its query; only its end is checked.
        assertTrue(url.endsWith("web/room/studyReport?room_id=3001&user_number=30002"));
        assertNotNull(((ImageView) view.findViewById(R.id.bjy_group_study_report_qrcode)).getDrawable());

        // Copying puts the exact link text in the first item of the primary clip.
        view.findViewById(R.id.bjy_group_copy_study_report_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) student.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the link first asks for confirmation in a common dialog; its positive button
        // starts an ACTION_VIEW intent for the same link.
        view.findViewById(R.id.bjy_group_study_report_url).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(com.baijiayun.livebase.R.id.livebase_common_dialog_positive).performClick();
        Intent opened = shadowOf(student).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());

        // The close text removes the dialog fragment from the manager.
        view.findViewById(R.id.bjy_group_close_study_report_text).performClick();
        idle();
        assertNull(student.getSupportFragmentManager().findFragmentByTag(StudyReportDialogFragment.class.getSimpleName()));
    }

    @Test
    public void theReportActivityPollsFailsRetriesAndPagesThroughTheStudents() {
        GroupClassActivity teacher = enter("t3001");
        // The teacher's room sits in IntentDataHolder under "liveroom" before the report activity
        // is built, with no intent, through create, start and resume.
        assertEquals(teacher.getLiveRoom(), IntentDataHolder.getInstance().getData("liveroom"));
        StudyReportActivity report = Robolectric.buildActivity(StudyReportActivity.class).setup().get();
        idle();
        TextView status = report.findViewById(R.id.bjy_group_study_report_status_message);
        TextView retry = report.findViewById(R.id.bjy_group_reload_study_report_text);

        // Only the teacher took part: the report task fails and offers a retry.
        tick();
        assertEquals(report.getString(R.string.bjy_group_get_study_report_fail), status.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        enter("s3001");
        enter("s3002");
        // Both students enter before the retry, so the new request sees them; a tick follows the
        // click as after the first attempt.
        retry.performClick();
        idle();
        tick();
        TextView name = report.findViewById(R.id.tv_exp_name);
        assertEquals("User s3001", name.getText().toString());
        report.findViewById(R.id.iv_exp_right).performClick();
        assertEquals("User s3002", name.getText().toString());
        // A second right click on the last student leaves the page where it is and shows a toast
        // instead.
        report.findViewById(R.id.iv_exp_right).performClick();
        assertEquals("User s3002", name.getText().toString());
        assertNotNull(ShadowToast.getLatestToast());
        // Left goes back one page to the first student.
        report.findViewById(R.id.iv_exp_left).performClick();
        assertEquals("User s3001", name.getText().toString());
    }
}
