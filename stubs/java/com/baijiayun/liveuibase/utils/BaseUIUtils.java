// Stand-in for the SDK's BaseUIUtils: small view, time and sound helpers of the UI.
package com.baijiayun.liveuibase.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;

import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.models.LPSnippetPullResModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseUIUtils {
    private static final String TAG = "BaseUIUtils";

    /** Clips the view to a rounded rectangle of the given corner radius (px). */
    public static void setRoundCorner(View view, float radius) {
        if (view == null) return;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    public static void hideSoftInput(View view, Context context) {
        if (view == null) return;
        Context ctx = context != null ? context : view.getContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Draws the view into a PNG file named after the current time in folderPath.
     *
     * @return the file written, or null when the view has no size or the file cannot be written
     */
    public static File saveViewCapture(View view, String folderPath) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File folder = new File(folderPath);
        if (!folder.exists() && !folder.mkdirs()) return null;
        File file = new File(folder, "capture_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveViewCapture: " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /** Seconds as "mm:ss", e.g. 75 -> "01:15"; minutes are not capped at 59. */
    public static String formatTime(int seconds) {
        if (seconds < 0) seconds = 0;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Seconds as "HH:mm:ss", e.g. 3725 -> "01:02:05". */
    public static String formatTimeByLong(long seconds) {
        if (seconds < 0) seconds = 0;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Plays a raw sound once it is loaded. The caller owns the returned pool and releases it.
     */
    public static SoundPool playAudio(Context context, int rawRes) {
        SoundPool soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (status == 0) {
                pool.play(sampleId, 1f, 1f, 1, 0, 1f);
            }
        });
        soundPool.load(context, rawRes, 1);
        return soundPool;
    }

    /**
     * Number of the last user of a pulled page (participants, then those who submitted), used as
     * the cursor of the next pull; "" when the page is empty.
     */
    public static String getLastUserNumber(LPSnippetPullResModel model) {
        if (model == null) return "";
        List<IUserModel> users = new ArrayList<>();
        if (model.userParticipatedList != null) users.addAll(model.userParticipatedList);
        if (model.userSubmittedList != null) users.addAll(model.userSubmittedList);
        for (int i = users.size() - 1; i >= 0; i--) {
            if (users.get(i) != null && users.get(i).getNumber() != null) return users.get(i).getNumber();
        }
        return "";
    }
}
