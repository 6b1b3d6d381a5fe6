// Stand-in for Glide's RequestBuilder (com.bumptech.glide): decodes a file or resource into an ImageView at once.
package com.bumptech.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** There is no cache: every request decodes the current contents, so the cache options and the signature change nothing. */
public class RequestBuilder {
    private final Context context;
    private final boolean asGif;
    private File file;
    private int resourceId;

    RequestBuilder(Context context, boolean asGif) {
        this.context = context;
        this.asGif = asGif;
    }

    public RequestBuilder load(File file) {
        this.file = file;
        return this;
    }

    public RequestBuilder load(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public RequestBuilder signature(ObjectKey signature) {
        return this;
    }

    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder skipMemoryCache(boolean skip) {
        return this;
    }

    /** Shows the decoded image (an animated drawable, started, for a GIF); a load that fails clears the view. */
    public void into(ImageView view) {
        Drawable drawable;
        try {
            if (file == null && !asGif) {
                drawable = context.getDrawable(resourceId);
            } else {
                byte[] bytes;
                if (file != null) {
                    bytes = Files.readAllBytes(file.toPath());
                } else {
                    try (InputStream in = context.getResources().openRawResource(resourceId)) {
                        bytes = in.readAllBytes();
                    }
                }
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
            }
        } catch (IOException | Resources.NotFoundException e) {
            drawable = null;
        }
        view.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
