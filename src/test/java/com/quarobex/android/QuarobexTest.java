/*
 * Exercises the localisation SDK under Robolectric against a local update server. setUp starts the
 * server, lets it accept KEY, points Constants.apiUrl at it and signs the app. It then resets the
 * SDK's statics and installs a listener that turns the SDK's callbacks into strings in events.
 * Each test builds AppActivity, whose attachBaseContext configures and initialises the SDK and
 * wraps the base context. The test then waits for an event such as "loaded true true" or "failed
 * 401" before checking what the string lookups return. tearDown stops the server, so each test
 * gets a server of its own.
 */
package com.quarobex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.content.res.Resources;

import com.quarobex.server.UpdateServer;
import com.veltevio.animator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK as the app's activities and MyApplication use it, against the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuarobexTest {
    /**
     * init sends this key; clearing server.keys makes the server refuse it, which arrives as
     * "failed 401".
     */
    static final String KEY = "test-key";

    private UpdateServer server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Sets itself up as the app's activities do.
     */
    public static class AppActivity extends Activity {
        @Override
        protected void attachBaseContext(Context base) {
            Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false);
            Quarobex.init(base, QuarobexImpl.getInstance(), KEY, "b:release");
            // Text looked up through the activity's context or its getResources goes through the
            // SDK, so getString returns downloaded text once it has loaded.
            super.attachBaseContext(Quarobex.wrapContext(base, this));
        }

        @Override
        public Resources getResources() {
            return Quarobex.wrapResources(super.getResources());
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(0);
        server.keys.add(KEY);
        // Set before any activity is built, so the SDK's requests go to this test's server.
        Constants.apiUrl = server.getUrl();
        signApp();
        newProcess(events);
    }

    /** An installed app is signed; the update request sends the signature's hash. */
    public static void signApp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(new byte[]{1})};
    }

    /**
     * The SDK as in a new process: it keeps its state in statics, which outlive a Robolectric test's
     * application. Its listener reports the events to events.
     */
    public static void newProcess(BlockingQueue<String> events) {
        QuarobexImpl impl = QuarobexImpl.getInstance();
        // Objects built for an earlier test's application are dropped, along with any forced
        // locale and the marking prefix, so this test starts as a fresh process would.
        impl.storage = null;
        impl.platform = null;
        impl.statsManager = null;
        impl.dataManager = null;
        impl.localeReceiver = null;
        impl.forcedLocale = null;
        impl.forcedLocaleLoaded = false;
        Quarobex.updateStarted = false;
        Quarobex.markLocalizedStrings = false;
        Quarobex.setListener(new QuarobexListener() {
            // Only the callbacks the tests wait for are queued; the others do nothing.
            public void stringsUpdateStarted() {
            }

            public void stringsUpdateNotNecessary() {
                events.add("not necessary");
            }

            public void stringsLoaded(boolean fromUpdate, boolean success) {
                // E.g. a successful download gives "loaded true true".
                events.add("loaded " + fromUpdate + " " + success);
            }

            public void stringsUpdateFailed(int errorCode) {
                events.add("failed " + errorCode);
            }

            public void stringsUpdateFinished() {
            }

            public void missingKeyFound(Locale locale, String key) {
                events.add("missing key " + locale + " " + key);
            }

            public void missingTextFound(QuarobexId id, Locale locale, String key) {
            }
        });
    }

    @After
    public void tearDown() {
        // This stays null when nothing created a stats manager after newProcess cleared it;
        // otherwise the manager is switched off before the next test.
        if (QuarobexImpl.getInstance().statsManager != null) {
            QuarobexImpl.getInstance().statsManager.setEnabled(false);
        }
        server.stop();
    }

    /** Waits for that event of the SDK, passing over the others. */
    public static void await(BlockingQueue<String> events, String event) throws InterruptedException {
        // Each poll waits up to 20 seconds. A timeout gives null, which never equals event, so
        // assertNotNull fails with the event's name. E.g. with "not necessary" then "loaded true
        // true" queued, the first is skipped and the second ends the loop.
        for (String e; !event.equals(e = events.poll(20, TimeUnit.SECONDS)); ) {
            assertNotNull("no event " + event, e);
        }
    }

    private static String strings(String appName) {
        return "<resources><string name=\"app_name\">" + appName + "</string></resources>";
    }

    /**
     * Starts an activity, so the SDK starts an update, and waits for the downloaded strings.
     */
    private Activity startWithUpdate() throws InterruptedException {
        // buildActivity attaches the activity, which runs attachBaseContext and so the SDK set-up;
        // the activity is never created.
        Activity activity = Robolectric.buildActivity(AppActivity.class).get();
        await(events, "loaded true true");
        return activity;
    }

    @Test
    public void withNothingDownloadedStringsAreTheAppsOwn() throws Exception {
        // Without an accepted key the update fails, and only the app's own strings exist.
        server.keys.clear();
        Activity activity = Robolectric.buildActivity(AppActivity.class).get();
        await(events, "failed 401");

        assertEquals("Animator", activity.getString(R.string.app_name));
        assertEquals("Animator", Quarobex.wrapResources(RuntimeEnvironment.getApplication().getResources()).getString(R.string.app_name));
    }

    @Test
    public void updateReplacesTextForDeviceLocaleAndFallsBackForAKeyItLacks() throws Exception {
        // Robolectric's default device locale is English (US), so the "en" strings are the ones
        // used.
        server.strings.put("en", strings("Animator EN"));
        server.strings.put("de", strings("Animator DE"));
        Activity activity = startWithUpdate();

        assertEquals("Animator EN", activity.getString(R.string.app_name));
        assertEquals("Animator EN", Quarobex.wrapResources(RuntimeEnvironment.getApplication().getResources()).getString(R.string.app_name));
        // A key the download lacks falls back to the app's own text and is reported as missing,
        // which the wait afterwards checks.
        assertEquals("Delete this image?", activity.getString(R.string.alert_delete_this_slot));
        await(events, "missing key en alert_delete_this_slot");
    }

    @Test
    public void getLocalesListsTheUpdatesLocalesAndForceLocaleSwitchesStrings() throws Exception {
        server.strings.put("en", strings("Animator EN"));
        server.strings.put("de", strings("Animator DE"));
        Activity activity = startWithUpdate();

        List<String> names = new ArrayList<>();
        for (QuarobexLocale locale : Quarobex.getLocales()) {
            names.add(locale.getName());
        }
        // The locales come back with display names, English before German.
        assertEquals(List.of("English", "German"), names);

        // A forced locale switches the activity's text at once; null goes back to the device
        // locale.
        Quarobex.forceLocale(Locale.GERMAN, false);
        assertEquals("Animator DE", activity.getString(R.string.app_name));
        assertEquals("de", Quarobex.getCurrentLocale().getLanguage());
        Quarobex.forceLocale(null, false);
        assertEquals("Animator EN", activity.getString(R.string.app_name));
    }

    @Test
    public void prefixMarksLocalizedStrings() throws Exception {
        // Turned on before the activity starts, so the downloaded text already carries the prefix.
        Quarobex.addQuarobexPrefix(true);
        server.strings.put("en", strings("Animator EN"));
        Activity activity = startWithUpdate();

        assertEquals("[LL] Animator EN", activity.getString(R.string.app_name));
    }

    @Test
    public void forceReloadDownloadsAgainAndARefusedKeyKeepsTheStrings() throws Exception {
        server.strings.put("en", strings("One"));
        Activity activity = startWithUpdate();
        server.strings.put("en", strings("Two"));
        Quarobex.forceReload();
        await(events, "loaded true true");
        assertEquals("Two", activity.getString(R.string.app_name));

        // A refused reload leaves the strings from the last successful download in place.
        server.keys.clear();
        server.strings.put("en", strings("Three"));
        Quarobex.forceReload();
        await(events, "failed 401");
        assertEquals("Two", activity.getString(R.string.app_name));
    }

    @Test
    public void pluralAndArrayLookupsGoThroughTheUpdate() throws Exception {
        // The plurals pick their item by quantity, and the array's @string reference resolves to
        // the downloaded app_name, not the app's own.
        server.strings.put("en", "<resources><string name=\"app_name\">Animator EN</string>"
                + "<plurals name=\"alert_delete_bone_with_children\"><item quantity=\"one\">%d child</item><item quantity=\"other\">%d children</item></plurals>"
                + "<string-array name=\"signature_position_entries\"><item>Left</item><item>@string/app_name</item></string-array></resources>");
        Resources resources = startWithUpdate().getResources();

        assertEquals("1 child", resources.getQuantityString(R.plurals.alert_delete_bone_with_children, 1, 1));
        assertEquals("3 children", resources.getQuantityString(R.plurals.alert_delete_bone_with_children, 3, 3));
        assertArrayEquals(new String[]{"Left", "Animator EN"}, resources.getStringArray(R.array.signature_position_entries));
    }
}
