package com.baijiayun.groupclassui.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.baijiayun.groupclassui.InteractiveClassUI;
import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livecore.LiveSDK;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: an Activity enters a room by join code, then the class starts. Prints the room
 * title and the current user and saves target/group-class.png. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartExample {

    @Test
    public void start() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InteractiveClassUI.enterRoom(host, new LPJoinCodeEnterRoomModel(
                System.getProperty("joinCode", "t1001"), System.getProperty("userName", "Teacher Li")));
        Intent intent = shadowOf(host).getNextStartedActivity();
        GroupClassActivity activity = Robolectric.buildActivity(GroupClassActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LiveRoom room = activity.getLiveRoom();
        LiveSDK.startClass(room.getRoomInfo().roomId);
        Thread.sleep(1200); // the class clock ticks once a second in real time
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Room: " + room.getRoomInfo().title);
        System.out.println("User: " + room.getCurrentUser().getName() + " (" + room.getCurrentUser().getType() + ")");

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/group-class.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());

        // -DstudyReport=true: while the room is open, the host starts the study report (the room put
        // itself into IntentDataHolder under "liveroom").
        if (Boolean.getBoolean("studyReport")) {
            activity.startActivity(new Intent(activity, com.baijiayun.groupclassui.studyreport.StudyReportActivity.class));
            Robolectric.buildActivity(com.baijiayun.groupclassui.studyreport.StudyReportActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup();
            Thread.sleep(1200); // the report's state is polled once a second
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Study report opened");
        }
    }
}
