package com.quarobex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Localizes views as layouts inflate them (see {@link Platform#transformView}).
 */
public interface QuarobexViewTransformer {

    boolean isSupportedType(View view);

    /**
     * @return The view to use in place of the given one, usually the same view with its texts set.
     */
    View transform(Context context, View view, AttributeSet attrs);

    /**
     * @return False to skip registration, for example when the platform lacks the view class.
     */
    boolean shouldRegister();
}
