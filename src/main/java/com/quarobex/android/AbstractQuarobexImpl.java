/*
 * Holds the SDK's shared components: storage, platform, stats manager, data manager and locale
 * receiver. wrapContext builds any that are missing through initialize, then wraps a context with
 * them. setContext must come first, because initialize hands the context to each constructor and
 * registers the locale receiver on it. The forced locale lives in memory and, when persistent, in
 * storage under "forcedLocale"; it is read back lazily once. Subclasses add their own view
 * transformers during the first initialization.
 */
package com.quarobex.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.Locale;

public abstract class AbstractQuarobexImpl {

    /**
     * Set only by setContext; initialize, sendUpdateStatus and every component built here depend
     * on it.
     */
    public Context context;
    public QuarobexStorage storage;
    public ApiKey apiKey;
    public DataManager dataManager;
    public LLog log;
    public Platform platform;
    public ForwardingListener listener;
    public LocaleChangeReceiver localeReceiver;
    public StatsManager statsManager;
    /**
     * An in-memory override of the device locale; null means the system locales are used.
     */
    public Locale forcedLocale;
    /**
     * Set before the stored value is read, so a failed read is not retried until
     * resetForcedLocaleLoaded clears it.
     */
    public boolean forcedLocaleLoaded;
    /**
     * When null, update status reports are skipped.
     */
    public Messenger messenger;

    public AbstractQuarobexImpl() {
        storage = null;
        apiKey = null;
        dataManager = null;
        log = new LLog();
        platform = null;
        listener = new ForwardingListener();
        localeReceiver = null;
        statsManager = null;
        forcedLocale = null;
        forcedLocaleLoaded = false;
        messenger = null;
    }

    /**
     * Called once per instance, when initialize first creates the platform. It runs after the two
     * built-in transformers and before the custom ones, so its transformers come second in the
     * order they are applied.
     */
    public abstract void initializeSpecificTransformers(Platform platform, LLog log);

    public abstract boolean translateSpecificPreferences(Context context, Object preferenceScreen, int resId, String key);

    public Context getContext() {
        return context;
    }

    /**
     * initialize runs first, so the data manager and platform passed to the wrapper are never
     * null.
     */
    public final Context wrapContext(Context baseContext, Context originalContext, boolean isActivity) {
        initialize(isActivity);
        return new QuarobexContextWrapper(baseContext, originalContext, this, dataManager, platform, log);
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    public final void setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Sends a message with what code 775 and arg1 and arg2 zero, with the package name and status
     * in its bundle. A null status fails when putBoolean unboxes it; that, like a failed send, is
     * caught and only logged.
     */
    public void sendUpdateStatus(Boolean status) {
        try {
            if (messenger != null) {
                Message message = Message.obtain(null, 775, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putString("PACKAGE", getContext().getPackageName());
                bundle.putBoolean("UPDATED", status);

                message.setData(bundle);
                messenger.send(message);
            }
        } catch (Exception e) {
            log.warn("Cannot send message to developer.");
        }
    }

    /**
     * Tells the developer messenger whether an update check downloaded new data.
     */
    public void setUpdateDownloaded(boolean downloaded) {
        sendUpdateStatus(downloaded);
    }

    /**
     * With persistent false, storage is left alone and only the in-memory value changes. When
     * notify is true, loadData(false) reselects the locale on the existing data set.
     */
    public void setLocale(Locale locale, boolean persistent, boolean notify) {
        if (persistent) {
            if (locale == null) {
                storage.removeProperty("forcedLocale");
            } else {
                String localeString;
                // From Lollipop on, the stored value is a language tag such as "en-US".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    localeString = locale.toLanguageTag();
                } else {
                    // Locale("en", "US") is stored as "en~US"; a locale with no country is stored
                    // as just "en".
                    localeString = locale.getLanguage();
                    // Older platforms store "language~country"
                    if (locale.getCountry() != null && locale.getCountry().length() > 0) {
                        localeString = localeString + "~" + locale.getCountry();
                    }
                }

                storage.setProperty("forcedLocale", localeString);
            }
        }
        forcedLocale = locale;

        if (notify) {
            dataManager.loadData(false);
        }
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * If nothing is stored, forcedLocale keeps whatever setLocale last put in memory.
     */
    public Locale getForcedLocale() {
        if (!forcedLocaleLoaded) {
            forcedLocaleLoaded = true;
            try {
                String forcedLocaleString = storage.getProperty("forcedLocale");
                log.info("Loaded forced locale: " + forcedLocaleString);
                if (forcedLocaleString != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        forcedLocale = Locale.forLanguageTag(forcedLocaleString);
                    } else {
                        if (forcedLocaleString.contains("~")) {
                            // split takes a regular expression, so the tilde is escaped. "en~US"
                            // gives Locale("en", "US"); any parts after the second are ignored.
                            String[] split = forcedLocaleString.split("\\~");
                            forcedLocale = new Locale(split[0], split[1]);
                        } else {
                            forcedLocale = new Locale(forcedLocaleString);
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Cannot load stored forced locale.", e);
                forcedLocale = null;
            }
        }

        return forcedLocale;
    }

    public Platform getPlatform() {
        return platform;
    }

    public LocaleChangeReceiver getLocaleReceiver() {
        return localeReceiver;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public QuarobexStorage getStorage() {
        return storage;
    }

    public LLog getLog() {
        return log;
    }

    /**
     * The next getForcedLocale call reads storage again.
     */
    public void resetForcedLocaleLoaded() {
        forcedLocaleLoaded = false;
    }

    /**
     * Order matters. Storage comes first because setLocale and Platform use it. Platform must
     * exist before StatsManager and DataManager. Data is loaded before an update may start. Each
     * component is built once, so later calls only re-apply the preset locale, retry the update
     * and hand the stats manager the data manager again.
     */
    private void initialize(boolean isActivity) {
        if (storage == null) {
            storage = new QuarobexStorage(context, log);
        }
        // Runs on every call, not just the first. No reload is requested here because loadData
        // runs further down.
        if (Quarobex.presetLocale != null) {
            setLocale(Quarobex.presetLocale, Quarobex.presetLocalePersistent, false);
        }

        if (platform == null) {
            platform = new Platform(context, this, storage, log);

            log.info("Registering transformers...");
            // Each registration has its own try, so one failing transformer does not stop the
            // rest.
            try {
                platform.registerTransformer(new Transformers.TextViewTransformer());
            } catch (Exception e) {
                log.warn("Cannot register TextViewTransformer.");
            }
            try {
                platform.registerTransformer(new Transformers.ToolbarTransformer());
            } catch (Exception e) {
                log.warn("Cannot register ToolbarTransformer.");
            }
            initializeSpecificTransformers(platform, log);
            // This block runs only while platform is null. Custom transformers added after the
            // list is cleared are never registered by this instance.
            for (QuarobexViewTransformer transformer : Quarobex.customTransformers) {
                try {
                    platform.registerTransformer(transformer);
                } catch (Exception ignore) {
                    log.warn("Cannot register custom transformer.");
                }
            }
            Quarobex.customTransformers.clear();
        }

        if (statsManager == null) {
            statsManager = new StatsManager(context, apiKey, storage, platform, log, Quarobex.statsSetting);
        }

        if (dataManager == null) {
            dataManager = new DataManager(context, apiKey, listener, this, platform, storage, statsManager, log);

            // A synchronous load from storage. It fills the existing data set before any update
            // task starts.
            dataManager.loadData(false);

            log.info("Preconfiguration is "
                    + Quarobex.localesIntervalLong + ", " + Quarobex.localesIntervalShort + ", "
                    + Quarobex.stringsIntervalLong + ", " + Quarobex.stringsIntervalShort + ", "
                    + Quarobex.fifthPreconfigValue + ", " + Quarobex.sixthPreconfigValue + ", "
                    + Quarobex.seventhPreconfigValue + ", " + Quarobex.eighthPreconfigValue + ", "
                    + Quarobex.updateOnlyFromActivity + ", " + Quarobex.tenthPreconfigValue + ", "
                    + Quarobex.statsSetting);
        }

        // Quarobex.updateStarted is set by startUpdate only when storage reports that an update is
        // due.
        if (!Quarobex.updateStarted) {
            // Skipping leaves updateStarted false, so a later call from an activity can still
            // start the update.
            if (Quarobex.updateOnlyFromActivity && !isActivity) {
                log.info("Don't run data update as not called from activity.");
            } else {
                log.info("Trying to update data...");
                dataManager.startUpdate();
            }
        }

        // Repeated on every call, so the stats manager always holds the current data manager.
        statsManager.setDataManager(dataManager);

        // Registered once per instance on the context from setContext, for ACTION_LOCALE_CHANGED
        // broadcasts only.
        if (localeReceiver == null) {
            localeReceiver = new LocaleChangeReceiver(dataManager, log);
            IntentFilter localeFilter = new IntentFilter();
            localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.registerReceiver(localeReceiver, localeFilter);
        }
    }
}
