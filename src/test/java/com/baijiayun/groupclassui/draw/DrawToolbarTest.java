/*
 * Robolectric tests of the drawing toolbar in a group-class room. Each test enters the room as one
 * or more members through the inherited helpers. It then clicks toolbar views or pushes values
 * into the router's event subjects, and checks the result on the activity's ShapePaint, on the
 * latest popup window or in the room's shape store. Clicks are followed by idle(), so queued
 * main-thread work runs before the assertions. Shapes that a student adds reach the teacher's
 * board through the live room, which gives the selection and erase tests real shapes to act on.
 */
package com.baijiayun.groupclassui.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.RoomTestBase;
import com.baijiayun.groupclassui.container.ShapePaint;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.groupclassui.widget.DragRelativeLayout;
import com.baijiayun.groupclassui.window.ppt.PPTWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPShapeModel;
import com.baijiayun.livecore.models.roomresponse.LPResRoomShapeSingleModel;
import com.baijiayun.livecore.ppt.whiteboard.ShapeDispatcher;
import com.baijiayun.livecore.ppt.whiteboard.WhiteboardView;
import com.baijiayun.liveuibase.base.BaseUIConstant;
import com.baijiayun.liveuibase.widgets.common.CheckImageView;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;
import com.baijiayun.liveuibase.widgets.toolbar.WidthSelectData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DrawToolbarTest extends RoomTestBase {

    /**
     * Clicks the view with the given id and then drains pending work with idle(), so state set by
     * click handlers and by posted tasks is visible to the next assertion. If the id is not in the
     * layout, findViewById returns null and the call throws, which fails the test.
     */
    private static void click(GroupClassActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Robolectric records each PopupWindow the application shows, and this returns the most recent
     * one. A test must call it after the click whose popup it wants and before another popup
     * opens.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void brushAndMarkerOpenTheWidthPopupAndSetThePen() {
        GroupClassActivity teacher = enter("t1001");
        ShapePaint paint = teacher.getShapePaint();

        click(teacher, R.id.activity_toolbar_brush_image);
        assertEquals(LPConstants.ShapeType.Doodle, paint.getShapeType());
        assertEquals(LPConstants.PPTEditMode.ShapeMode, paint.getPPtEditMode());
        assertTrue(((CheckImageView) teacher.findViewById(R.id.activity_toolbar_brush_image)).isChecked());
        assertTrue(popup().isShowing());
        // The width comes through the router subject rather than the popup's own views. With Brush
        // as the source, the 8 lands in the doodle stroke width.
        teacher.getRouter().getSubjectByKey(EventKey.DrawWidthChange).onNext(new WidthSelectData(BaseUIConstant.SelectSrc.Brush, 8f));
        assertEquals(8f, paint.getDoodleStrokeWidth(), 0);

        click(teacher, R.id.activity_toolbar_marker_image);
        assertEquals(LPConstants.ShapeType.MarkerDoodle, paint.getShapeType());
        // The marker keeps its own default width.
        assertEquals(DrawWidthSettingWindowSizes.marker(), paint.getDoodleStrokeWidth(), 0);

        // A second click on the checked tool resets the toolbar: nothing draws.
        click(teacher, R.id.activity_toolbar_marker_image);
        assertEquals(LPConstants.PPTEditMode.Normal, paint.getPPtEditMode());
        // The latest popup is the one the marker click opened; the reset closes it as well as
        // returning the edit mode to Normal.
        assertTrue(!popup().isShowing());
    }

    @Test
    public void shapesTakeTheShapeColourAndWidthOfTheGraphMenu() {
        GroupClassActivity teacher = enter("t1001");
        ShapePaint paint = teacher.getShapePaint();

        // The graph tool starts with Rect and tags the paint with the Graph source, which later
        // colour and width choices are matched against.
        click(teacher, R.id.activity_toolbar_graph_image);
        assertEquals(LPConstants.ShapeType.Rect, paint.getShapeType());
        assertEquals(BaseUIConstant.SelectSrc.Graph, paint.getShapeSelectSrc());
        PopupWindow menu = popup();
        assertTrue(menu.isShowing());
        // The menu's first shape, a width and a colour, as a user picks them.
        android.view.ViewGroup panel = (android.view.ViewGroup) findPanel(menu.getContentView());
        ((android.view.ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();
        ((android.view.ViewGroup) panel.getChildAt(1)).getChildAt(2).performClick();
        ((android.view.ViewGroup) panel.getChildAt(2)).getChildAt(1).performClick();
        // The panel holds rows of shapes, widths and colours. Child 1 of row 0 picks Arrow, child
        // 2 of row 1 picks width 8 and child 1 of row 2 picks #FF4D4F, as the asserts below
        // expect.
        idle();
        assertEquals(LPConstants.ShapeType.Arrow, paint.getShapeType());
        assertEquals(8f, paint.getCustomStrokeWidth(), 0);
        assertEquals(Color.parseColor("#FF4D4F"), paint.getShapeColor());
    }

    /** A shape the member puts on the first page of room 1001's slide deck. */
    private static void addShape(GroupClassActivity member, String id, LPConstants.ShapeType type, float... points) {
        // Each call builds a fresh model for the deck's docId. The points are normalized x,y
        // pairs: 0.4,0.4 to 0.6,0.6 spans the middle of the page, which the centre touch in the
        // selection test relies on.
        LPResRoomShapeSingleModel model = new LPResRoomShapeSingleModel();
        model.docId = "100101";
        model.shape = new LPShapeModel();
        model.shape.id = id;
        model.shape.shapeType = type;
        model.shape.strokeStyle = "#FF0000";
        for (float p : points) model.shape.points.add(p);
        // The add request goes out through the member's own live room, and idle() lets it arrive
        // at the other members before the caller checks them.
        member.getLiveRoom().newShapeVM(new ShapeDispatcher()).requestShapeAdd(model, false, false);
        idle();
    }

    @Test
    public void aSelectedImageOpensTheBitmapPopupThatScalesAndClearsItAndSelectEraseErasesAShape() {
        GroupClassActivity teacher = enter("t1001");
        // Enabling courseware management shows the course list, and clicking its first entry opens
        // a deck in a PPT window, so the teacher has a whiteboard to select on.
        teacher.getRouter().getSubjectByKey(EventKey.CoursewareManageEnable).onNext(true);
        idle();
        ((ViewGroup) teacher.findViewById(R.id.course_manage_list)).getChildAt(0).performClick();
        idle();
        GroupClassActivity student = enter("s1001");
        addShape(student, "img", LPConstants.ShapeType.Image, 0.4f, 0.4f, 0.6f, 0.6f);
        addShape(student, "line", LPConstants.ShapeType.Line, 0.1f, 0.1f, 0.2f, 0.2f);
        // This map is read once and checked again after each action, so removals and scaling show
        // in it without another lookup.
        Map<String, LPShapeModel> room = teacher.getLiveRoom().getLocalRoom().shapes.get("100101|null|0");
        // The whiteboard is the WhiteboardView found inside the view of the first PPT window
        // queued in the router.
        WhiteboardView board = (WhiteboardView) find(teacher.getRouter().getQueueByKey(EventKey.PPTWindows, PPTWindow.class).peek().getView(), WhiteboardView.class);
        click(teacher, R.id.activity_toolbar_selector_image);
        long t = SystemClock.uptimeMillis();
        // With select mode on, a single ACTION_DOWN at the board's centre lands inside the image's
        // 0.4 to 0.6 square, and the bitmap settings bar appears.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, board.getWidth() * 0.5f, board.getHeight() * 0.5f, 0));
        idle();

        SeekBar scale = teacher.findViewById(R.id.activity_bitmap_setting_bar);
        // Calling onStartTrackingTouch before setProgress follows the order of a real drag. At
        // progress 100 the image's first x moves out from 0.4 to about 0.3.
        shadowOf(scale).getOnSeekBarChangeListener().onStartTrackingTouch(scale);
        scale.setProgress(100);
        assertEquals(0.3f, room.get("img").points.get(0), 0.01f);
        // Clearing deletes the image and takes the settings bar out of the layout, so the clear
        // button's id is no longer found.
        click(teacher, R.id.activity_bitmap_setting_clear);
        assertNull(room.get("img"));
        assertNull(teacher.findViewById(R.id.activity_bitmap_setting_clear));

        // A touch at 0.15 falls on the line from 0.1 to 0.2. Selecting a shape that is not an
        // image leaves the bitmap bar hidden, and the eraser then removes the selected line while
        // the mode stays SelectMode.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, board.getWidth() * 0.15f, board.getHeight() * 0.15f, 0));
        idle();
        assertNull(teacher.findViewById(R.id.activity_bitmap_setting_clear));
        click(teacher, R.id.activity_toolbar_eraser_image);
        assertNull(room.get("line"));
        assertEquals(LPConstants.PPTEditMode.SelectMode, teacher.getShapePaint().getPPtEditMode());
    }

    @Test
    public void laserSelectEraserAndEraseAllSetTheModes() {
        GroupClassActivity teacher = enter("t1001");
        ShapePaint paint = teacher.getShapePaint();
        List<Object> eraseAll = new ArrayList<>();
        // The subscription comes before any click, so the single true from the erase-all button is
        // captured. The list's size also counts the emissions.
        teacher.getRouter().getSubjectByKey(EventKey.GraphEraseAll).subscribe(eraseAll::add);

        click(teacher, R.id.activity_toolbar_laser_image);
        assertEquals(LPConstants.ShapeType.Laser, paint.getShapeType());
        assertEquals(LPConstants.PPTEditMode.ShapeMode, paint.getPPtEditMode());
        click(teacher, R.id.activity_toolbar_selector_image);
        assertEquals(LPConstants.PPTEditMode.SelectMode, paint.getPPtEditMode());
        click(teacher, R.id.activity_toolbar_eraser_image);
        assertEquals(LPConstants.PPTEditMode.EraserMode, paint.getPPtEditMode());
        click(teacher, R.id.activity_toolbar_eraser_all);
        assertEquals(Collections.singletonList(true), eraseAll);
    }

    @Test
    public void textOpensItsSettingsAndTheInputWhoseSendReachesTheWhiteboards() {
        GroupClassActivity teacher = enter("t1001");
        ShapePaint paint = teacher.getShapePaint();
        List<String> sent = new ArrayList<>();
        // Only the text callback is overridden; Recorder's empty methods take the others.
        paint.registerShapePaintListener(new Recorder() {
            @Override
            public void onSendDrawTextConfirmed(String text, String old) {
                sent.add(text);
            }
        });

        click(teacher, R.id.activity_toolbar_word_image);
        assertEquals(LPConstants.ShapeType.Text, paint.getShapeType());
        assertTrue(popup().isShowing());
        // The text size arrives through a router subject, as the widths do, and the paint reports
        // it unchanged.
        teacher.getRouter().getSubjectByKey(EventKey.DrawTextSizeChange).onNext(36);
        assertEquals(36, paint.getTextSize());
        // The text tool also shows the message input. Setting its text and clicking send passes
        // "hello" to the registered listener.
        android.widget.EditText input = teacher.findViewById(R.id.window_message_send_et);
        assertNotNull(input);
        input.setText("hello");
        click(teacher, R.id.window_message_send_btn);
        assertEquals(Collections.singletonList("hello"), sent);
    }

    @Test
    public void draggingTheToolbarMovesItAndKeepsItInsideTheRoom() {
        GroupClassActivity teacher = enter("t1001");
        View toolbar = teacher.findViewById(R.id.activity_toolbar_brush_image);
        while (!(toolbar instanceof DragRelativeLayout)) toolbar = (View) toolbar.getParent();
        // The on-screen position is the layout left plus the translation, because a drag may move
        // the view by either one.
        float left = toolbar.getLeft() + toolbar.getTranslationX();

        // The drag starts on a tool, past the touch slop, and counts from there.
        touch(toolbar, MotionEvent.ACTION_DOWN, 10, 10);
        // The first move, 50 px left of the down point, passes the touch slop. The drag counts
        // from there, so the second move's further 100 px is the shift expected below.
        touch(toolbar, MotionEvent.ACTION_MOVE, -40, 20);
        touch(toolbar, MotionEvent.ACTION_MOVE, -140, 20);
        touch(toolbar, MotionEvent.ACTION_UP, -140, 20);
        idle();
        assertEquals(left - 100, toolbar.getLeft() + toolbar.getTranslationX(), 1);
        // The gesture began on the brush tool but did not click it, so the edit mode stays Normal.
        assertEquals(LPConstants.PPTEditMode.Normal, teacher.getShapePaint().getPPtEditMode());

        touch(toolbar, MotionEvent.ACTION_DOWN, 10, 10);
        touch(toolbar, MotionEvent.ACTION_MOVE, -40, 20);
        // A move far past the top-left corner is clamped, and the toolbar ends at 0,0 instead of
        // off screen.
        touch(toolbar, MotionEvent.ACTION_MOVE, -9000, -9000);
        touch(toolbar, MotionEvent.ACTION_UP, -9000, -9000);
        assertEquals(0, toolbar.getLeft() + toolbar.getTranslationX(), 0);
        assertEquals(0, toolbar.getTop() + toolbar.getTranslationY(), 0);
    }

    @Test
    public void aStudentHasTheToolbarOnlyWithDrawingAuthInTheColourGiven() {
        GroupClassActivity teacher = enter("t1001");
        GroupClassActivity student = enter("s1001");
        // Without drawing auth, a student's layout has no toolbar at all.
        assertNull(student.findViewById(R.id.activity_toolbar_brush_image));

        Map<String, String> colors = new HashMap<>();
        // The map goes from a colour string to a user number; here it gives user 10003 the colour
        // #27C46B.
        colors.put("#27C46B", "10003");
        teacher.getLiveRoom().getSpeakQueueVM().requestStudentDrawingAuthChange(true, "10003");
        teacher.getLiveRoom().requestAuthPaintColor(colors);
        idle();
        assertNotNull(student.findViewById(R.id.activity_toolbar_brush_image));
        // After the grant, the router holds the assigned colour under DrawColorAllChange, and the
        // brush then paints with it.
        assertEquals(Color.parseColor("#27C46B"), (int) student.getRouter().getValueByKey(EventKey.DrawColorAllChange, Integer.class));
        click(student, R.id.activity_toolbar_brush_image);
        assertEquals(Color.parseColor("#27C46B"), student.getShapePaint().getShapeColor());

        teacher.getLiveRoom().getSpeakQueueVM().requestStudentDrawingAuthChange(false, "10003");
        idle();
        // Withdrawing auth removes the toolbar and returns the student's edit mode to Normal, so a
        // tool picked earlier no longer draws.
        assertNull(student.findViewById(R.id.activity_toolbar_brush_image));
        assertEquals(LPConstants.PPTEditMode.Normal, student.getShapePaint().getPPtEditMode());
    }

    @Test
    public void shapePaintReplaysTheColourAndWidthOfTheChosenSource() {
        // Built with blue and 3, the paint reports colour 0 until a tool is chosen, while the
        // custom width starts at 3.
        ShapePaint paint = new ShapePaint(Color.BLUE, 3f);
        assertEquals(0, paint.getShapeColor());
        assertEquals(3f, paint.getCustomStrokeWidth(), 0);
        List<Object> got = new ArrayList<>();
        paint.registerShapePaintListener(new Recorder() {
            @Override
            public void onShapeColorChange(int color) {
                got.add(color);
            }

            @Override
            public void onShapeDoodleStrokeWidthChange(float width) {
                got.add(width);
            }
        });
        // Red is stored for the Marker source, and the events it fires are cleared, so only the
        // replay below is checked.
        paint.setShapeColor(new ColorSelectData(BaseUIConstant.SelectSrc.Marker, Color.RED));
        got.clear();

        // Choosing the marker replays its stored colour and then its default width to the
        // listeners, in that order.
        paint.setShapeType(BaseUIConstant.SelectSrc.Marker, LPConstants.ShapeType.MarkerDoodle);
        assertEquals(java.util.Arrays.asList((Object) Color.RED, DrawWidthSettingWindowSizes.marker()), got);
        got.clear();
        // Shapes and text have a colour but no doodle width.
        paint.setShapeType(BaseUIConstant.SelectSrc.Graph, LPConstants.ShapeType.Oval);
        // Blue comes from the constructor as the Graph colour. No width event fires, and the
        // doodle width reads 0.
        assertEquals(Collections.singletonList((Object) Color.BLUE), got);
        assertEquals(0f, paint.getDoodleStrokeWidth(), 0);
    }

    /**
     * Descends through single-child wrappers until it reaches a view with zero or several
     * children, which the graph test uses as the panel of rows. A view that is not a ViewGroup is
     * returned as it is.
     */
    private static View findPanel(View content) {
        View v = content;
        while (v instanceof android.view.ViewGroup && ((android.view.ViewGroup) v).getChildCount() == 1) {
            v = ((android.view.ViewGroup) v).getChildAt(0);
        }
        return v;
    }

    static class DrawWidthSettingWindowSizes {
        /**
         * Reads index 1 of markerPaintSize, so the asserts follow whatever default that array
         * holds.
         */
        static float marker() {
            return com.baijiayun.groupclassui.window.toolbar.DrawWidthSettingWindow.markerPaintSize[1];
        }
    }

    /**
     * A no-op listener, so each test overrides only the callbacks it records.
     */
    static class Recorder implements ShapePaint.IShapePaintListener {
        public void onShapeCustomStrokeWidthChange(float strokeWidth) {}
        public void onShapeDoodleStrokeWidthChange(float strokeWidth) {}
        public void onShapeColorChange(int color) {}
        public void onShapeTypeChange(LPConstants.ShapeType type) {}
        public void onShapeEditModeChange(LPConstants.PPTEditMode pptEditMode) {}
        public void onShapeTextSizeChange(int textSize) {}
        public void onSendDrawTextConfirmed(String textViewContent, String themeColor) {}
    }
}
