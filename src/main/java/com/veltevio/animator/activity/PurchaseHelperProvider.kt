/*
 * Each invocation builds a new PurchaseHelper from the fragment's host settings activity.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.purchases.PurchaseHelper

private class PurchaseHelperProvider(
        private val fragment: SettingsFragment
) : () -> PurchaseHelper {
    override fun invoke(): PurchaseHelper = PurchaseHelper(fragment.settingsActivity)
}
