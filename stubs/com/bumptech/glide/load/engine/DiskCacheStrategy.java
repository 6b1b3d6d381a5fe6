// Stand-in for Glide's DiskCacheStrategy (com.bumptech.glide.load.engine).
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
