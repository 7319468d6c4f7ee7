// Stand-in for the SDK's repackaged Glide Transition: Glide 4's Transition under the SDK's name.
package com.baijiayun.glide.request.transition;

public interface Transition<R> extends com.bumptech.glide.request.transition.Transition<R> {
}
