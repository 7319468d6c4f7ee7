/*
 * Robolectric tests of the teacher's toolbox as seen by teacher and student activities in one
 * room: the timer with its publish, revoke and close, the timer's input checks, random select, the
 * turntable, a quiz page and a shared web page. pickTool opens the toolbox list by pushing true
 * into the ToolBox router subject and clicks a row by its position, given by the constants; tick
 * moves the shared clock by milliseconds and idles. Each test acts on the teacher's screen or view
 * model, then checks what the teacher's and the student's views show.
 */
package com.baijiayun.groupclassui.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.window.toolbox.browser.BrowserWindow2;
import com.baijiayun.groupclassui.window.toolbox.quiz.QuizWindow;
import com.baijiayun.liveuibase.widgets.TurntableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest extends RoomTestBase {
    /**
     * Row positions in the toolbox list dialog that pickTool clicks; position 0 is not picked in
     * these tests, and the quiz is started through the view model instead.
     */
    private static final int TIMER = 1, RANDOM_SELECT = 2, TURNTABLE = 3, WEB_PAGE = 4;

    /** The toolbar's toolbox button emits ToolBox(true); the list's item is picked. */
    public static void pickTool(GroupClassActivity teacher, int item) {
        teacher.getRouter().getSubjectByKey(EventKey.ToolBox).onNext(true);
        idle();
        // The toolbox list is the latest dialog shown, an AlertDialog whose ListView holds the
        // tools.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a fresh row for the position, and the position doubles as the item id
        // passed to the click.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    private void tick(long millis) {
        // Moves the shared clock by the given milliseconds, then idles before the caller asserts.
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    private static String text(GroupClassActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void timerCountsDownForStudentsUntilRevokedAndClosingEndsIt() {
        // The student enters before the teacher, so it is already in the room when the timer is
        // published.
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        pickTool(teacher, TIMER);
        ((EditText) teacher.findViewById(R.id.et_min_low)).setText("1");
        ((EditText) teacher.findViewById(R.id.et_second_high)).setText("0");
        ((EditText) teacher.findViewById(R.id.et_second_low)).setText("5");
        // The fields above leave the minutes' high digit untouched; with minutes low 1 and seconds
        // 0 and 5 the time is 1 minute 5 seconds, which the student sees as 01 : 05 once
        // published.
        teacher.findViewById(R.id.tv_publish).performClick();
        idle();

        assertEquals("01 : 05", text(student, R.id.student_timer_main_text));
        // One second later the student's timer reads 01 : 04.
        tick(1000);
        assertEquals("01 : 04", text(student, R.id.student_timer_main_text));

        tick(500);
        // Half a second further on, a second press of publish revokes the running timer and the
        // student's timer view is gone.
        teacher.findViewById(R.id.tv_publish).performClick();
        idle();
        assertNull(student.findViewById(R.id.student_timer_main_text));

        tick(500);
        // A third press publishes again and the student's timer comes back.
        teacher.findViewById(R.id.tv_publish).performClick();
        idle();
        assertNotNull(student.findViewById(R.id.student_timer_main_text));
        // Closing the teacher's titled window ends the timer for the student and removes the
        // teacher's own window too.
        teacher.findViewById(R.id.window_titled_close).performClick();
        idle();
        assertNull(student.findViewById(R.id.student_timer_main_text));
        assertNull(teacher.findViewById(R.id.tv_publish));
        // Reopened, the timer offers the time last started.
        pickTool(teacher, TIMER);
        // The four fields read 0, 1, 0 and 5 again, the 1 minute 5 seconds last started.
        assertEquals("0105", text(teacher, R.id.et_min_high) + text(teacher, R.id.et_min_low)
                + text(teacher, R.id.et_second_high) + text(teacher, R.id.et_second_low));
    }

    @Test
    public void timerWithNoTimeCannotStart() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        pickTool(teacher, TIMER);
        ((EditText) teacher.findViewById(R.id.et_min_low)).setText("0");
        ((EditText) teacher.findViewById(R.id.et_second_high)).setText("0");
        ((EditText) teacher.findViewById(R.id.et_second_low)).setText("0");
        // An all-zero time keeps publish disabled.
        assertFalse(teacher.findViewById(R.id.tv_publish).isEnabled());

        ((EditText) teacher.findViewById(R.id.et_second_low)).setText("");
        // With the last seconds digit emptied, a publish click shows the toast for an empty time
        // field.
        teacher.findViewById(R.id.tv_publish).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("请填入时间，时间不能为空"));
        // A minute typed after the last seconds digit was cleared still leaves a field empty.
        ((EditText) teacher.findViewById(R.id.et_min_low)).setText("1");
        assertFalse(teacher.findViewById(R.id.tv_publish).isEnabled());
    }

    @Test
    public void randomSelectStopsOnAStudentForEveryoneAndSaysSoWithNoStudents() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        pickTool(teacher, RANDOM_SELECT);
        // With no student in the room the operate button only shows the no-student toast.
        teacher.findViewById(R.id.bjysc_random_select_operate_btn).performClick();
        idle();
        assertEquals(teacher.getString(R.string.bjy_group_random_select_no_student), ShadowToast.getTextOfLatestToast());

        GroupClassActivity student = enter("s1001", "Student Wang");
        // Once a student is present, the same button starts the selection; 100 ms later both
        // members show a non-empty name list and the button is hidden but still laid out.
        teacher.findViewById(R.id.bjysc_random_select_operate_btn).performClick();
        idle();
        tick(100);
        for (GroupClassActivity member : new GroupClassActivity[]{teacher, student}) {
            ListView names = member.findViewById(R.id.bjysc_random_select_names_container);
            assertTrue(names.getAdapter().getCount() > 0);
            assertEquals(View.INVISIBLE, member.findViewById(R.id.bjysc_random_select_operate_btn).getVisibility());
        }
        // The tool's item closes the teacher's window, which has no close button.
        pickTool(teacher, RANDOM_SELECT);
        assertNull(teacher.findViewById(R.id.bjysc_random_select_operate_btn));
    }

    @Test
    public void turntableTurnsForStudentsAndClosesForThem() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        pickTool(teacher, TURNTABLE);
        // Picking the turntable shows it only to the teacher; the student gets nothing until it
        // turns.
        assertNull(student.findViewById(R.id.bjy_group_turntable_view));

        teacher.findViewById(R.id.bjy_group_turntable_view).performClick();
        idle();
        // Five seconds of main-looper time pass so the spin can end before its result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int result = ((TurntableView) teacher.findViewById(R.id.bjy_group_turntable_view)).getSelectedSector();
        // Sectors are numbered 1 to 6; the student's wheel lands on the same one and has no close
        // button of its own.
        assertTrue(result >= 1 && result <= 6);
        assertEquals(result, ((TurntableView) student.findViewById(R.id.bjy_group_turntable_view)).getSelectedSector());
        assertEquals(View.GONE, student.findViewById(R.id.bjy_group_turntable_close).getVisibility());

        // The teacher's close button removes the wheel from both screens.
        teacher.findViewById(R.id.bjy_group_turntable_close).performClick();
        idle();
        assertNull(student.findViewById(R.id.bjy_group_turntable_view));
        assertNull(teacher.findViewById(R.id.bjy_group_turntable_view));
    }

    @Test
    public void quizOpensForStudentsTakesTheAnswerAndCloses() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        // The quiz is started straight through the teacher's view model with a quiz_start message
        // naming quiz 42 in class 1001, not from the toolbox list.
        teacher.getLiveRoom().getToolBoxVM().sendQuizRequest("{\"message_type\":\"quiz_start\",\"quiz_id\":\"42\",\"class_id\":\"1001\"}");
        idle();

        com.tencent.smtt.sdk.WebView page = student.findViewById(R.id.base_webview);
        // Only the student gets the quiz page; the teacher has no web view.
        assertNull(teacher.findViewById(R.id.base_webview));
        // The page comes from this machine's web host, for this quiz and user.
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getView());
        assertTrue(web.getLastLoadedUrl().startsWith("http://localhost:8080/m/quiz/student?userNumber="));
        // The query must carry quizId, roomId and token in that order, after the user number.
        assertTrue(web.getLastLoadedUrl().contains("&quizId=42&roomId=1001&token="));

        // The page's bridge is registered as bjlapp and is the QuizWindow itself; calling
        // sendMessage does what the page does when it posts a message.
        QuizWindow quiz = (QuizWindow) web.getJavascriptInterface("bjlapp");
        quiz.sendMessage("{\"message_type\":\"quiz_submit\",\"answer\":\"A\"}");
        // A quiz_submit message is stored whole in the local room's answers, keyed by the
        // student's user id.
        assertEquals("{\"message_type\":\"quiz_submit\",\"answer\":\"A\"}",
                student.getLiveRoom().getLocalRoom().quizAnswers.get(student.getLiveRoom().getCurrentUser().getUserId()));
        // close() on the bridge removes the student's web view.
        quiz.close();
        idle();
        assertNull(student.findViewById(R.id.base_webview));
    }

    @Test
    public void webPageOpensForEveryoneAndTheTeacherClosesIt() {
        GroupClassActivity student = enter("s1001", "Student Wang");
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        pickTool(teacher, WEB_PAGE);
        // The web page tool asks for an address first; it is typed here without a scheme.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.bjy_group_tool_box_web_page_address)).setText("localhost/page.html");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        for (GroupClassActivity member : new GroupClassActivity[]{teacher, student}) {
            // Every member's full-screen window is set to a BrowserWindow2 showing the browser
            // content.
            assertTrue(member.getRouter().getSubjectByKey(EventKey.SetFullScreenWindowOn).getValue() instanceof BrowserWindow2);
            assertNotNull(member.findViewById(R.id.uibase_browser_content));
        }
        assertEquals("http://localhost/page.html", student.getLiveRoom().getToolBoxVM().getWebPageInfo().url);

        // Only the teacher's close button is used, and it removes the page for both members.
        teacher.findViewById(R.id.uibase_browser_close).performClick();
        idle();
        assertNull(teacher.findViewById(R.id.uibase_browser_content));
        assertNull(student.findViewById(R.id.uibase_browser_content));
    }
}
