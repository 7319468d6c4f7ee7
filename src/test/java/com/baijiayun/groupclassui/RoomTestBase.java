package com.baijiayun.groupclassui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * What the area tests share: Rx's computation scheduler on a test clock, members entering rooms
 * through GroupClassActivity, the main looper run until idle, view lookups and touches, and the
 * stand-in rooms reset after each test.
 */
public abstract class RoomTestBase {
    protected final TestScheduler clock = new TestScheduler();

    @Before
    public void useTestClock() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void resetRooms() {
        LiveSDK.resetRooms();
        RxJavaPlugins.reset();
    }

    /** Starts GroupClassActivity with the enter model under the extra ("code" or "sign"). */
    public static ActivityController<GroupClassActivity> enterController(String extra, Serializable model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupClassActivity.class).putExtra(extra, model);
        ActivityController<GroupClassActivity> controller = Robolectric.buildActivity(GroupClassActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static GroupClassActivity enter(String extra, Serializable model) {
        return enterController(extra, model).get();
    }

    public static ActivityController<GroupClassActivity> enterController(String code, String name) {
        return enterController("code", new LPJoinCodeEnterRoomModel(code, name));
    }

    public static GroupClassActivity enter(String code, String name) {
        return enterController(code, name).get();
    }

    public static GroupClassActivity enter(String code) {
        return enter(code, "User " + code);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the views of an id under view to found, in layout order, and returns found. */
    public static List<View> find(View view, int id, List<View> found) {
        if (view.getId() == id) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    /** The first view of the type under view, or null. */
    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The video tile under root showing this name: the view under its container that takes its touches. */
    public static View tile(View root, String name) {
        for (View v : find(root, R.id.window_video_name, new ArrayList<>())) {
            if (((TextView) v).getText().toString().equals(name)) {
                View t = v;
                while (((View) t.getParent()).getId() != R.id.window_video_container_fl) t = (View) t.getParent();
                return t;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** A single tap on a tile, and the time a double tap would take. */
    public static void tapTile(View tile) {
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    public static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
