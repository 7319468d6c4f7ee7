// Stand-in for the SDK's repackaged Glide Target: Glide 4's Target under the SDK's name.
package com.baijiayun.glide.request.target;

public interface Target<R> extends com.bumptech.glide.request.target.Target<R> {
}
