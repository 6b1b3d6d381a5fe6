/*
 * Counts phrase hits and misses per phrase and language and remembers selected locales in memory.
 * A single daemon thread periodically appends these to three storage files ("locales", "found",
 * "missing"). On every sixth pass it bundles the files into one binary payload that is posted to
 * the stats endpoint or handed to the debug provider. pendingLocales is shared under lock,
 * counters live in concurrent maps, enabled stops the loop and running prevents a second thread.
 * setDataManager must come before any send because sendStats reads its intervals.
 */
package com.quarobex.android;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("Convert2Diamond")
public class StatsManager {

    /**
     * Guards pendingLocales between recordLocale callers and the stats thread.
     */
    public final Object lock = new Object();
    public ApiKey apiKey;
    public volatile boolean enabled;
    public Context context;
    public LLog log;
    public QuarobexStorage statsStorage;
    public Platform platform;
    public DataManager dataManager;
    /**
     * Counts loop passes so that only every sixth one sends.
     */
    public final AtomicInteger syncCounter = new AtomicInteger(0);
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Qualifier string of a first definition paired with its resolved id; duplicates are kept out.
     */
    public List<Pair<String, Short>> pendingLocales = new ArrayList<Pair<String, Short>>();
    // StatsKey, usage count
    public ConcurrentHashMap<StatsKey, AtomicInteger> foundPhrases;
    public ConcurrentHashMap<StatsKey, AtomicInteger> missingPhrases;

    public StatsManager(Context context, ApiKey apiKey, QuarobexStorage statsStorage, Platform platform, LLog log, boolean enabled) {
        this.foundPhrases = new ConcurrentHashMap<StatsKey, AtomicInteger>();
        this.missingPhrases = new ConcurrentHashMap<StatsKey, AtomicInteger>();
        this.context = context;
        this.log = log;
        this.statsStorage = statsStorage;
        this.platform = platform;
        this.apiKey = apiKey;
        this.enabled = enabled;
    }

    public void recordMissing(QuarobexId id) {
        this.countPhrase(this.missingPhrases, id);
    }

    /**
     * Starts the thread when enabled, so stats enabled in the constructor run only after this
     * call.
     */
    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
        if (this.enabled) {
            this.startStatsThread();
        }
    }

    /**
     * Only the first definition is recorded. Pair equality on both values keeps each (qualifier,
     * id) combination once until syncLocales flushes the list.
     */
    public void recordLocale(List<LocaleDefinition> definitions, short localeId) {
        if (this.enabled && definitions.size() > 0) {
            Pair<String, Short> def = new Pair<String, Short>(definitions.get(0).toQualifierString(), localeId);
            synchronized (lock) {
                if (!this.pendingLocales.contains(def)) {
                    this.pendingLocales.add(def);
                }
            }
        }
    }

    /**
     * Disabling only clears the flag; the thread notices it after its current sleep and exits.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            this.startStatsThread();
        }

    }

    public void recordFound(QuarobexId id) {
        this.countPhrase(this.foundPhrases, id);
    }

    private void startStatsThread() {
        this.log.info("Starting stats thread...");
        // getAndSet checks and claims the flag in one step, so concurrent calls start at most one
        // thread.
        if (this.running.getAndSet(true)) {
            this.log.info("Stats thread already running.");
        } else {
            Thread statsLoop = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (StatsManager.this.enabled) {
                        try {
                            // The default pause is 20 seconds; a debug provider can override it.
                            Thread.sleep(Quarobex.getDebugProvider() == null ?20000L: Quarobex.getDebugProvider().getStatsPauseInterval());
                            if (!StatsManager.this.enabled) {
                                break;
                            } else {
                                StatsManager.this.log.info("Syncing locales and phrases...");
                                StatsManager.this.syncLocales();
                                StatsManager.this.syncPhraseCounts();
                                // The counter starts at 0, so the first pass sends and then every
                                // sixth: passes 1, 7, 13 and so on, roughly every two minutes with
                                // the default pause.
                                if (StatsManager.this.syncCounter.getAndIncrement() % 6 == 0) {
                                    StatsManager.this.sendStats();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    StatsManager.this.running.set(false);
                    StatsManager.this.log.info("Stats thread finished.");
                    // Enabled again while this thread was ending: a start then saw it still running.
                    if (StatsManager.this.enabled) {
                        StatsManager.this.startStatsThread();
                    }
                }
            });
            try {
                statsLoop.setDaemon(true);
                statsLoop.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception ignored) {
            }
            statsLoop.start();
        }
    }

    /**
     * A new key starts at 1, and an existing count only rises while below 3, so each key reports
     * at most 3 between two syncs.
     */
    private void countPhrase(ConcurrentHashMap<StatsKey, AtomicInteger> phraseStats, QuarobexId id) {
        if (this.enabled) {
            StatsKey key = new StatsKey(id.getPhraseId(), id.getLangId());
            AtomicInteger count = phraseStats.get(key);
            if (count == null) {
                phraseStats.put(key, new AtomicInteger(1));
            } else {
                int val = count.get();
                if (val < 3) {
                    count.compareAndSet(val, val + 1);
                }
            }

        }
    }

    /**
     * Each pending locale is written as a short id followed by a modified-UTF-8 string. The list
     * is cleared only after a successful write, so after a failure the entries are retried on the
     * next pass.
     */
    private void syncLocales() {
        synchronized (this.lock) {
            if (!this.pendingLocales.isEmpty()) {
                try {
                    DataOutputStream stream = this.statsStorage.openStatsForAppend(this.platform, "locales");

                    for (Pair<String, Short> def : this.pendingLocales) {
                        stream.writeShort(def.second);
                        stream.writeUTF(def.first);
                    }

                    stream.flush();
                    stream.close();
                    this.pendingLocales.clear();
                } catch (Exception syncError) {
                    this.log.warn("Cannot sync locales.", syncError);
                }
            }

        }
    }

    private void syncPhraseCounts() {
        this.writeStats("found", this.foundPhrases);
        this.writeStats("missing", this.missingPhrases);
    }

    /**
     * Each nonzero counter is drained with getAndSet(0) and written as a short language, a long
     * phrase id and an int count, 14 bytes per record. Keys stay in the map at 0 and are skipped
     * until counted again.
     */
    private void writeStats(String name, ConcurrentHashMap<StatsKey, AtomicInteger> phrases) {
        try {
            DataOutputStream stream = this.statsStorage.openStatsForAppend(this.platform, name);

            for (Map.Entry<StatsKey, AtomicInteger> entry : phrases.entrySet()) {
                int count = entry.getValue().getAndSet(0);
                if (count > 0) {
                    StatsKey key = entry.getKey();
                    stream.writeShort(key.getLangId());
                    stream.writeLong(key.getPhraseId());
                    stream.writeInt(count);
                }
            }

            stream.flush();
            stream.close();
        } catch (Exception syncError) {
            this.log.warn("Cannot sync phrases.", syncError);
        }

    }

    /**
     * Decides whether sending is due, builds the payload from the stored files and uploads it,
     * then records the next allowed time through setLastStatsTime.
     */
    private void sendStats() {
        // With periodic stats, storage decides the timing. Otherwise a performed update is
        // required, and the flag is cleared before any data is checked, so it stays cleared even
        // if the send then fails.
        if (Quarobex.periodicStats) {
            if (!this.statsStorage.shouldSendStats()) {
                this.log.info("Skipping stats sending as it's too early from previous sending.");
                return;
            }
        } else {
            if (!Quarobex.updatePerformed) {
                this.log.info("Skipping stats sending as it's bound to update and no update performed.");
                return;
            }

            Quarobex.updatePerformed = false;
        }

        HttpURLConnection http = null;

        try {
            if (this.statsStorage.statsExists(this.platform, "locales") || this.statsStorage.statsExists(this.platform, "missing") || this.statsStorage.statsExists(this.platform, "found")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Payload layout: SDK level int, fixed int, locale records, short -1, found
                // records, short -1, missing records.
                DataOutputStream outStream = new DataOutputStream(buffer);
                outStream.writeInt(Build.VERSION.SDK_INT);
                outStream.writeInt(101000);
                if (this.statsStorage.statsExists(this.platform, "locales")) {
                    StreamUtils.copyStats(this.statsStorage.openStats(this.platform, "locales"), outStream, true, false);
                }
                outStream.writeShort(-1);
                if (this.statsStorage.statsExists(this.platform, "found")) {
                    StreamUtils.copyStats(this.statsStorage.openStats(this.platform, "found"), outStream, true, false);
                }
                outStream.writeShort(-1);
                if (this.statsStorage.statsExists(this.platform, "missing")) {
                    StreamUtils.copyStats(this.statsStorage.openStats(this.platform, "missing"), outStream, true, true);
                }

                outStream.close();
                // only the header: two ints and two separators
                if (buffer.size() == 12) {
                    this.log.info("Skipping update, no real data to be sent.");
                    return;
                }

                // A minStatsSize of -1 turns off the size check.
                if (Quarobex.minStatsSize != -1 && buffer.size() < Quarobex.minStatsSize) {
                    this.log.info("Skipping update, collected data are smaller than minimal size (" + buffer.size() + " / " + Quarobex.minStatsSize + ").");
                    return;
                }

                // With a debug provider, the files are deleted before the bytes are handed over.
                if(Quarobex.getDebugProvider() != null) {
                    this.statsStorage.deleteStats(this.platform, "locales");
                    this.statsStorage.deleteStats(this.platform, "found");
                    this.statsStorage.deleteStats(this.platform, "missing");
                    Quarobex.getDebugProvider().statsUpload(buffer.toByteArray());
                } else {
                    URL url = new URL(Constants.apiUrl + Constants.STATS_PATH);
                    http = (HttpURLConnection) url.openConnection();
                    http.setRequestMethod("POST");
                    http.setConnectTimeout(30000);
                    http.setReadTimeout(30000);
                    http.setDoInput(true);
                    http.setDoOutput(true);
                    http.addRequestProperty("Authorization", "bearer " + this.apiKey.getKey());
                    http.addRequestProperty("X-Quarobex-Package", this.platform.getPackageName());
                    http.addRequestProperty("X-Quarobex-Certificate", this.platform.getSignatureHash());
                    http.addRequestProperty("X-Quarobex-User", this.platform.getUserId());
                    byte[] payload = buffer.toByteArray();
                    http.getOutputStream().write(payload);
                    int responseCode = http.getResponseCode();
                    // Files are removed only on HTTP 200; other non-error codes keep them for the
                    // next send.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        this.statsStorage.deleteStats(this.platform, "locales");
                        this.statsStorage.deleteStats(this.platform, "found");
                        this.statsStorage.deleteStats(this.platform, "missing");
                    }

                    // For error status codes getInputStream throws, so such responses reach the
                    // catch below and use the short interval.
                    InputStream responseStream = http.getInputStream();

                    try {
                        responseStream.read();
                    } catch (Exception ignored) {
                    } finally {
                        if (responseStream != null) {
                            try {
                                responseStream.close();
                            } catch (Exception ignored) {
                            }
                        }

                    }
                }

                // Reached after a debug upload or a non-error response. The early returns for
                // small payloads skip it and leave the previous time in place.
                this.statsStorage.setLastStatsTime(this.dataManager.getStringsIntervalLong());
            } else {
                this.log.info("Skipping stats sending as there are no stats.");
            }
        } catch (Exception sendError) {
            // Any failure, including an unreachable endpoint, schedules the next attempt with the
            // short interval.
            this.statsStorage.setLastStatsTime(this.dataManager.getStringsIntervalShort());
            this.log.warn("Cannot send stats.", sendError);
        } finally {
            if (http != null) {
                try {
                    http.disconnect();
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * Map key for the phrase counters; equality and hash both use the phrase id and the language
     * id.
     */
    public static class StatsKey {
        public long phraseId;
        public short langId;

        public StatsKey(long phraseId, short langId) {
            this.phraseId = phraseId;
            this.langId = langId;
        }

        public short getLangId() {
            return this.langId;
        }

        public long getPhraseId() {
            return this.phraseId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && StatsKey.class == o.getClass()) {
                StatsManager.StatsKey statsKey = (StatsManager.StatsKey) o;
                return this.phraseId == statsKey.phraseId && this.langId == statsKey.langId;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // For example, phrase 5 in language 2 hashes to 7; equal keys always hash equal
            // because both fields feed the value.
            return (int) (this.phraseId % Integer.MAX_VALUE) + this.langId;
        }
    }
}
