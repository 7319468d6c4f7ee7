// Stand-in for the SDK's PictureWatcherFragment: pages through pictures full screen, each loaded by
// Glide, optionally over the whiteboard background picture.
package com.baijiayun.livebase.widgets.dialog.preview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baijiayun.livebase.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class PictureWatcherFragment extends DialogFragment {
    private static final String KEY_URLS = "urls";
    private static final String KEY_INDEX = "index";
    private static final String KEY_SHOW_BACKGROUND = "showBackground";
    private static final String KEY_BACKGROUND_URL = "backgroundUrl";
    private static final String KEY_THEME = "theme";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * urls are shown from position index; when showBackground is set, each picture is laid over
         * the picture at backgroundUrl (a whiteboard drawn on is transparent).
         */
        public PictureWatcherFragment newInstance(ArrayList<String> urls, int index, boolean showBackground,
                                                  String backgroundUrl, int theme) {
            Bundle args = new Bundle();
            args.putStringArrayList(KEY_URLS, urls);
            args.putInt(KEY_INDEX, index);
            args.putBoolean(KEY_SHOW_BACKGROUND, showBackground);
            args.putString(KEY_BACKGROUND_URL, backgroundUrl);
            args.putInt(KEY_THEME, theme);
            PictureWatcherFragment fragment = new PictureWatcherFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = requireArguments().getInt(KEY_THEME);
        setStyle(STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<String> urls = args.getStringArrayList(KEY_URLS);
        if (urls == null) urls = new ArrayList<>();
        String backgroundUrl = args.getBoolean(KEY_SHOW_BACKGROUND) ? args.getString(KEY_BACKGROUND_URL) : null;
        View view = inflater.inflate(R.layout.livebase_fragment_picture_watcher, container, false);
        ViewPager pager = view.findViewById(R.id.livebase_picture_pager);
        TextView indexView = view.findViewById(R.id.livebase_picture_index);
        view.findViewById(R.id.livebase_picture_close).setOnClickListener(v -> dismissAllowingStateLoss());

        final ArrayList<String> pictures = urls;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public boolean isViewFromObject(View page, Object object) {
                return page == object;
            }

            @Override
            public Object instantiateItem(ViewGroup parent, int position) {
                FrameLayout page = new FrameLayout(parent.getContext());
                if (!TextUtils.isEmpty(backgroundUrl)) {
                    page.addView(loadInto(new ImageView(parent.getContext()), backgroundUrl));
                }
                page.addView(loadInto(new ImageView(parent.getContext()), pictures.get(position)));
                parent.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup parent, int position, Object object) {
                parent.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexView.setText(getString(R.string.livebase_picture_index, position + 1, pictures.size()));
            }
        });
        int index = Math.max(0, Math.min(args.getInt(KEY_INDEX), pictures.size() - 1));
        pager.setCurrentItem(index, false);
        if (!pictures.isEmpty()) indexView.setText(getString(R.string.livebase_picture_index, index + 1, pictures.size()));
        return view;
    }

    private ImageView loadInto(ImageView imageView, String url) {
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(this).load(url).into(imageView);
        return imageView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
