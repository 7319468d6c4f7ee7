// Stand-in for the SDK's repackaged Glide SimpleTarget: a Glide 4 SimpleTarget whose callback takes
// the SDK's Transition type.
package com.baijiayun.glide.request.target;

import com.baijiayun.glide.request.transition.Transition;

@SuppressWarnings("deprecation")
public abstract class SimpleTarget<R> extends com.bumptech.glide.request.target.SimpleTarget<R> implements Target<R> {

    public abstract void onResourceReady(R resource, Transition<? super R> transition);

    @Override
    public final void onResourceReady(R resource, com.bumptech.glide.request.transition.Transition<? super R> transition) {
        Transition<R> wrapped = transition == null ? null : transition::transition;
        onResourceReady(resource, wrapped);
    }
}
