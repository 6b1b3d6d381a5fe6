/*
 * Each call builds new PurchasePreferences from the fragment's activity, so the fragment must be
 * attached when called.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.preferences.PurchasePreferences

private class PurchasePreferencesProvider(
        private val fragment: SettingsFragment
) : () -> PurchasePreferences {
    override fun invoke(): PurchasePreferences = PurchasePreferences(fragment.settingsActivity)
}
