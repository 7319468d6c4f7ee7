/*
 * Robolectric tests of the group chat, with teacher and student activities in one room, checking
 * what each member sees after the other acts. Helpers reproduce user actions: openChat sends true
 * on the DisplayChat subject, openSendDialog taps the input and fetches the send dialog by its
 * tag, send types into that dialog and taps its icon, and row finds a message row in the chat list
 * by its text. Each action is followed by settle, which runs 200 ms of main-looper time so delayed
 * posts have run before any assertion. menu and chatWindow reach framework and activity internals
 * by reflection, to tap entries in the long-press popup and to call the ChatWindow directly.
 */
package com.baijiayun.groupclassui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.widget.ChatMessageView;
import com.baijiayun.livebase.widgets.dialog.preview.PictureWatcherFragment;
import com.baijiayun.liveuibase.widgets.chat.CenterImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends RoomTestBase {

    /** Runs the main looper 200 ms on, so the chat's delayed posts run too. */
    private static void settle() {
        // The 200 ms allowance is fixed. A step posted with a longer delay would still be pending
        // when the next assertion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** What the menu's chat button does. */
    private static void openChat(GroupClassActivity activity) {
        activity.getRouter().getSubjectByKey(EventKey.DisplayChat).onNext(true);
        settle();
    }

    /** Taps the chat input, which opens the send dialog. */
    private static GroupMessageSendFragment openSendDialog(GroupClassActivity activity) {
        activity.findViewById(R.id.chat_messageText).performClick();
        settle();
        // The cast lets a null through, so a missing dialog shows up as a NullPointerException at
        // its first use in send.
        return (GroupMessageSendFragment) activity.getSupportFragmentManager().findFragmentByTag("GroupMessageSendFragment");
    }

    /** Types the text into the send dialog and taps its send icon. */
    private static void send(GroupClassActivity activity, String text) {
        GroupMessageSendFragment dialog = openSendDialog(activity);
        ((EditText) dialog.requireView().findViewById(R.id.bjy_group_chat_editText)).setText(text);
        dialog.requireView().findViewById(R.id.bjy_group_text_send_iv).performClick();
        settle();
    }

    /** The chat list row showing the text, or null. */
    private static View row(GroupClassActivity activity, String text) {
        // Only rows currently attached as children of the RecyclerView are searched. A message
        // outside the laid-out range is therefore reported as absent too.
        RecyclerView list = activity.findViewById(R.id.chat_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a ChatMessageView are skipped by the null check.
            ChatMessageView message = list.getChildAt(i).findViewById(R.id.chat_message_view);
            if (message != null && message.getTextView().getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree depth first, including ones nested in
     * ViewGroups. The translation test counts repeated entries in this list.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Long-presses the message and taps the menu entry with the label. */
    @SuppressWarnings("unchecked")
    private static void menu(GroupClassActivity activity, View message, int label) throws Exception {
        // Both events share one downTime, so they form one gesture. The 800 ms of looper time
        // between them lets the long press fire.
        long now = SystemClock.uptimeMillis();
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        message.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The popup lives in its own window, not under the activity's views. WindowManagerGlobal's
        // private mViews list is therefore read by reflection, and the last added window is taken
        // as the popup.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        View popup = windows.get(windows.size() - 1);
        while (!(popup instanceof ListView)) popup = ((ViewGroup) popup).getChildAt(0);
        ListView list = (ListView) popup;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is compared with the label string resolved on the activity. Every
            // matching position is clicked, and nothing is clicked if the label is absent.
            if (activity.getString(label).equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        settle();
    }

    private static ChatWindow chatWindow(GroupClassActivity activity) throws Exception {
        // Reads the activity's private chatWindow field so tests can call the window directly, for
        // example to set a filter or to send hundreds of messages without the dialog.
        Field field = GroupClassActivity.class.getDeclaredField("chatWindow");
        field.setAccessible(true);
        return (ChatWindow) field.get(activity);
    }

    @Test
    public void chatWindowOpensAndClosesAndTheFloatChatLeadsBackToIt() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        View chat = student.findViewById(R.id.chat_rv);
        RecyclerView floatChat = student.findViewById(R.id.activity_group_class_float_chat);
        assertFalse(chat.isShown());

        openChat(student);
        assertTrue(chat.isShown());
        // Clicking the float window icon and then the close icon must leave the chat hidden and
        // the floating chat list shown.
        student.findViewById(R.id.chat_float_window_iv).performClick();
        student.findViewById(R.id.chat_close_iv).performClick();
        settle();
        assertFalse(chat.isShown());
        assertTrue(floatChat.isShown());

        send(teacher, "Hi all");
        // The teacher's message adds one row to the student's floating chat. Tapping that row must
        // reopen the full chat and hide the floating one.
        assertEquals(1, floatChat.getChildCount());
        floatChat.getChildAt(0).performClick();
        settle();
        assertTrue(chat.isShown());
        assertFalse(floatChat.isShown());
    }

    @Test
    public void aTextMessageReachesEveryMemberAndABlankOneIsNotSent() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        openChat(student);

        send(student, "Hello teacher");
        assertNotNull(row(teacher, "Hello teacher"));
        assertNotNull(row(student, "Hello teacher"));

        // A blank draft comes back to the chat window, whose send button then sends nothing.
        int shown = ((RecyclerView) teacher.findViewById(R.id.chat_rv)).getAdapter().getItemCount();
        GroupMessageSendFragment dialog = openSendDialog(student);
        ((EditText) dialog.requireView().findViewById(R.id.bjy_group_chat_editText)).setText("   ");
        dialog.dismiss();
        settle();
        student.findViewById(R.id.text_send_iv).performClick();
        settle();
        // The teacher's item count is compared with the count taken before the blank draft, so any
        // message sent from it would raise the count.
        assertEquals(shown, ((RecyclerView) teacher.findViewById(R.id.chat_rv)).getAdapter().getItemCount());
    }

    @Test
    public void quickRepliesAreOfferedAndTheMostUsedComesFirst() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        // The replies are added through the teacher's local room before the student enters, and
        // the student's dialog is expected to list both.
        teacher.getLiveRoom().getLocalRoom().quickReplies.addAll(Arrays.asList("OK", "Thanks"));
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);

        GroupMessageSendFragment dialog = openSendDialog(student);
        LinearLayout replies = dialog.requireView().findViewById(R.id.bjy_group_dialog_quick_reply_container);
        assertEquals(2, replies.getChildCount());
        for (int i = 0; i < replies.getChildCount(); i++) {
            // Tapping the matching reply fills the draft, which the send icon then sends.
            if ("Thanks".equals(((TextView) replies.getChildAt(i)).getText().toString())) replies.getChildAt(i).performClick();
        }
        settle();
        dialog.requireView().findViewById(R.id.bjy_group_text_send_iv).performClick();
        settle();
        assertNotNull(row(teacher, "Thanks"));
        // Each use is counted in the group_class_quick_reply preferences, keyed by the reply text.
        // The default of -1 tells a missing entry apart from a stored 0.
        assertEquals(1, student.getSharedPreferences("group_class_quick_reply", Context.MODE_PRIVATE).getInt("Thanks", -1));

        replies = openSendDialog(student).requireView().findViewById(R.id.bjy_group_dialog_quick_reply_container);
        // With Thanks used once and OK not at all, a fresh dialog lists Thanks first.
        assertEquals("Thanks", ((TextView) replies.getChildAt(0)).getText().toString());
    }

    @Test
    public void anEmojiIsSentAndShownAsItsPicture() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        openChat(student);

        student.findViewById(R.id.dialog_message_emoji).performClick();
        settle();
        // Child 0 of the emoji panel is its grid. Tapping the first cell puts that emoji in the
        // draft, and the chat window's send button sends it.
        RecyclerView emoji = (RecyclerView) ((ViewGroup) student.findViewById(R.id.dialog_message_send_emoji)).getChildAt(0);
        emoji.getChildAt(0).performClick();
        student.findViewById(R.id.text_send_iv).performClick();
        settle();

        // The row is found by the emoji's text code, and its shown text must carry exactly one
        // CenterImageSpan.
        TextView text = ((ChatMessageView) row(teacher, "[smile]").findViewById(R.id.chat_message_view)).getTextView();
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), CenterImageSpan.class).length);
    }

    @Test
    public void aPictureIsSentAndATapOpensTheViewer() throws Exception {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        openChat(student);
        // A 40 by 20 PNG is written to the cache directory so that the picker result below points
        // at a real file.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "homework.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With an empty draft, the send button starts a picker. Robolectric records it as an
        // ACTION_GET_CONTENT intent instead of launching anything.
        student.findViewById(R.id.text_send_iv).performClick();
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(student).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picture's file Uri is returned as the picker's result, which starts the send.
        shadowOf(student).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();

        RecyclerView list = teacher.findViewById(R.id.chat_rv);
        // The last row of the teacher's list is taken as the new picture message.
        View image = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_msg_iv);
        long now = SystemClock.uptimeMillis();
        // A 50 ms tap on the image must add the viewer fragment, tagged with
        // PictureWatcherFragment's class name.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertNotNull(teacher.getSupportFragmentManager().findFragmentByTag(PictureWatcherFragment.class.getName()));
        // The sender sees the picture once: the upload placeholder gave way to the sent message.
        assertEquals(1, ((RecyclerView) student.findViewById(R.id.chat_rv)).getAdapter().getItemCount());

        // Two pictures picked one right after the other both go out.
        int shown = list.getAdapter().getItemCount();
        // Two taps before any result leave two pending pickers. Their request codes are read in
        // start order, and both are answered with the same file.
        student.findViewById(R.id.text_send_iv).performClick();
        student.findViewById(R.id.text_send_iv).performClick();
        settle();
        int first = shadowOf(student).getNextStartedActivityForResult().requestCode;
        int second = shadowOf(student).getNextStartedActivityForResult().requestCode;
        shadowOf(student).callOnActivityResult(first, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(student).callOnActivityResult(second, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        // Both pictures must arrive, adding exactly two rows to the teacher's list.
        assertEquals(shown + 2, list.getAdapter().getItemCount());
    }

    @Test
    public void longPressCopiesRecallsDeletesAndReports() throws Exception {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        openChat(student);
        send(student, "oops");
        send(student, "question?");

        // Copy must put the message text into the clipboard's primary clip.
        menu(student, row(student, "oops").findViewById(R.id.chat_message_view), R.string.bjy_base_chat_copy);
        ClipboardManager clipboard = (ClipboardManager) student.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("oops", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Revoking the student's own message must remove it from both members' lists.
        menu(student, row(student, "oops").findViewById(R.id.chat_message_view), R.string.bjy_base_chat_revoke);
        assertNull(row(student, "oops"));
        assertNull(row(teacher, "oops"));

        menu(teacher, row(teacher, "question?").findViewById(R.id.chat_message_view), R.string.bjy_base_chat_report);
        // The report form is the latest dialog. Its first reason is checked before submitting, and
        // success shows as the latest toast.
        ViewGroup reasons = ShadowDialog.getLatestDialog().findViewById(R.id.uibase_report_reasons);
        ((CheckBox) reasons.getChildAt(0)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.uibase_report_submit).performClick();
        settle();
        assertEquals(teacher.getString(R.string.bjy_base_submit_success), ShadowToast.getTextOfLatestToast());

        // The teacher's "delete" takes someone else's message away for everyone.
        menu(teacher, row(teacher, "question?").findViewById(R.id.chat_message_view), R.string.bjy_base_chat_delete);
        assertNull(row(student, "question?"));
    }

    @Test
    public void forbiddingAllChatOrOneUserStopsStudentsButNotTheTeacher() throws Exception {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        openChat(student);
        CheckBox forbidAll = teacher.findViewById(R.id.chat_forbidden_cb);
        // The click is wrapped in setPressed calls so the checkbox sees a pressed state around it,
        // as with a real finger.
        forbidAll.setPressed(true);
        forbidAll.performClick();
        forbidAll.setPressed(false);
        settle();

        // The student gets the forbidden hint and a send button that cannot be clicked, and a
        // student entering afterwards gets the hint too.
        assertEquals(student.getString(R.string.chat_forbidden), ((TextView) student.findViewById(R.id.chat_messageText)).getHint().toString());
        assertFalse(student.findViewById(R.id.text_send_iv).isClickable());
        GroupClassActivity late = enter("s1002", "Student Zhao");
        assertEquals(late.getString(R.string.chat_forbidden), ((TextView) late.findViewById(R.id.chat_messageText)).getHint().toString());
        // The student's message must not reach the teacher, while the teacher's message still
        // reaches the student.
        send(student, "can I talk?");
        send(teacher, "Quiet please");
        assertNull(row(teacher, "can I talk?"));
        assertNotNull(row(student, "Quiet please"));

        // A second pressed click lifts the ban and makes the student's send button clickable
        // again.
        forbidAll.setPressed(true);
        forbidAll.performClick();
        forbidAll.setPressed(false);
        settle();
        assertTrue(student.findViewById(R.id.text_send_iv).isClickable());
        // One user: what the user list's chat button asks of the room.
        teacher.getLiveRoom().getChatVM().forbidChat(student.getLiveRoom().getCurrentUser(), 60);
        // Only the named student is silenced, for the 60 passed to forbidChat. The later student's
        // message still reaches the teacher.
        send(student, "me?");
        send(late, "me!");
        assertNull(row(teacher, "me?"));
        assertNotNull(row(teacher, "me!"));
    }

    @Test
    public void translatingShowsTheRoomsAnswerUnderTheMessage() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        // Translation is enabled before the student enters, and the student's row must then show
        // the translate button.
        teacher.getLiveRoom().getPartnerConfig().enableChatTranslation = true;
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(student);
        send(teacher, "Good morning");

        View message = row(student, "Good morning");
        View translate = message.findViewById(R.id.translate_btn);
        assertEquals(View.VISIBLE, translate.getVisibility());
        translate.performClick();
        settle();
        // The stand-in room answers with the message's own text: it shows under the message.
        List<String> texts = texts(row(student, "Good morning"));
        // The text must appear twice, once as the message and once as the answer shown under it.
        // The failure text must not appear at all.
        assertEquals(2, Collections.frequency(texts, "Good morning"));
        assertFalse(texts.contains("Translate Fail!"));
    }

    @Test
    public void aChatFilterDropsTheMessagesItRejects() throws Exception {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        openChat(teacher);
        // The filter returns true for any text containing bad. Such messages must not reach the
        // teacher, while fine does.
        chatWindow(student).setOnChatFilterListener(message -> message.contains("bad"));

        send(student, "bad word");
        send(student, "fine");
        assertNull(row(teacher, "bad word"));
        assertNotNull(row(teacher, "fine"));
    }

    @Test
    public void unreadMessagesAreCountedOnlyWhileTheChatIsClosed() {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");

        // While the teacher's chat is closed, the two student messages are counted but the
        // teacher's own message is not, giving 2.
        send(student, "one");
        send(student, "two");
        send(teacher, "mine");
        assertEquals(2, teacher.getRouter().getSubjectByKey(EventKey.NewMsgCount).getValue());

        // Opening the chat resets the count to 0, and it stays 0 for a message that arrives while
        // the chat is open.
        openChat(teacher);
        assertEquals(0, teacher.getRouter().getSubjectByKey(EventKey.NewMsgCount).getValue());
        send(student, "three");
        assertEquals(0, teacher.getRouter().getSubjectByKey(EventKey.NewMsgCount).getValue());
    }

    @Test
    public void theMessageListKeepsTheNewest501() throws Exception {
        GroupClassActivity teacher = enter("t1001", "Teacher Li");
        GroupClassActivity student = enter("s1001", "Student Wang");
        // 510 messages go straight through the teacher's ChatWindow without the dialog. The
        // student's adapter must then hold 501 items, so 9 are not kept.
        for (int i = 1; i <= 510; i++) {
            chatWindow(teacher).sendTextMessage("m" + i);
        }
        settle();
        openChat(student);

        assertEquals(501, ((RecyclerView) student.findViewById(R.id.chat_rv)).getAdapter().getItemCount());
    }
}
