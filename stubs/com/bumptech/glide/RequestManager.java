// Stand-in for Glide's RequestManager (com.bumptech.glide): starts image and GIF requests.
package com.bumptech.glide;

import android.content.Context;
import java.io.File;

/**
 * Unlike Glide's, it ignores lifecycles, never pausing requests.
 */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(File file) {
        return new RequestBuilder(context, false).load(file);
    }

    public RequestBuilder load(int resourceId) {
        return new RequestBuilder(context, false).load(resourceId);
    }

    public RequestBuilder asGif() {
        return new RequestBuilder(context, true);
    }
}
