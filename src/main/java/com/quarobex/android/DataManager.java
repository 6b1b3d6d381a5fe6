package com.quarobex.android;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class wraps all available Quarobex data and provide their loading/initialization.
 */
@SuppressWarnings("WeakerAccess")
public final class DataManager {

    public Context context;
    public ApiKey apiKey;
    public QuarobexStorage storage;
    public QuarobexResources dataSet;
    public Platform platform;
    public LLog log;
    public ForwardingListener listener;
    /**
     * Guards replacement of dataSet, so readers see either the old set or the new fully applied
     * one.
     */
    public final Object lock = new Object();
    public StatsManager stats;
    public AbstractQuarobexImpl quarobex;

    /**
     * Constructor.
     *
     * @param context  Context.
     * @param apiKey   App key.
     * @param storage  Local storage access.
     * @param log     Log provider.
     */
    public DataManager(Context context, ApiKey apiKey, ForwardingListener listener, AbstractQuarobexImpl quarobex, Platform platform, QuarobexStorage storage,
                StatsManager stats, LLog log) {

        this.context = context;
        this.apiKey = apiKey;
        this.platform = platform;

        this.storage = storage;
        this.log = log;
        this.listener = listener;
        this.stats = stats;
        this.quarobex = quarobex;

        this.dataSet = new QuarobexResources(platform, listener, stats, log);
    }

    /**
     * Reads the stored zip once and picks entries by name. "lm", "pd" and "ai" are read when
     * loadCore is set, "pfk" when loadKeys is set, plus the entries named by baseLocaleFile and
     * localeFile. The locale file is skipped when it equals the base file, so the same strings are
     * not applied twice. A missing entry leaves its bundle field null.
     */
    private DataBundle loadZipEntries(final boolean loadCore, final boolean loadKeys, final String baseLocaleFile, final String localeFile) throws IOException {
        final DataBundle bundle = new DataBundle();
        storage.readData(new QuarobexStorage.DataReader() {
            @Override
            public void read(InputStream stream) throws IOException {
                // Closed on every path, an error too, which also ends its inflater.
                try (ZipInputStream zip = new ZipInputStream(stream)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        if (loadCore) {
                            if (entry.getName().equals("lm")) {
                                bundle.setLocaleTable(StreamUtils.parse(zip, false));
                            }

                            if (entry.getName().equals("pd")) {
                                bundle.setPluralData(StreamUtils.parse(zip, false));
                            }

                            if (entry.getName().equals("ai")) {
                                bundle.setAppInfo(StreamUtils.parse(zip, false));
                            }
                        }
                        if (loadKeys) {
                            if (entry.getName().equals("pfk")) {
                                bundle.setPhraseKeys(StreamUtils.parse(zip, false));
                            }
                        }

                        if (baseLocaleFile != null) {
                            if (entry.getName().equals(baseLocaleFile)) {
                                bundle.setBaseStrings(StreamUtils.parse(zip, false));
                            }
                        }

                        if (localeFile != null) {
                            if (entry.getName().equals(localeFile) && !localeFile.equals(baseLocaleFile)) {
                                bundle.setLocaleStrings(StreamUtils.parse(zip, false));
                            }
                        }

                        zip.closeEntry();
                    }
                }
            }
        });

        return bundle;
    }

    /**
     * Finalize the localized strings to be used throughout the application.
     *
     * @return Localized strings container.
     */
    public final QuarobexResources getDataSet() {
        synchronized (lock) {
            return dataSet;
        }
    }

    /**
     * With reload, a fresh set is built aside and published under the lock only after everything
     * is applied. Otherwise the current set is filled in place. The listener hears success, or
     * failure on IOException; other exceptions propagate to the caller.
     */
    public final void loadData(boolean reload) {
        try {
            long timeFrom = System.currentTimeMillis();

            QuarobexResources targetSet;

            if (reload) {
                targetSet = new QuarobexResources(platform, listener, stats, log);
            } else {
                if (dataSet == null) {
                    dataSet = new QuarobexResources(platform, listener, stats, log);
                }
                targetSet = dataSet;
            }

            DataApplier applier = new DataApplier(targetSet, apiKey, stats, listener, platform, log);

            // Core tables are read only on reload or on first use. Later calls reuse them and only
            // reselect the locale and strings.
            if (reload || !targetSet.isInitialized()) {
                DataBundle bundle = loadZipEntries(true, false, null, null);

                if (bundle.getAppInfo() != null) {
                    targetSet.getAppInfo().load(bundle.getAppInfo());
                    // Each field is cleared once loaded, so the bundle no longer references that
                    // parsed data.
                    bundle.setAppInfo(null);
                }

                if (bundle.getLocaleTable() != null) {
                    targetSet.getLocaleTable().load(bundle.getLocaleTable());
                    bundle.setLocaleTable(null);
                }

                if (bundle.getPluralData() != null) {
                    targetSet.getPluralFormatter().load(bundle.getPluralData());
                    bundle.setPluralData(null);
                }
            }

            // Selection depends on the locale table loaded above. Its result names the per-locale
            // entries read next: base id 1 and locale id 5 read entries "1" and "5".
            targetSet.selectLocale(platform.getLocales());

            DataBundle bundle = loadZipEntries(false, true, String.valueOf(targetSet.getBaseLocaleId()), String.valueOf(targetSet.getLocaleId()));

            // Strings are applied only when phrase keys were found. Base strings go first, then
            // locale strings with the flag set to true.
            if(bundle.getPhraseKeys() != null) {
                applier.applyPhraseKeys(bundle.getPhraseKeys());
                bundle.setPhraseKeys(null);

                if(bundle.getBaseStrings() != null) {
                    applier.applyStrings(bundle.getBaseStrings(), false);
                    bundle.setBaseStrings(null);
                }

                if(bundle.getLocaleStrings() != null) {
                    applier.applyStrings(bundle.getLocaleStrings(), true);
                    bundle.setLocaleStrings(null);
                }
            }

            synchronized (lock) {
                targetSet.setPhraseStore(applier);
                dataSet = targetSet;
            }

            log.info("Data fully loaded and applied in " + (System.currentTimeMillis() - timeFrom) + " ms");

            listener.stringsLoaded(reload, true);

        } catch (IOException e) {
            log.warn("Cannot load data.", e);
            listener.stringsLoaded(reload, false);
        }
    }

    /**
     * Start data update in the separate thread.
     */
    public final void startUpdate() {
        // updateStarted is set only when storage reports that an update is due, so a skipped check
        // leaves later callers free to try again.
        if (storage.shouldUpdate()) {
            Quarobex.updateStarted = true;
            log.info("Starting update task...");
            UpdateTask updateTask = new UpdateTask();
            updateTask.execute(new UpdateTask.UpdateParams(context, apiKey, listener, quarobex, platform, storage, this, log));
        }
    }

    /**
     * Called once an update is stored: stats bound to updates may go out, and the new data is
     * loaded.
     */
    public void setUpdated(boolean updated) {
        Quarobex.updatePerformed = updated;
        if (updated) {
            loadData(true);
        }
    }

    /**
     * @return Interval between the strings updates in milliseconds, one day unless configured.
     */
    public long getStringsIntervalLong() {
        // A value of -1 in the Quarobex settings means not configured. The same rule applies to
        // the other three intervals.
        if (Quarobex.stringsIntervalLong != -1) {
            return Quarobex.stringsIntervalLong;
        }

        // The short intervals below are 14,400,000 ms, four hours.
        return DateUtils.DAY_IN_MILLIS;
    }

    /**
     * @return Interval between the failed strings updates in milliseconds, four hours unless configured.
     */
    public long getStringsIntervalShort() {
        if (Quarobex.stringsIntervalShort != -1) {
            return Quarobex.stringsIntervalShort;
        }

        return 14400000L;
    }

    /**
     * @return Interval between the meta data updates in milliseconds, one day unless configured.
     */
    public long getLocalesIntervalLong() {
        if (Quarobex.localesIntervalLong != -1) {
            return Quarobex.localesIntervalLong;
        }

        return DateUtils.DAY_IN_MILLIS;
    }

    /**
     * @return Interval between the failed meta data updates in milliseconds, four hours unless configured.
     */
    public long getLocalesIntervalShort() {
        if (Quarobex.localesIntervalShort != -1) {
            return Quarobex.localesIntervalShort;
        }

        return 14400000L;
    }

}
