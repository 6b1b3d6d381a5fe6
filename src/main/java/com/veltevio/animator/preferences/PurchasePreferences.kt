package com.veltevio.animator.preferences

import android.content.Context

/**
 * What has been bought, as the billing service last reported it: one flag per PurchaseType under
 * its SKU id. UNLOCK_ALL counts as each type.
 */
class PurchasePreferences(context: Context) {
    companion object {
        const val MAX_FREE_LAYERS = 8
        private const val SHARED_PREF_NAME = "purchase_pref"
    }

    private val sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The types bought; setting it clears each type that is not in the list.
     */
    var purchasedTypes: List<PurchaseType>
        get() = PurchaseType.values().filter { sharedPref.getBoolean(it.skuId, false) }
        set(value) = sharedPref.edit().apply {
            PurchaseType.values().forEach { putBoolean(it.skuId, it in value) }
        }.apply()

    fun isPurchased(type: PurchaseType) =
        sharedPref.getBoolean(PurchaseType.UNLOCK_ALL.skuId, false) || sharedPref.getBoolean(type.skuId, false)

    fun setPurchased(type: PurchaseType, purchased: Boolean) {
        sharedPref.edit().putBoolean(type.skuId, purchased).apply()
    }

    val removedAds get() = isPurchased(PurchaseType.REMOVE_ADS)
    val unlockedGifs get() = isPurchased(PurchaseType.UNLOCK_GIFS)
    val unlockedLayers get() = isPurchased(PurchaseType.UNLOCK_LAYERS)

    fun resetAll() {
        sharedPref.edit().clear().apply()
    }
}
