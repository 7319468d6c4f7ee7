// Stand-in for the SDK's repackaged Glide DiskCacheStrategy: wraps Glide 4's strategies.
package com.baijiayun.glide.load.engine;

public class DiskCacheStrategy {
    /**
     * Only RESOURCE here; Glide also has ALL, NONE, DATA and AUTOMATIC.
     */
    public static final DiskCacheStrategy RESOURCE = new DiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE);

    private final com.bumptech.glide.load.engine.DiskCacheStrategy strategy;

    private DiskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        this.strategy = strategy;
    }

    public com.bumptech.glide.load.engine.DiskCacheStrategy toGlideStrategy() {
        return strategy;
    }
}
