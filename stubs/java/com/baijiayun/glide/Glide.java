// Stand-in for the SDK's repackaged Glide: hands every call on to Glide 4 (com.bumptech.glide).
package com.baijiayun.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(com.bumptech.glide.Glide.with(context));
    }
}
