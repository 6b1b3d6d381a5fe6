package com.veltevio.animator.activity

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.veltevio.animator.R
import com.veltevio.animator.preferences.GifPreferences
import com.veltevio.animator.purchases.PurchasesHelper

/**
 * Takes its activity from the host, so the system can recreate it with no arguments.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    val settingsActivity get() = requireActivity() as SettingsActivity

    /**
     * Built on first use, once the fragment is attached, and released in onDestroy.
     */
    internal val purchasesHelper by lazy { PurchasesHelper(settingsActivity) }

    /**
     * Lazy, so the preferences are created only when a reset is confirmed.
     */
    internal val gifPreferences by lazy { GifPreferences(settingsActivity) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // The debug category is always hidden. The non-null assertions require these keys in
        // R.xml.preferences.
        findPreference<PreferenceCategory>("debugPrefs")!!.isVisible = false

        val resetPurchasesPref = findPreference<Preference>("resetPurchases")!!
        resetPurchasesPref.onPreferenceClickListener = ResetPurchasesClickEventListener(this)

        val resetGifSettingsPref = findPreference<Preference>("resetGifSettings")!!
        resetGifSettingsPref.onPreferenceClickListener = ResetGifSettingsClickListener(this)
    }

    override fun onDestroy() {
        // Ends the helper connection before the fragment's own teardown runs.
        purchasesHelper.endConnection()
        super.onDestroy()
    }
}
