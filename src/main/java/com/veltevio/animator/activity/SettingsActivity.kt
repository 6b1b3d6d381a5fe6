/*
 * Runs the settings screen: a preference fragment whose entries reset data, pick a language or
 * restart the app, with resource, menu and context lookups routed through Quarobex.
 * attachBaseContext configures and initialises Quarobex before handing the wrapped context to the
 * superclass. onCreate finds preferences by key and attaches handlers, most of which confirm
 * through an alert first. Language and prefix changes end in a delayed process restart, while the
 * examples reset only relaunches the main activity.
 */
package com.veltevio.animator.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.MenuInflater
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.veltevio.animator.R
import com.veltevio.animator.preferences.GifPreferences
import com.veltevio.animator.preferences.Preferences
import com.veltevio.animator.purchases.PurchasesHelper
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.dialogUtils.secretSettingsAlert
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    /**
     * Cached wrapper returned by getResources, paired with the hashCode of the base it wraps.
     */
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    /**
     * Reuses the cached wrapper while base has the same hashCode as last time; the first call or a
     * different base builds and stores a new one.
     */
    private fun wrapQuarobexResources(base: Resources): Resources {
        @Suppress("UNUSED_VARIABLE") val obtainToLoadTranslations = super.getResources()
        if (quarobexResources == null || quarobexResourcesHash != base.hashCode()) {
            quarobexResources = Quarobex.wrapResources(base)
            quarobexResourcesHash = base.hashCode()
        }
        return quarobexResources!!
    }

    override fun attachBaseContext(base: Context) {
        // Durations are in milliseconds: 24 * 3600 * 1000 = 86,400,000, or 24 hours; 4 * 3600 *
        // 1000 = 14,400,000, or 4 hours; 300 * 1000 is 5 minutes.
        val cacheMinTtlPersistentNotification = 24 * 3600 * 1000
        val cacheDesiredTtlPersistentNotification = 4 * 3600 * 1000
        val cacheMinTtlBackgroundNotification = 24 * 3600 * 1000
        val cacheDesiredTtlBackgroundNotification = 4 * 3600 * 1000

        val cacheMinTtlScreenRequest = 0
        val cacheDesiredTtlScreenRequest = 300 * 1000

        val cacheMaxEntriesBackgroundNotification = 2048
        val cacheMaxGlobalSize = 256 * 1024
        val decideSourceLocaleAsPriorityArgument = true
        val allowForceLocaleArgument = false

        // preconfigure is called before init, and both before wrapContext.
        Quarobex.preconfigure(
            cacheMinTtlPersistentNotification,
            cacheDesiredTtlPersistentNotification,
            cacheMinTtlBackgroundNotification,
            cacheDesiredTtlBackgroundNotification,
            cacheMinTtlScreenRequest,
            cacheDesiredTtlScreenRequest,
            cacheMaxEntriesBackgroundNotification,
            cacheMaxGlobalSize,
            decideSourceLocaleAsPriorityArgument,
            allowForceLocaleArgument
        )

        Quarobex.init(base, QuarobexImpl.getInstance(), "YOUR_QUAROBEX_APP_ID", "b:release")

        // The activity's base context is the wrapped one, so lookups through it go through
        // Quarobex.
        super.attachBaseContext(Quarobex.wrapContext(base, this))
    }

    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    override fun getResources(): Resources {
        return wrapQuarobexResources(super.getResources())
    }

    /**
     * Hidden in onCreate and shown only after the heading's long press is confirmed in the secret
     * settings alert.
     */
    private lateinit var debugPrefs: PreferenceCategory
    private lateinit var settingsFragment: SettingsFragment
    /**
     * Each helper is built on first use; onDestroy builds purchasesHelper if nothing used it
     * earlier, because it calls endConnection.
     */
    internal val purchasesHelper by lazy { PurchasesHelper(this) }
    internal val gifPreferences by lazy { GifPreferences(this) }
    internal val statsPreferences by lazy { Preferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // The fragment comes from the layout, so it exists after setContentView; the cast and each
        // !! throw if the id or a preference key is missing.
        settingsFragment = supportFragmentManager.findFragmentById(R.id.settingsFragment) as SettingsFragment
        debugPrefs = settingsFragment.findPreference("debugPrefs")!!
        debugPrefs.isVisible = false

        findViewById<TextView>(R.id.tvHeading).setOnLongClickListener {
            secretSettingsAlert {
                debugPrefs.isVisible = true
            }
            true
        }

        // The purchases are consumed asynchronously, and the GIF preferences are reset without
        // waiting for that to finish.
        settingsFragment.findPreference<Preference>("resetPurchases")!!.setOnPreferenceClickListener {
            fastAlert("Reset purchases?") {
                purchasesHelper.consumeAllPurchasesAsync()
                gifPreferences.resetAllPreferences()
            }
            true
        }

        settingsFragment.findPreference<Preference>("resetGifSettings")!!.setOnPreferenceClickListener {
            fastAlert(R.string.alert_reset_gif_settings) {
                gifPreferences.resetAllPreferences()
            }
            true
        }

        // Clears examples and tutorials, then relaunches the main activity in a new task without
        // ending the process.
        settingsFragment.findPreference<Preference>("resetExamples")!!.setOnPreferenceClickListener {
            fastAlert(R.string.alert_message_reset_examples, R.string.alert_title_reset_examples) {
                statsPreferences.resetExamplesAndTutorials()
                fastRestartApp()
            }
            true
        }

        // Restarts the whole process, not just an activity.
        settingsFragment.findPreference<Preference>("ll_show_prefix")!!.setOnPreferenceClickListener {
            fullRestartAppWithDelay()
            true
        }

        setupLanguagePref(settingsFragment)

        settingsFragment.findPreference<Preference>("ll_force_reload")!!.setOnPreferenceClickListener {
            Quarobex.forceReload()
            val toast = Toast.makeText(this, R.string.toast_done, Toast.LENGTH_SHORT)
            toast.show()
            true
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK discards the current task, this activity included, and starts
     * SpinesMainActivity as its root.
     */
    internal fun fastRestartApp(){
        val intent = Intent(this, SpinesMainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * After 300 ms on the main thread, sets an alarm to open SpinesMainActivity 100 ms later, then
     * ends the process with System.exit(0); the alarm held by AlarmManager is what brings the app
     * back.
     */
    private fun fullRestartAppWithDelay() {
        Handler(mainLooper).postDelayed({
            val intent = Intent(this, SpinesMainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            // FLAG_CANCEL_CURRENT drops any pending intent with request code 123 and replaces it;
            // FLAG_IMMUTABLE, which targetSdk 31 and later require, keeps the intent as it is.
            val pendingIntent = PendingIntent.getActivity(this, 123, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
            System.exit(0)
        }, 300)
    }

    /**
     * Entries and values are built in the same order, so index 0 is always the "default" choice
     * and each later index is one Quarobex locale.
     */
    private fun setupLanguagePref(settingsFragment: SettingsFragment) {
        val languagePref = settingsFragment.findPreference("ll_language") as ListPreference?
        languagePref!!

        val languages = Quarobex.getLocales()
        languagePref.entryValues = arrayOf("default") + languages.map {
            it.locale.toLanguageTag()
        }.toTypedArray()
        languagePref.entries = arrayOf("Default") + languages.map {
            it.name
        }.toTypedArray()

        val locale = Quarobex.getCurrentLocale()
        var currentLanguage = "default"

        // Only a language that differs from the device default is preselected: a device on en-US
        // with Quarobex on de gives "de", while a matching language leaves "default".
        if (Locale.getDefault().language != locale.language) {
            currentLanguage = locale.toLanguageTag()
        }

        languagePref.value = currentLanguage

        // "default" clears the forced locale by passing null, and any other value is parsed back
        // from the tag stored in entryValues. Returning true lets the preference save the value
        // before the delayed restart.
        languagePref.setOnPreferenceChangeListener { preference, newValue ->
            val lang = newValue as String
            if (newValue == "default") {
                Quarobex.forceLocale(null, true)
            } else {
                Quarobex.forceLocale(Locale.forLanguageTag(lang), true)
            }
            fullRestartAppWithDelay()
            true
        }
    }

    /**
     * Unregisters from Quarobex and ends the purchases connection before the superclass teardown.
     */
    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        purchasesHelper.endConnection()
        super.onDestroy()
    }

    /**
     * Both ways of loading a preference XML call translatePreferences on the resulting screen, so
     * either path gets translated entries.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun addPreferencesFromResource(newPreferencesResId: Int) {
            super.addPreferencesFromResource(newPreferencesResId)
            Quarobex.translatePreferences(activity, preferenceScreen, newPreferencesResId, null)
        }

        /**
         * Goes through the overridden setPreferencesFromResource below, so the root screen is
         * translated too.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }

        override fun setPreferencesFromResource(preferencesResId: Int, key: String?) {
            super.setPreferencesFromResource(preferencesResId, key)
            Quarobex.translatePreferences(activity, preferenceScreen, preferencesResId, key)
        }
    }
}
