/*
 * Answers a click on its preference with a "Reset purchases?" alert whose block asks the
 * fragment's purchases helper to consume all purchases and then resets its gif preferences.
 */
package com.veltevio.animator.activity

import androidx.preference.Preference
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class ResetPurchasesClickEventListener(
        private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.settingsActivity.fastAlert("Reset purchases?") {
            fragment.purchasesHelper.consumeAllPurchasesAsync()
            fragment.gifPreferences.resetAllPreferences()
        }
        return true
    }
}
