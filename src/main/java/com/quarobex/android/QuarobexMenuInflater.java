/*
 * inflate lets the wrapped inflater build the menu first, then reads the same menu XML through the
 * wrapped resources. Each item tag is matched to a built item by its android:id, and the item's
 * title is replaced with the text the wrapped resources return for its title reference.
 */
package com.quarobex.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Inflates with the wrapped inflater, then sets each item's title from the wrapped resources, as
 * MenuInflater reads titles past Resources.getText.
 */
public final class QuarobexMenuInflater extends MenuInflater {
    public MenuInflater inflater;
    public Resources resources;

    public QuarobexMenuInflater(Context context, MenuInflater inflater) {
        super(context);
        this.inflater = inflater;
        this.resources = Quarobex.wrapResources(context.getResources());
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        // This must run first, because titles can only be set on items that already exist in the
        // menu.
        inflater.inflate(menuRes, menu);
        try (XmlResourceParser parser = resources.getXml(menuRes)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    MenuItem item = menu.findItem(parser.getAttributeResourceValue(Transformers.ANDROID_NS, "id", 0));
                    int title = parser.getAttributeResourceValue(Transformers.ANDROID_NS, "title", 0);
                    // A title given as literal text, not as a string reference, reads as 0, so the
                    // inflated title stays.
                    if (item != null && title != 0) {
                        item.setTitle(resources.getText(title));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves the menu as the wrapped inflater built it, with the titles it
            // set.
            new LLog().warn("Cannot translate menu.", e);
        }
    }
}
