package com.quarobex.android;

import java.util.Locale;

/**
 * Hands each event on to the listener set with {@link Quarobex#setListener}. The listener is
 * looked up at call time, since this object exists before the app sets one; with none set the
 * event is dropped.
 */
public final class ForwardingListener implements QuarobexListener {

    @Override
    public void stringsUpdateStarted() {
        if (Quarobex.listener != null) {
            Quarobex.listener.stringsUpdateStarted();
        }
    }

    @Override
    public void stringsUpdateNotNecessary() {
        if (Quarobex.listener != null) {
            Quarobex.listener.stringsUpdateNotNecessary();
        }
    }

    @Override
    public void stringsLoaded(boolean fromUpdate, boolean success) {
        if (Quarobex.listener != null) {
            Quarobex.listener.stringsLoaded(fromUpdate, success);
        }
    }

    @Override
    public void stringsUpdateFailed(int errorCode) {
        if (Quarobex.listener != null) {
            Quarobex.listener.stringsUpdateFailed(errorCode);
        }
    }

    @Override
    public void stringsUpdateFinished() {
        if (Quarobex.listener != null) {
            Quarobex.listener.stringsUpdateFinished();
        }
    }

    @Override
    public void missingKeyFound(Locale locale, String key) {
        if (Quarobex.listener != null) {
            Quarobex.listener.missingKeyFound(locale, key);
        }
    }

    @Override
    public void missingTextFound(QuarobexId id, Locale locale, String key) {
        if (Quarobex.listener != null) {
            Quarobex.listener.missingTextFound(id, locale, key);
        }
    }
}
