/*
 * Shows the room background as a single full-size ImageView. It is a solid theme colour when the
 * room uses the default whiteboard or no URL is given, and otherwise an image loaded by Glide.
 */
package com.baijiayun.groupclassui.container;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baijiayun.glide.Glide;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.utils.ThemeDataUtil;

public class RoomBackgroundContainer extends FrameLayout {
    /**
     * Created on the first setBgUrl and reused afterwards.
     */
    private ImageView ivBg;

    public RoomBackgroundContainer(@NonNull Context context) {
        this(context, null);
    }

    public RoomBackgroundContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomBackgroundContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoomBackgroundContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Precondition: router and router.getLiveRoom() must be non-null, because the whiteboard check
     * dereferences both.
     */
    public void setBgUrl(IRouter router,String bgUrl) {
        if (ivBg == null) {
            ivBg = new ImageView(getContext());
        }
        // Example: an empty or null bgUrl takes this branch even when the room is not on the
        // default whiteboard, so the view shows R.attr.base_theme_room_bg_color.
        if (router.getLiveRoom().isDefaultWhiteBoard() || TextUtils.isEmpty(bgUrl)) {
            // 默认为白板
            ColorDrawable colorDrawable = new ColorDrawable(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_room_bg_color));
            ivBg.setImageDrawable(colorDrawable);
        } else {
            // 修改培训大小班的白板背景
            ivBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The application context ties the Glide request to the app lifecycle instead of to
            // the current Activity; CENTER_CROP fills the view and cuts off whatever overflows.
            Glide.with(getContext().getApplicationContext()).load(bgUrl).into(ivBg);
        }
        // Adds ivBg at full size. ViewGroup.addView rejects a view that already has a parent, so
        // this path expects ivBg not to be attached yet.
        addView(ivBg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
