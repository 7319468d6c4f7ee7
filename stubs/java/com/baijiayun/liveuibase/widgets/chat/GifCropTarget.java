// Stand-in for the SDK's GifCropTarget: a Glide target that plays a GIF in an ImageView sized to fit
// within a maximum box (dp), keeping the GIF's aspect ratio.
package com.baijiayun.liveuibase.widgets.chat;

import android.widget.ImageView;

import com.baijiayun.glide.request.target.SimpleTarget;
import com.baijiayun.glide.request.transition.Transition;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifCropTarget extends SimpleTarget<GifDrawable> {
    private final ImageView imageView;
    private final int maxWidth, maxHeight;

    public GifCropTarget(ImageView imageView, int maxWidthDp, int maxHeightDp) {
        this.imageView = imageView;
        float density = imageView.getResources().getDisplayMetrics().density;
        this.maxWidth = (int) (maxWidthDp * density);
        this.maxHeight = (int) (maxHeightDp * density);
    }

    @Override
    public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
        BitmapCropTarget.fitImageView(imageView, resource.getIntrinsicWidth(), resource.getIntrinsicHeight(), maxWidth, maxHeight);
        imageView.setImageDrawable(resource);
        resource.start();
    }
}
