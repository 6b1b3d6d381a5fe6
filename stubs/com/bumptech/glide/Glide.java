// Stand-in for Glide (com.bumptech.glide.Glide): hands out a RequestManager for the caller's context.
package com.bumptech.glide;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return new RequestManager(fragment.requireContext());
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }
}
