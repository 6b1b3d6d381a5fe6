package com.quarobex.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Developer hook set in {@link Quarobex#debugProvider}: it replaces the stored properties, the
 * data source, the update download and the stats upload. Null in production.
 */
public interface DebugProvider {

    HashMap<String, String> getProperties();

    void setProperty(String name, String value);

    void removeProperty(String name);

    /**
     * @return True to read the data from {@link #getData} instead of the bundled asset.
     */
    boolean getDataFromAssets();

    /**
     * @param initial True for the data read before any update, false for an update's data.
     */
    InputStream getData(Context context, boolean initial) throws IOException;

    /**
     * @return True when an update should store {@link #getData}.
     */
    boolean getDataFromUpdate();

    String getDataEtag();

    long getPreUpdateInterval();

    long getStatsPauseInterval();

    void statsUpload(byte[] stats);
}
