// Stand-in for the SDK's URLImageParser: gives a TextView a drawable for a picture url at once and
// fills it when Glide has loaded the picture (animated GIFs keep playing in the text).
package com.baijiayun.livebase.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

public class URLImageParser implements Html.ImageGetter {
    private final TextView textView;
    private final int size;
    private final List<CustomTarget<Drawable>> targets = new ArrayList<>();

    /** Pictures are drawn as squares 1.5 times the text size. */
    public URLImageParser(TextView textView, float textSize) {
        this.textView = textView;
        this.size = Math.max(1, Math.round(textSize * 1.5f));
    }

    @Override
    public Drawable getDrawable(String url) {
        GlideGifDrawable holder = new GlideGifDrawable(textView);
        holder.setBounds(0, 0, size, size);
        CustomTarget<Drawable> target = new CustomTarget<Drawable>(size, size) {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                holder.setDrawable(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                holder.setDrawable(null);
            }
        };
        targets.add(target);
        Glide.with(textView.getContext().getApplicationContext()).load(url).into(target);
        return holder;
    }

    /** Stops the loads still running for this text. */
    public void onDestroy() {
        for (CustomTarget<Drawable> target : targets) {
            Glide.with(textView.getContext().getApplicationContext()).clear(target);
        }
        targets.clear();
    }

    /** The drawable handed to the text: draws the loaded picture and redraws the text as it animates. */
    public static class GlideGifDrawable extends Drawable implements Drawable.Callback {
        private final TextView textView;
        private Drawable drawable;

        GlideGifDrawable(TextView textView) {
            this.textView = textView;
        }

        void setDrawable(Drawable newDrawable) {
            onDestroy();
            drawable = newDrawable;
            if (drawable != null) {
                drawable.setBounds(getBounds());
                drawable.setCallback(this);
                if (drawable instanceof GifDrawable) ((GifDrawable) drawable).setLoopCount(GifDrawable.LOOP_FOREVER);
                if (drawable instanceof Animatable) ((Animatable) drawable).start();
            }
            textView.invalidate();
        }

        /** Stops the animation and lets go of the picture. */
        public void onDestroy() {
            if (drawable == null) return;
            if (drawable instanceof Animatable) ((Animatable) drawable).stop();
            drawable.setCallback(null);
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            if (drawable != null) drawable.setBounds(bounds);
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) drawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) drawable.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            textView.invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            textView.postDelayed(what, when - SystemClock.uptimeMillis());
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            textView.removeCallbacks(what);
        }
    }
}
