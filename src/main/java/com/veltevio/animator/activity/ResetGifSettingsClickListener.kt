/*
 * Answers a click on its preference with a "Reset gif settings?" alert whose block resets every
 * gif preference of the fragment.
 */
package com.veltevio.animator.activity

import androidx.preference.Preference
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class ResetGifSettingsClickListener(
        private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.settingsActivity.fastAlert("Reset gif settings?") {
            fragment.gifPreferences.resetAllPreferences()
        }
        // True tells the preference framework the click was handled.
        return true
    }
}
