package com.quarobex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

/**
 * Transformers for the framework views whose texts come from layout attributes. Texts are read
 * through the wrapped resources, so string references in layouts get the localized text.
 */
public final class Transformers {
    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Transformers() {
    }

    /**
     * @return The localized text of a string-resource attribute, or null when the attribute is
     * absent or not a resource reference.
     */
    static CharSequence text(Context context, AttributeSet attrs, String attribute) {
        int id = attrs.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return id == 0 ? null : Quarobex.wrapResources(context.getResources()).getText(id);
    }

    public static final class TextViewTransformer implements QuarobexViewTransformer {

        @Override
        public boolean isSupportedType(View view) {
            return view instanceof TextView;
        }

        @Override
        public View transform(Context context, View view, AttributeSet attrs) {
            TextView textView = (TextView) view;
            CharSequence text = text(context, attrs, "text");
            if (text != null) {
                textView.setText(text);
            }
            CharSequence hint = text(context, attrs, "hint");
            if (hint != null) {
                textView.setHint(hint);
            }
            return view;
        }

        @Override
        public boolean shouldRegister() {
            return true;
        }
    }

    public static final class ToolbarTransformer implements QuarobexViewTransformer {

        @Override
        public boolean isSupportedType(View view) {
            return view instanceof Toolbar;
        }

        @Override
        public View transform(Context context, View view, AttributeSet attrs) {
            CharSequence title = text(context, attrs, "title");
            if (title != null) {
                ((Toolbar) view).setTitle(title);
            }
            return view;
        }

        @Override
        public boolean shouldRegister() {
            return true;
        }
    }
}
