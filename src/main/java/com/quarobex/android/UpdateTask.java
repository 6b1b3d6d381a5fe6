/*
 * Downloads the strings update on an AsyncTask background thread. With a debug provider set, the
 * data and etag come from the provider. Otherwise the task sends an authenticated GET with
 * If-None-Match and follows one redirect by hand. A 200 response, direct or after the redirect, is
 * written through QuarobexStorage.writeData and its ETag is saved. A 304 and a stored update
 * schedule the next check with the data manager's long interval, while any failure schedules the
 * short interval and reports an error code to the listener.
 */
package com.quarobex.android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UpdateTask extends AsyncTask<UpdateTask.UpdateParams, Void, Void> {

    /**
     * A stored etag wins over the bundled quarobex.etag asset. If neither exists, this returns
     * null and no If-None-Match header is sent.
     */
    private String fetchEtag(Context context, QuarobexStorage storage, LLog log) {
        String etag = storage.getProperty("etag");
        if (etag == null) {
            try {
                final InputStream in = context.getAssets().open("quarobex.etag");
                etag = StreamUtils.readString(in).trim();
                log.info("Obtained etag from assets: " + etag);
            } catch (IOException e) {
                log.warn("Cannot open quarobex.etag from assets.");
                etag = null;
            }
        } else {
            log.info("Obtained etag from properties: " + etag);
        }

        return etag;
    }

    private void saveEtag(QuarobexStorage storage, String etag) {
        storage.setProperty("etag", etag);
    }

    @Override
    public Void doInBackground(UpdateParams... params) {
        // Anything other than exactly one params object returns at once, before the listener hears
        // stringsUpdateStarted.
        if (params.length != 1) {
            return null;
        }

        boolean update = false;
        final UpdateParams up = params[0];
        final Context context = up.getContext();
        final ApiKey key = up.getApiKey();
        final QuarobexStorage storage = up.getStorage();
        final Platform platform = up.getPlatform();
        final ForwardingListener listener = up.getListener();
        final LLog log = up.getLog();
        final DataManager dm = up.getDataManager();
        final AbstractQuarobexImpl impl = up.getImpl();
        // Comes from the debug provider or from the first response's ETag header; it is saved only
        // after the data is stored.
        String newEtag = null;

        InputStream in = null;
        HttpURLConnection conn = null;
        HttpURLConnection redirectConn = null;

        // Sent before any download work; on the network path it is followed by finished,
        // not-necessary or failed.
        listener.stringsUpdateStarted();

        log.info("Downloading data...");
        try {
            if (Quarobex.getDebugProvider() != null) {
                newEtag = Quarobex.getDebugProvider().getDataEtag();

                // In debug mode data counts as an update only when the provider supplies it for
                // updates; the sleep runs in both cases and an interruption lands in the Throwable
                // handler.
                if (Quarobex.getDebugProvider().getDataFromUpdate()) {
                    in = Quarobex.getDebugProvider().getData(context, false);
                    update = true;
                }
                Thread.sleep(Quarobex.getDebugProvider().getPreUpdateInterval());
            } else {
                log.info("Connecting (1) to " + (Constants.apiUrl + Constants.UPDATE_PATH));
                final URL url = new URL(Constants.apiUrl + Constants.UPDATE_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // Redirects are not followed automatically so the Location header can be read and
                // opened on a separate connection.
                conn.setInstanceFollowRedirects(false);
                conn.addRequestProperty("Authorization", "bearer " + key.getKey());
                conn.addRequestProperty("X-Quarobex-Package", platform.getPackageName());
                conn.addRequestProperty("X-Quarobex-Certificate", platform.getSignatureHash());
                conn.addRequestProperty("X-Quarobex-User", platform.getUserId());
                conn.addRequestProperty("X-Quarobex-Version", String.valueOf(101000));
                final String etag = fetchEtag(context, storage, log);
                if (etag != null) {
                    conn.addRequestProperty("If-None-Match", etag);
                }
                // getResponseCode sends the request; on 200 the body is read later from conn.
                int code = conn.getResponseCode();
                switch (code) {
                    case HttpURLConnection.HTTP_OK:
                        log.info("Strings update (1) successfully downloaded. Processing data...");
                        impl.setUpdateDownloaded(true);
                        update = true;
                        break;

                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307:
                        // Redirects are followed manually to the storage engine.
                        final String newUrl = conn.getHeaderField("Location");
                        log.info("Connecting (2) to " + newUrl);
                        // The redirect request carries none of the first request's headers; any
                        // status other than 200 becomes an UpdateException with that status.
                        redirectConn = (HttpURLConnection) (new URL(newUrl).openConnection());
                        redirectConn.setRequestMethod("GET");
                        redirectConn.setConnectTimeout(30000);
                        redirectConn.setReadTimeout(30000);
                        redirectConn.setDoInput(true);
                        redirectConn.setDoOutput(false);
                        redirectConn.setInstanceFollowRedirects(false);
                        code = redirectConn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            throw new UpdateException(code, "[ERROR " + code + "] Cannot download strings update. Problem occurred while accesing storage engine.");
                        }
                        log.info("Strings update (2) successfully downloaded. Processing data...");
                        impl.setUpdateDownloaded(true);
                        update = true;
                        break;

                    // Nothing is written and update stays false, so only the long-interval
                    // deadline and the not-necessary callback come from a 304.
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        log.info("Strings are up to date.");
                        Quarobex.updateChecked = true;
                        storage.setLastUpdateTime(dm.getStringsIntervalLong());
                        impl.setUpdateDownloaded(false);
                        listener.stringsUpdateNotNecessary();
                        break;

                    // Each status below is thrown as an UpdateException with that status as its
                    // code and handled in the catch block, which reports it to the listener.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        throw new UpdateException(400, "[ERROR 400] Cannot download strings update. The request is malformed. Please contact us for help with this issue.");
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        throw new UpdateException(401, "[ERROR 401] Cannot download strings update. Invalid read key. Please check your read key in Gradle script.");
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new UpdateException(403, "[ERROR 403] Cannot download strings update. This app is not allowed to download update - invalid package name or certificate fingerprint.");
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        throw new UpdateException(404, "[ERROR 404] Cannot download strings update. Update file not found, have you already uploaded and published you translations?");
                    case HttpURLConnection.HTTP_CONFLICT:
                        throw new UpdateException(409, "[ERROR 409] Cannot download strings update. The app has already used free downloads and the payment is needed to keep the service operational.");
                    case 426:
                        throw new UpdateException(426, "[ERROR 426] Cannot download strings update. Quarobex library used in this app is too old, please update to newer version.");
                    case 429:
                        throw new UpdateException(429, "[ERROR 429] Cannot download strings update. Too many requests to Quarobex servers.");
                    default:
                        throw new UpdateException(code, "[ERROR " + code + "] Cannot download strings update. Unknown error occurred while processing the download request. Please contact us for help with this issue.");
                }

                if (update) {
                    // The ETag is always taken from the first connection, even when the body is
                    // read from the redirect connection.
                    newEtag = conn.getHeaderField("ETag");
                    in = redirectConn != null ? redirectConn.getInputStream() : conn.getInputStream();
                }
            }

            // Shared by the debug and network paths; writeData reads and closes in.
            if (update) {
                Quarobex.updateChecked = true;

                try {
                    storage.writeData(in);
                    if (newEtag != null) {
                        saveEtag(storage, newEtag);
                    }
                    storage.setLastUpdateTime(dm.getStringsIntervalLong());
                    listener.stringsUpdateFinished();
                    params[0].getDataManager().setUpdated(true);
                    log.info("Strings update successfully processed.");
                } catch (IOException e) {
                    // Any storage or processing IOException is reported as code 903.
                    throw new UpdateException(903, "[ERROR 903] Cannot process downloaded strings update - unable to process received data or invalid checksum.", e);
                }
            }
        } catch (Throwable t) {
            // Catches every Throwable, including runtime errors and interruption. The next check
            // uses the short interval, and the listener gets code 900 unless an UpdateException
            // supplied its own code.
            storage.setLastUpdateTime(dm.getStringsIntervalShort());
            int errCode = 900;

            if (t instanceof UpdateException) {
                UpdateException ex = (UpdateException) t;
                log.warn(ex.getMessage(), t);
                errCode = ex.getCode();
            } else {
                log.warn("Cannot download strings update.", t);
            }

            listener.stringsUpdateFailed(errCode);
        } finally {
            // Closes the stream before disconnecting; cleanup errors are ignored so they cannot
            // replace the outcome already reported.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }

            if (redirectConn != null) {
                try {
                    redirectConn.disconnect();
                } catch (Exception e) {}
            }
        }

        return null;
    }

    /**
     * Carries the code passed to stringsUpdateFailed: an HTTP status for rejected requests, or 903
     * when storing the data fails.
     */
    public static final class UpdateException extends Exception {
        public int code;

        public UpdateException(int code, String message) {
            super(message);
            this.code = code;
        }

        public UpdateException(int code, String message, Exception ex) {
            super(message, ex);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Bundles the collaborators doInBackground needs; nothing is checked for null, so every getter
     * must return a usable object on the paths that use it.
     */
    public static final class UpdateParams {
        public Context context;
        public LLog log;
        public ApiKey apiKey;
        public Platform platform;
        public QuarobexStorage storage;
        public DataManager dataManager;
        public ForwardingListener listener;
        public AbstractQuarobexImpl impl;

        /**
         * Parameter order differs from field order: context, apiKey, listener, impl, platform,
         * storage, dataManager, then log.
         */
        public UpdateParams(Context context, ApiKey apiKey, ForwardingListener listener, AbstractQuarobexImpl impl, Platform platform, QuarobexStorage storage, DataManager dataManager, LLog log) {
            this.context = context;
            this.apiKey = apiKey;
            this.log = log;
            this.dataManager = dataManager;
            this.platform = platform;
            this.storage = storage;
            this.listener = listener;
            this.impl = impl;
        }

        public final ApiKey getApiKey() {
            return apiKey;
        }

        public final Context getContext() {
            return context;
        }

        public final DataManager getDataManager() {
            return dataManager;
        }

        public final AbstractQuarobexImpl getImpl() {
            return impl;
        }

        public final ForwardingListener getListener() {
            return listener;
        }

        public final LLog getLog() {
            return log;
        }

        public final Platform getPlatform() {
            return platform;
        }

        public final QuarobexStorage getStorage() {
            return storage;
        }
    }
}
