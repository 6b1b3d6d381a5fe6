package com.veltevio.animator.purchases

import android.content.Context
import com.google.android.gms.ads.MobileAds

/**
 * Starts the ads service before a screen shows its banner.
 */
class AdsHelper(private val context: Context) {
    fun initialize() {
        MobileAds.initialize(context)
    }
}
