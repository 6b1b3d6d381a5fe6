/*
 * Persists the library's state in app-private storage: a string property map backed by
 * SharedPreferences (or by the debug provider when one is set), the downloaded data file, and
 * per-process stats files, all under a "quarobex" folder in the files dir. Properties are loaded
 * lazily into an in-memory HashMap under propsLock, and every set or remove updates that map and
 * writes through to the backing store. The "dataSuffix" property names the current data file.
 * writeData writes a new timestamp-suffixed file, records its suffix and deletes the old file,
 * while readData uses the bundled asset until such a file exists. shouldUpdate and shouldSendStats
 * compare the clock against deadlines stored as "lastUpdate" and "lastStats".
 */
package com.quarobex.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class QuarobexStorage {

    /**
     * Guards the lazy loading and every read or change of properties; taken by getProperty,
     * setProperty, removeProperty and reload.
     */
    public final Object propsLock = new Object();
    /**
     * Held by writeData, hasData, openDataOutput and readData's downloaded-file branch, so a read
     * and a rewrite of the data file never interleave; code under it may then take propsLock
     * through getProperty, never the reverse.
     */
    public final Object fileLock = new Object();
    public Context context;
    public LLog log;
    /**
     * Null means not yet loaded; loadProperties fills it on first use and reload sets it back to
     * null to force a fresh load.
     */
    public HashMap<String, String> properties = null;

    public QuarobexStorage(Context context, LLog log) {
        this.context = context;
        this.log = log;
    }

    private void deleteDataFile(String suffix) {
        // Same "quarobex/quarobex_<suffix>.data" pattern as openDataOutput, hasData and readData;
        // all four must change together or files will be orphaned or not found.
        final String name = "quarobex/quarobex_{{suffix}}.data".replace("{{suffix}}", suffix);
        final File dat = new File(context.getFilesDir(), name);
        // The boolean result is ignored, so a file that is already gone is not treated as an
        // error.
        dat.delete();
    }

    private OutputStream openDataOutput(String suffix) throws FileNotFoundException {
        synchronized (fileLock) {
            // FileOutputStream throws FileNotFoundException when the parent folder is missing, so
            // the folder is created first.
            ensureDataDir();

            final String name = "quarobex/quarobex_{{suffix}}.data".replace("{{suffix}}", suffix);
            final File dat = new File(context.getFilesDir(), name);
            return new BufferedOutputStream(new FileOutputStream(dat));
        }
    }

    private File statsFile(Platform p, String suffix) {
        // Stats files are keyed by process name as well as suffix, so each process appends to its
        // own file; suffix "s" in a process named "p" gives "quarobex/stats_s_p.data".
        final String name = "quarobex/stats_{{suffix}}_{{process}}.data".replace("{{suffix}}", suffix).replace("{{process}}", p.getProcessName());
        return  new File(context.getFilesDir(), name);
    }

    private void ensureDataDir() {
        final File dir = new File(context.getFilesDir(), "quarobex");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * True only when a "dataSuffix" is recorded and the file it names exists; a recorded suffix
     * whose file was removed counts as no data, so readData falls back to the bundled asset.
     */
    private boolean hasData() {
        synchronized (fileLock) {
            final String suffix = getProperty("dataSuffix");
            if (suffix == null) {
                return false;
            }
            final File dat = new File(context.getFilesDir(), "quarobex/quarobex_{{suffix}}.data".replace("{{suffix}}", suffix));
            return dat.exists();
        }
    }

    /**
     * Callers must hold propsLock. A debug provider's map replaces the fresh map entirely;
     * otherwise every stored preference value is converted with toString, so non-string
     * preferences become strings in the cache.
     */
    private void loadProperties() {
        if (properties != null) {
            return;
        }

        properties = new HashMap<String, String>();
        if (Quarobex.getDebugProvider() != null) {
            properties = Quarobex.getDebugProvider().getProperties();
        } else {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "quarobex_properties",
                    Context.MODE_MULTI_PROCESS
            );
            final Map<String, ?> map = prefs.getAll();

            for (Map.Entry<String, ?> entry : map.entrySet()) {
                properties.put(entry.getKey(), entry.getValue().toString());
            }
        }
    }

    public final String getProperty(String name) {
        synchronized (propsLock) {
            loadProperties();
            return properties.get(name);
        }
    }

    public void clearAll() {
        // Removes the data file and every stats file along with the folder, then clears all stored
        // preferences synchronously via commit.
        deleteRecursively(new File(context.getFilesDir(), "quarobex"));

        SharedPreferences preferences = context.getSharedPreferences(
                "quarobex_properties",
                Context.MODE_PRIVATE
        );
        preferences.edit().clear().commit();
    }

    public final void deleteStats(Platform p, String suffix) {
        final File f = statsFile(p, suffix);
        f.delete();
    }

    /**
     * With no downloaded file, reads the bundled quarobex.data asset or the debug data. Non-IO
     * failures are wrapped in IOException, and close errors are ignored.
     */
    public final void readData(DataReader reader) throws IOException {
        // Both branches wrap non-IO exceptions the same way; the return inside try skips the
        // downloaded-file branch after the finally block closes the stream.
        if (!hasData()) {
            // No downloaded data yet, use the bundled (or debug) data.
            InputStream data = null;

            try {
                if (Quarobex.getDebugProvider() != null && Quarobex.getDebugProvider().getDataFromAssets()) {
                    data = Quarobex.getDebugProvider().getData(context, true);
                } else {
                    data = new BufferedInputStream(context.getAssets().open("quarobex.data"));
                }
                reader.read(data);
                return;
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException("Error occurred while processing data.", e);
                }
            } finally {
                if (data != null) {
                    try {
                        data.close();
                    } catch (Exception e) {}
                }
            }
        }

        // The reader consumes the stream while fileLock is held, so a concurrent writeData waits
        // until reading finishes.
        synchronized (fileLock) {
            final String suffix = getProperty("dataSuffix");
            InputStream data = null;
            try {
                final String name = "quarobex/quarobex_{{suffix}}.data".replace("{{suffix}}", suffix);
                data = new BufferedInputStream(new FileInputStream(new File(context.getFilesDir(), name)));
                reader.read(data);
            } catch (Exception e) {
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException("Error occurred while processing data.", e);
                }
            } finally {
                if (data != null) {
                    try {
                        data.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void deleteRecursively(File directory) {
        // Children are removed depth-first because File.delete only removes empty directories; if
        // listFiles returns null the final delete is still attempted.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        directory.delete();
    }

    public final void writeData(InputStream data) throws IOException {
        synchronized (fileLock) {
            final String oldSuffix = getProperty("dataSuffix");
            // Each write targets a new file named after the current millisecond time, for example
            // suffix "12345" gives "quarobex/quarobex_12345.data", so the file being read is never
            // overwritten in place.
            final String suffix = String.valueOf(System.currentTimeMillis());
            final OutputStream out = new BufferedOutputStream(openDataOutput(suffix));
            StreamUtils.copy(data, out, true, true);
            // The suffix switches only after the copy returns, and the old file is deleted last;
            // if the copy throws, "dataSuffix" still names the previous file.
            setProperty("dataSuffix", suffix);
            if (oldSuffix != null) {
                deleteDataFile(oldSuffix);
            }
            data.close();
        }
    }

    /**
     * Stores a deadline, not the time of the last send: with timeout 60000 at current time 1000
     * the property becomes "61000".
     */
    public final void setLastStatsTime(Long timeout) {
        final long current = System.currentTimeMillis();
        setProperty("lastStats", String.valueOf(timeout + current));
    }

    public final void setProperty(String name, String value) {
        synchronized (propsLock) {
            loadProperties();
            // The cache is updated before the backing store; commit writes synchronously, so the
            // value is on disk when this returns.
            properties.put(name, value);
            if (Quarobex.getDebugProvider() != null) {
                Quarobex.getDebugProvider().setProperty(name, value);
            } else {
                final SharedPreferences prefs = context.getSharedPreferences(
                        "quarobex_properties",
                        Context.MODE_MULTI_PROCESS
                );
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(name, value);
                editor.commit();
            }
        }
    }

    public final InputStream openStats(Platform p, String suffix) throws FileNotFoundException {
        ensureDataDir();
        // Throws FileNotFoundException when the stats file is absent; statsExists can check first.
        return new BufferedInputStream(new FileInputStream(statsFile(p, suffix)));
    }

    public final void reload() {
        synchronized (propsLock) {
            properties = null;
            loadProperties();
        }
    }

    public final void setLastUpdateTime(Long timeout) {
        final long current = System.currentTimeMillis();
        setProperty("lastUpdate", String.valueOf(timeout + current));
    }

    public final void removeProperty(String name) {
        synchronized (propsLock) {
            loadProperties();
            properties.remove(name);
            if (Quarobex.getDebugProvider() != null) {
                Quarobex.getDebugProvider().removeProperty(name);
            } else {
                final SharedPreferences prefs = context.getSharedPreferences(
                        "quarobex_properties",
                        Context.MODE_MULTI_PROCESS
                );
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove(name);
                editor.commit();
            }
        }
    }

    public final DataOutputStream openStatsForAppend(Platform p, String suffix) throws FileNotFoundException {
        ensureDataDir();
        final File file = statsFile(p, suffix);
        // A file larger than Quarobex.maxStatsSize is refused through FileNotFoundException, so
        // callers handle it like a missing file; a file exactly at the limit may still grow.
        if (file.exists() && file.length() > Quarobex.maxStatsSize) {
            throw new FileNotFoundException("File is not available for writing - it's too big.");
        }
        // Opened in append mode, so records accumulate across calls until deleteStats removes the
        // file.
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
    }

    /**
     * With ignoreIntervals and no debug provider this is always true. A missing or unparsable
     * "lastStats" counts as 0, and if statsInterval is not -1 the first deadline is set one
     * interval ahead, so the first call returns false. With interval 3600000 and no stored value,
     * it stores now+3600000 and returns false. With interval -1 and no value, 0 stays and the
     * result is true.
     */
    public final boolean shouldSendStats() {
        if (Quarobex.ignoreIntervals && Quarobex.getDebugProvider() == null) {
            return true;
        }

        long lastStats = 0;
        try {
            lastStats = Long.parseLong(getProperty("lastStats"));
        } catch (Exception e) {}
        if (lastStats == 0 && Quarobex.statsInterval != -1) {
            final long current = System.currentTimeMillis();
            setLastStatsTime(Quarobex.statsInterval);
            lastStats = current + Quarobex.statsInterval;
        }

        if (System.currentTimeMillis() < lastStats) {
            log.info("Not going to send stats; time not expired (remaining: " + (lastStats - System.currentTimeMillis()) + " ms).");
        }

        return System.currentTimeMillis() >= lastStats;
    }

    /**
     * Mirrors shouldSendStats using "lastUpdate" and Quarobex.updateInterval: the first call with
     * no stored deadline schedules one interval ahead and returns false unless the interval is -1.
     */
    public final boolean shouldUpdate() {
        if (Quarobex.ignoreIntervals && Quarobex.getDebugProvider() == null) {
            return true;
        }

        long lastUpdate = 0;
        try {
            lastUpdate = Long.parseLong(getProperty("lastUpdate"));
        } catch (Exception e) {}
        if (lastUpdate == 0 && Quarobex.updateInterval != -1) {
            final long current = System.currentTimeMillis();
            setLastUpdateTime(Quarobex.updateInterval);
            lastUpdate = current + Quarobex.updateInterval;
        }

        if (System.currentTimeMillis() < lastUpdate) {
            log.info("Not going to update; time not expired (remaining: " + (lastUpdate - System.currentTimeMillis()) + " ms).");
        }

        return System.currentTimeMillis() >= lastUpdate;
    }

    public final boolean statsExists(Platform p, String suffix) {
        return statsFile(p, suffix).exists();
    }

    /**
     * Receives an open stream that readData closes after read returns, so an implementation must
     * finish with the stream inside read.
     */
    public interface DataReader {

        public void read(InputStream data) throws IOException;
    }
}
