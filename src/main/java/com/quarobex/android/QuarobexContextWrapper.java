/*
 * getResources wraps the base context's resources again on each call. The first request for the
 * layout inflater clones the base inflater in this context, gives it a factory and caches it. The
 * factory builds views from their tags and passes each one through the platform's transformView
 * before the inflater uses it.
 */
package com.quarobex.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The base context an activity attaches: its resources are the wrapped ones, and views its layout
 * inflater creates pass through {@link Platform#transformView}.
 */
public final class QuarobexContextWrapper extends ContextWrapper {
    public Context original;
    public AbstractQuarobexImpl quarobex;
    public DataManager dataManager;
    public Platform platform;
    public LLog log;
    public LayoutInflater inflater;

    public QuarobexContextWrapper(Context base, Context original, AbstractQuarobexImpl quarobex, DataManager dataManager, Platform platform, LLog log) {
        super(base);
        this.original = original;
        this.quarobex = quarobex;
        this.dataManager = dataManager;
        this.platform = platform;
        this.log = log;
    }

    @Override
    public Resources getResources() {
        // wrapResources returns an existing wrapper unchanged, so resources that are already
        // wrapped are not wrapped twice.
        return Quarobex.wrapResources(super.getResources());
    }

    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater is replaced; every other service comes from the base context as
        // it is.
        if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
            return super.getSystemService(name);
        }
        // The inflater is built once and reused, so its factory is set only a single time.
        if (inflater == null) {
            // Cloning in this context makes the views it inflates take this wrapper as their
            // context, so they read the wrapped resources.
            inflater = ((LayoutInflater) super.getSystemService(name)).cloneInContext(this);
            inflater.setFactory2(new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String tag, Context context, AttributeSet attrs) {
                    // The parent is ignored; both callbacks create the view in the same way.
                    return onCreateView(tag, context, attrs);
                }

                /**
                 * Creates the view as the inflating context's inflater would. A tag this can't
                 * resolve, such as "fragment", returns null and is left to the inflater.
                 */
                @Override
                public View onCreateView(String tag, Context context, AttributeSet attrs) {
                    View view = null;
                    // A tag without a dot, such as "TextView", tries android.widget.TextView
                    // first, then the other packages in order. A tag with a dot is used as the
                    // full class name with a null prefix.
                    String[] prefixes = tag.indexOf('.') == -1
                            ? new String[]{"android.widget.", "android.webkit.", "android.app.", "android.view."}
                            : new String[]{null};
                    for (int i = 0; i < prefixes.length && view == null; i++) {
                        try {
                            // ClassNotFoundException moves on to the next prefix; any other
                            // failure of createView is not caught here.
                            view = LayoutInflater.from(context).createView(tag, prefixes[i], attrs);
                        } catch (ClassNotFoundException ignore) {
                        }
                    }
                    // Every view built here, including a null one, goes through transformView
                    // before the inflater sees it.
                    return platform.transformView(context, view, attrs);
                }
            });
        }
        return inflater;
    }
}
