/*
 * Drives the settings screen that the launcher's settings button opens, and checks its entries,
 * the hidden debug section, the reset confirmations and the language switch. setUp points the
 * Quarobex client at a local UpdateServer, whose per-language XML each test fills in, and starts a
 * client process that reports its events into a queue; tests block on that queue with
 * QuarobexTest.await. open() must run before screen, tap and alertMessage, because they read the
 * settings activity it stores. tearDown puts back the static state the tests change: stats, the
 * client process, the server, the API URL and the billing test states.
 */
package com.veltevio.animator.activity;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.quarobex.android.Constants;
import com.quarobex.android.Quarobex;
import com.quarobex.android.QuarobexImpl;
import com.quarobex.android.QuarobexTest;
import com.quarobex.server.UpdateServer;
import com.veltevio.animator.AppStart;
import com.veltevio.animator.R;
import com.veltevio.animator.Ui;
import com.veltevio.animator.preferences.GifPreferences;
import com.veltevio.animator.preferences.PurchasePreferences;
import com.veltevio.animator.preferences.PurchaseType;
import com.veltevio.animator.preferences.QuarobexPreferences;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings, from the launcher's settings button; translations come from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    /**
     * Serves translation XML from its strings map, keyed by language code; its URL replaces
     * Constants.apiUrl for the length of a test.
     */
    private final UpdateServer server = new UpdateServer(0);
    /**
     * Event texts the client posts, such as "loaded true true" once translations are in;
     * newProcess is given this queue and await takes from it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SpinesMainActivity main;
    private Activity settings;

    /**
     * Field initialisers run inside this constructor, so any checked exception from creating the
     * server must be declared here.
     */
    public SettingsActivityTest() throws Exception {
    }

    @Before
    public void setUp() {
        // The key and URL are set before signApp and newProcess, so the fresh client starts out
        // talking to this server.
        server.keys.add("YOUR_QUAROBEX_APP_ID");
        Constants.apiUrl = server.getUrl();
        QuarobexTest.signApp();
        QuarobexTest.newProcess(events);
    }

    @After
    public void tearDown() {
        // statsManager can be null here, so it is checked first; the singleton carries over
        // between tests, and disabling it keeps it from staying enabled for the next one.
        if (QuarobexImpl.getInstance().statsManager != null) QuarobexImpl.getInstance().statsManager.setEnabled(false);
        // The process ends: later tests see none of this test's translations.
        QuarobexTest.newProcess(events);
        server.stop();
        // setUp overwrote this static field; it is restored from the quarobex.apiUrl system
        // property, or from the localhost address when that property is unset.
        Constants.apiUrl = System.getProperty("quarobex.apiUrl", "http://localhost:8642/");
        // Purchase states are static test settings, so each product goes back to
        // UNSPECIFIED_STATE; otherwise a purchase made in one test would be seen by the others.
        for (PurchaseType type : PurchaseType.values()) BillingClient.setPurchaseStateForTest(type.getSkuId(), Purchase.PurchaseState.UNSPECIFIED_STATE);
    }

    /** The launcher (tutorial declined), then its settings button. */
    private void open() throws Exception {
        // A fresh start offers the tutorial, and BUTTON_NEGATIVE declines it; Ui.next then yields
        // the activity the settings button started.
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        Ui.answer(null, BUTTON_NEGATIVE);
        Ui.click(main.findViewById(R.id.btnSettings));
        settings = Ui.next(main).get();
    }

    private View screen() {
        // The whole window, so that text lists hold the heading as well as the preference rows.
        return settings.getWindow().getDecorView();
    }

    private void tap(String title) {
        // Looks up the preference row by its title inside the first RecyclerView on screen and
        // clicks that row.
        Ui.click(SpinesMainActivityTest.row(Ui.firstOf(screen(), RecyclerView.class), title));
    }

    private String alertMessage() {
        // Reads the message of the dialog now showing; Ui.alert() returns null when there is none,
        // so a dialog must be open.
        return ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void codeSeventeenShowsTheDebugSettingsAndTheResetsAskFirst() throws Exception {
        // Billing reports unlock_gifs as bought, so the purchase reset has something to consume,
        // and its toast names it.
        BillingClient.setPurchaseStateForTest("unlock_gifs", Purchase.PurchaseState.PURCHASED);
        open();
        PurchasePreferences purchases = new PurchasePreferences(settings);
        // Sets the local purchase flag too; the reset must clear it, which getUnlockedGifs checks
        // afterwards.
        purchases.setPurchased(PurchaseType.UNLOCK_GIFS, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        GifPreferences gif = new GifPreferences(settings);

        // A long press on the heading asks for a code. "71" leaves the debug entries hidden, and
        // only "17" shows them.
        Ui.longClick(settings.findViewById(R.id.tvHeading));
        Ui.answer("71", BUTTON_POSITIVE);
        assertFalse(AppStart.texts(screen()).contains("Reset purchases"));
        Ui.longClick(settings.findViewById(R.id.tvHeading));
        Ui.answer("17", BUTTON_POSITIVE);
        assertEquals(List.of("Settings", "General", "Language", "Reset GIF settings", "Reset examples and tutorial",
                "Debug", "Reset purchases", "Show translation keys", "Reload translations"), AppStart.texts(screen()));

        // Non-default values go straight into the default SharedPreferences under the keys
        // GifPreferences reads; after the reset, high quality must be false again and signature
        // true.
        prefs.edit().putBoolean("gif_high_quality", true).putBoolean("gif_use_signature", false).apply();
        tap("Reset GIF settings");
        assertEquals(settings.getString(R.string.alert_reset_gif_settings), alertMessage());
        // Declining leaves the setting as it was, so high quality is still true.
        Ui.answer(null, BUTTON_NEGATIVE);
        assertTrue(gif.getHighQuality());
        tap("Reset GIF settings");
        Ui.answer(null, BUTTON_POSITIVE);
        assertFalse(gif.getHighQuality());
        assertTrue(gif.getUseSignature());

        // High quality is set again, which shows that the purchase reset also resets the GIF
        // settings.
        prefs.edit().putBoolean("gif_high_quality", true).apply();
        tap("Reset purchases");
        assertEquals("Reset purchases?", alertMessage());
        Ui.answer(null, BUTTON_POSITIVE);
        assertEquals("Consumed unlock_gifs: true", ShadowToast.getTextOfLatestToast());
        assertFalse(purchases.getUnlockedGifs());
        assertFalse(gif.getHighQuality());

        // Back finishes the settings screen.
        Ui.click(settings.findViewById(R.id.btnBack));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resetExamplesRestartsIntoTheLauncherWhichImportsThemAndOffersTheTutorialAgain() throws Exception {
        open();
        // Removes the first example spine, so the reset has something to bring back.
        main.getAssetRepo().removeSpine(main.getAssetRepo().getExampleSpines().get(0));
        tap("Reset examples and tutorial");
        assertEquals(settings.getString(R.string.alert_message_reset_examples), alertMessage());
        Ui.answer(null, BUTTON_POSITIVE);
        // peek, unlike get, leaves the intent queued so that Ui.next can still start it; the flags
        // clear the task, so the launcher replaces the whole stack.
        Intent restart = shadowOf(settings).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        Activity launcher = Ui.next(settings).get();
        assertTrue(launcher instanceof SpinesMainActivity);
        // The reset also brings back the tutorial offer on the new launcher.
        assertEquals(launcher.getString(R.string.alert_start_tutorial), alertMessage());
        // The removed Ball comes back, after Stickman.
        assertEquals(List.of("Stickman", "Ball"), SpinesMainActivityTest.texts(launcher, R.id.rvSpineExamples));
    }

    @Test
    public void languagesKeyPrefixesAndReloadComeThroughTheTranslationServer() throws Exception {
        // English and German XML from the server; only German also translates the general category
        // heading.
        server.strings.put("en", "<resources><string name=\"section_spines\">Spines</string></resources>");
        server.strings.put("de", "<resources><string name=\"section_spines\">Figuren</string>"
                + "<string name=\"pref_category_general\">Allgemein</string></resources>");
        open();
        // Waits for the client to report the translations loaded before the language list is read.
        QuarobexTest.await(events, "loaded true true");

        tap("Language");
        ListView languages = Ui.firstOf(Ui.alert().getWindow().getDecorView(), ListView.class);
        // Default comes first, then one entry for each language the server serves.
        assertEquals(List.of("Default", "English", "German"), AppStart.texts(languages));
        // Position 2 is German; Ui.idle lets the choice take effect before the string is read.
        languages.performItemClick(Ui.withText(languages, "German"), 2, 2);
        Ui.idle();
        assertEquals("Figuren", settings.getString(R.string.section_spines));

        // Code 17 shows the debug entries that hold the translation-key switch and the reload.
        Ui.longClick(settings.findViewById(R.id.tvHeading));
        Ui.answer("17", BUTTON_POSITIVE);
        tap("Show translation keys");
        assertTrue(new QuarobexPreferences(settings).getShowPrefix());

        // New German text on the server, which only a reload can bring in.
        server.strings.put("de", "<resources><string name=\"section_spines\">Skelette</string>"
                + "<string name=\"pref_category_general\">Allgemein</string></resources>");
        tap("Reload translations");
        // The toast comes at once, but the strings change only after the next loaded event, so the
        // check waits for it.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        QuarobexTest.await(events, "loaded true true");
        assertEquals("Skelette", settings.getString(R.string.section_spines));

        // The restart (a new process 300 ms later; System.exit has no place in a test): the app starts anew.
        QuarobexTest.newProcess(events);
        // After the new process, the application's onCreate runs again before the launcher, so the
        // client restarts with the saved language and key display.
        RuntimeEnvironment.getApplication().onCreate();
        main = (SpinesMainActivity) AppStart.start("SpinesMainActivity");
        assertTrue(AppStart.texts(main.getWindow().getDecorView()).contains("[LL] Skelette"));

        // German stays picked; Default goes back to the device's language.
        Ui.click(main.findViewById(R.id.btnSettings));
        settings = Ui.next(main).get();
        // Every heading is translated, the first category's too.
        assertTrue(AppStart.texts(screen()).contains("[LL] Allgemein"));
        tap("Language");
        languages = Ui.firstOf(Ui.alert().getWindow().getDecorView(), ListView.class);
        // Position 2 still checked: German survived the restart.
        assertEquals(2, languages.getCheckedItemPosition());
        // Default is position 0; key display is still on, so the untranslated English text comes
        // back with its prefix.
        languages.performItemClick(Ui.withText(languages, "Default"), 0, 0);
        Ui.idle();
        assertEquals("[LL] Spines", settings.getString(R.string.section_spines));
    }
}
