package com.quarobex.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * This app's SDK implementation. Preferences come from the preference library, which the SDK
 * doesn't link against, so they are reached by name.
 */
public final class QuarobexImpl extends AbstractQuarobexImpl {
    private static QuarobexImpl instance;

    public static synchronized QuarobexImpl getInstance() {
        if (instance == null) {
            instance = new QuarobexImpl();
        }
        return instance;
    }

    /**
     * The app's layouts use framework text views only, which the common transformers cover.
     */
    @Override
    public void initializeSpecificTransformers(Platform platform, LLog log) {
    }

    /**
     * Sets the title and summary of each preference in the screen from the wrapped resources,
     * taking the string references from the preference XML resId. Preferences outside the screen,
     * as when it is rooted at a key, are skipped.
     *
     * @return False when the screen could not be translated.
     */
    @Override
    public boolean translateSpecificPreferences(Context context, Object preferenceScreen, int resId, String key) {
        Resources resources = Quarobex.wrapResources(context.getResources());
        try (XmlResourceParser parser = resources.getXml(resId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String preferenceKey = event == XmlPullParser.START_TAG ? parser.getAttributeValue(Transformers.ANDROID_NS, "key") : null;
                Object preference = preferenceKey == null ? null : preferenceScreen.getClass()
                        .getMethod("findPreference", CharSequence.class).invoke(preferenceScreen, preferenceKey);
                if (preference != null) {
                    for (String attribute : new String[]{"title", "summary"}) {
                        int id = parser.getAttributeResourceValue(Transformers.ANDROID_NS, attribute, 0);
                        if (id != 0) {
                            preference.getClass().getMethod(attribute.equals("title") ? "setTitle" : "setSummary", CharSequence.class)
                                    .invoke(preference, resources.getText(id));
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            log.warn("Cannot translate preferences.", e);
            return false;
        }
    }
}
