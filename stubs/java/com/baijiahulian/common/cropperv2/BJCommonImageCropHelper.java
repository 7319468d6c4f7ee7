// Stand-in for the SDK's picture picker: hands the choice to the system's content picker and
// returns copies of the picked pictures in the app's cache (no crop screen).
package com.baijiahulian.common.cropperv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baijiahulian.common.cropperv2.model.PhotoInfo;
import com.baijiayun.livebase.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BJCommonImageCropHelper {

    public enum PhotoCropType {
        None
    }

    public interface OnHandlerResultCallback {
        void onHandlerSuccess(List<PhotoInfo> list);

        void onHandlerFailure(String errorMsg);
    }

    public static void openImageSingleAblum(Context context, PhotoCropType cropType, ThemeConfig themeConfig,
                                            OnHandlerResultCallback callback) {
        pick(context, 1, callback);
    }

    public static void openImageMulti(Context context, int maxCount, ThemeConfig themeConfig,
                                      OnHandlerResultCallback callback) {
        pick(context, maxCount, callback);
    }

    private static void pick(Context context, int maxCount, OnHandlerResultCallback callback) {
        if (!(context instanceof FragmentActivity)) {
            if (callback != null && context != null) {
                callback.onHandlerFailure(context.getString(R.string.livebase_picker_unavailable));
            }
            return;
        }
        PickFragment fragment = new PickFragment();
        fragment.maxCount = Math.max(1, maxCount);
        fragment.callback = callback;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(fragment, PickFragment.class.getName()).commitAllowingStateLoss();
    }

    /** Headless fragment that starts the system picker and receives its result. */
    public static class PickFragment extends Fragment {
        private static final int REQUEST_PICK = 0x7011;
        int maxCount = 1;
        OnHandlerResultCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) return;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            if (maxCount > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(intent, REQUEST_PICK);
            } catch (ActivityNotFoundException e) {
                finish(null, getString(R.string.livebase_picker_unavailable));
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK) return;
            if (resultCode != Activity.RESULT_OK || data == null) {
                finish(null, getString(R.string.livebase_picker_cancelled));
                return;
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            List<PhotoInfo> photos = new ArrayList<>();
            for (Uri uri : uris) {
                if (photos.size() >= maxCount) break;
                String path = copyToCache(uri, photos.size());
                if (path != null) photos.add(new PhotoInfo(path));
            }
            if (photos.isEmpty()) {
                finish(null, getString(R.string.livebase_picker_read_failed));
            } else {
                finish(photos, null);
            }
        }

        private String copyToCache(Uri uri, int index) {
            if ("file".equals(uri.getScheme())) return uri.getPath();
            File file = new File(requireContext().getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index + ".jpg");
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) return null;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                return file.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }

        private void finish(List<PhotoInfo> photos, String error) {
            if (callback != null) {
                if (photos != null) callback.onHandlerSuccess(photos);
                else callback.onHandlerFailure(error);
            }
            callback = null;
            if (isAdded() && getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
