package com.quarobex.android;

import java.util.Locale;

/**
 * Callbacks an app sets with {@link Quarobex#setListener}. Update callbacks arrive on the update
 * thread.
 */
public interface QuarobexListener {

    void stringsUpdateStarted();

    void stringsUpdateNotNecessary();

    /**
     * @param fromUpdate True when the data was reloaded, as after a downloaded update.
     * @param success    False when the stored data could not be read.
     */
    void stringsLoaded(boolean fromUpdate, boolean success);

    /**
     * @param errorCode HTTP status of the refused request, or 900 or 903 for local failures.
     */
    void stringsUpdateFailed(int errorCode);

    void stringsUpdateFinished();

    /**
     * A resource key the data has no phrase for. Arrays and plurals carry an "a:" or "p:" prefix.
     */
    void missingKeyFound(Locale locale, String key);

    /**
     * A phrase with no text in the selected locale, so the base text is used.
     */
    void missingTextFound(QuarobexId id, Locale locale, String key);
}
