// Stand-in for the SDK's BitmapCropTarget: a Glide target that shows a bitmap in an ImageView sized to
// fit within a maximum box (dp), keeping the bitmap's aspect ratio.
package com.baijiayun.liveuibase.widgets.chat;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baijiayun.glide.request.target.SimpleTarget;
import com.baijiayun.glide.request.transition.Transition;

public class BitmapCropTarget extends SimpleTarget<Bitmap> {
    private final ImageView imageView;
    private final int maxWidth, maxHeight;

    public BitmapCropTarget(ImageView imageView, int maxWidthDp, int maxHeightDp) {
        this.imageView = imageView;
        float density = imageView.getResources().getDisplayMetrics().density;
        this.maxWidth = (int) (maxWidthDp * density);
        this.maxHeight = (int) (maxHeightDp * density);
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        fitImageView(imageView, resource.getWidth(), resource.getHeight(), maxWidth, maxHeight);
        imageView.setImageBitmap(resource);
    }

    /** Gives the view the largest size within max that keeps width:height. */
    static void fitImageView(ImageView view, int width, int height, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) return;
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(0, 0);
        }
        lp.width = Math.max(1, Math.round(width * scale));
        lp.height = Math.max(1, Math.round(height * scale));
        view.setLayoutParams(lp);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
