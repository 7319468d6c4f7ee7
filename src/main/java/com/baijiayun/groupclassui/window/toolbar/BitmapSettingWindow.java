/*
 * Builds a toolbar popup for a selected whiteboard image shape: a themed slider sets its scale,
 * and buttons change its layer order or erase it. Each control publishes a value on an event
 * subject taken from the router. The window keeps no result state of its own, only a flag that
 * records whether the user is dragging the slider.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.LayerDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.livebase.utils.ThemeDataUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapSettingWindow extends ToolbarBaseWindow {

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so scale events come from
     * the user's drag and not from progress set in code.
     */
    private AtomicBoolean isStartTracking = new AtomicBoolean(false);

    public BitmapSettingWindow(Context context) {
        super(context);
        init();
    }

    @Override
    protected View onCreateView(Context context) {
        // Inflated without a parent, so the layout params are set by hand to wrap content.
        view = LayoutInflater.from(context).inflate(R.layout.activity_bitmap_setting_window, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return view;
    }

    private void init() {
        SeekBar seekBar = (SeekBar) $.id(R.id.activity_bitmap_setting_bar).view();
        // White rounded track, drawn along the whole bar beneath the progress fill.
        Drawable backgroud = new DrawableBuilder()
                .line()
                .cornerRadius(UtilsKt.getDp(20))
                .solidColor(ContextCompat.getColor(context, R.color.bjysc_white))
                .strokeWidth(UtilsKt.getDp(2))
                .strokeColor(ContextCompat.getColor(context, R.color.bjysc_white))
                .build();
        Drawable progress = new DrawableBuilder()
                .line()
                .cornerRadius(UtilsKt.getDp(20))
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .strokeWidth(UtilsKt.getDp(2))
                .strokeColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .build();
        // Gravity.START keeps the fill anchored at the start of the bar, so it grows in line
        // with the thumb.
        ClipDrawable clipDrawable = new ClipDrawable(progress,
                Gravity.START,
                ClipDrawable.HORIZONTAL);
        // The layer list places the clip drawable over the track. The seek bar sets the clip's
        // level from its progress, so at half progress half of the themed fill shows.
        seekBar.setProgressDrawable(new LayerDrawableBuilder()
                .add(backgroud)
                .add(clipDrawable)
                .build());
        ((SeekBar) $.id(R.id.activity_bitmap_setting_bar)
                .view())
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (isStartTracking.get()) {
                            // Sends the raw progress rather than a scale factor; the subscriber to
                            // BitmapShapeScale reads it against the bar's range.
                            iRouter.getSubjectByKey(EventKey.BitmapShapeScale).onNext(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isStartTracking.set(true);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isStartTracking.set(false);
                    }
                });

        $.id(R.id.activity_bitmap_setting_down_layer).clicked(v -> {
            // Codes sent on BitmapShapeLayerSwitch are up layer 0, down layer 1, to top 2 and to
            // bottom 3. Receivers tell the four buttons apart only by these values.
            iRouter.getSubjectByKey(EventKey.BitmapShapeLayerSwitch).onNext(1);
        });

        $.id(R.id.activity_bitmap_setting_to_bottom).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.BitmapShapeLayerSwitch).onNext(3);
        });

        $.id(R.id.activity_bitmap_setting_up_layer).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.BitmapShapeLayerSwitch).onNext(0);
        });

        $.id(R.id.activity_bitmap_setting_to_top).clicked(v -> {
            iRouter.getSubjectByKey(EventKey.BitmapShapeLayerSwitch).onNext(2);
        });

        $.id(R.id.activity_bitmap_setting_clear).clicked(v -> {
            // Erase sends a bare true on its own subject; the subscriber decides which shape is
            // removed.
            iRouter.getSubjectByKey(EventKey.BitmapShapeErase).onNext(true);
        });
    }

}
