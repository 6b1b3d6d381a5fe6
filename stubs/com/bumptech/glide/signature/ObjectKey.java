// Stand-in for Glide's ObjectKey (com.bumptech.glide.signature): a request signature.
package com.bumptech.glide.signature;

public class ObjectKey {
    private final Object object;

    public ObjectKey(Object object) {
        this.object = object;
    }
}
