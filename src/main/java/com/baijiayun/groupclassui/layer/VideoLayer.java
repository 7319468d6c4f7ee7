/*
 * A layer that holds a small music-play icon pinned to its top-right corner with a 4 dp inset.
 * init creates and adds the icon and starts it hidden. showMusicPlayIcon and hideMusicPlayIcon
 * only change its visibility, so they need init to have run first.
 */
package com.baijiayun.groupclassui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;

public class VideoLayer extends BaseLayer {

    private ImageView imgMusicPlay;

    public VideoLayer(@NonNull Context context) {
        super(context);
    }

    public VideoLayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoLayer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        imgMusicPlay = new ImageView(getContext());
        imgMusicPlay.setImageResource(R.drawable.ic_music_play);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // END places the icon at the right in left-to-right layouts and mirrors it in
        // right-to-left ones.
        lp.gravity = Gravity.END;
        lp.topMargin = UtilsKt.getDp(4);
        lp.rightMargin = UtilsKt.getDp(4);
        addView(imgMusicPlay, lp);
        hideMusicPlayIcon();
    }

    /**
     * 显示音乐播放图标
     */
    public void showMusicPlayIcon() {
        imgMusicPlay.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏音乐播放图标
     */
    public void hideMusicPlayIcon() {
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        imgMusicPlay.setVisibility(View.GONE);
    }

}
