// Stand-in for the SDK's repackaged Glide RequestOptions: collects options in Glide 4's RequestOptions.
package com.baijiayun.glide.request;

import android.graphics.Bitmap;

import com.baijiayun.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;

public class RequestOptions {
    private com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();

    public static RequestOptions circleCropTransform() {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.options = requestOptions.options.circleCrop();
        return requestOptions;
    }

    public RequestOptions override(int width, int height) {
        options = options.override(width, height);
        return this;
    }

    public RequestOptions transform(Transformation<Bitmap> transformation) {
        options = options.transform(transformation);
        return this;
    }

    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        options = options.diskCacheStrategy(strategy.toGlideStrategy());
        return this;
    }

    public com.bumptech.glide.request.RequestOptions toGlideOptions() {
        return options;
    }
}
