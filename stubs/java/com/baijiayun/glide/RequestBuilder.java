// Stand-in for the SDK's repackaged Glide RequestBuilder: hands on to com.bumptech.glide.RequestBuilder.
package com.baijiayun.glide;

import android.widget.ImageView;

import com.baijiayun.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class RequestBuilder<T> {
    private com.bumptech.glide.RequestBuilder<T> builder;

    RequestBuilder(com.bumptech.glide.RequestBuilder<T> builder) {
        this.builder = builder;
    }

    public RequestBuilder<T> load(String url) {
        builder = builder.load(url);
        return this;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        builder = builder.apply(options.toGlideOptions());
        return this;
    }

    /**
     * Returns nothing here, whereas Glide's into(ImageView) returns the ViewTarget it loads into.
     */
    public void into(ImageView imageView) {
        builder.into(imageView);
    }

    public <Y extends Target<T>> Y into(Y target) {
        return builder.into(target);
    }
}
