/*
 * Wraps a Play Billing client to check ownership of in-app products, consume them and store debug
 * flags in shared preferences. Each ownership check synchronously queries the client's in-app
 * purchases, keeps only PURCHASED ones and maps their SKUs to PurchaseType. Owning UNLOCK_ALL
 * counts as owning every type.
 */
package com.veltevio.animator.purchases

import android.content.Context
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class PurchaseHelper(
    val context: Context,
    onPurchasesUpdated: PurchasesUpdatedListener = PurchasesUpdatedListener { _, _ -> }
) {

    val billingClient = BillingClient.newBuilder(context)
        .setListener(onPurchasesUpdated)
        .enablePendingPurchases()
        .build()

    private val sharedPref by lazy { context.getSharedPreferences(SHARED_PREF_NAME, 0) }

    private fun queryPurchases() = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList ?: emptyList()
    // Pending purchases are dropped, and a null receiver yields an empty list.
    private fun List<Purchase>?.getPurchasedTypesFromItems() = this?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.map { PurchaseType.fromSkuId(it.sku) } ?: emptyList()

    // Consumes every queried purchase whatever its state, and shows a toast per result with the
    // SKU and whether the response code was OK.
    fun consumeAllPurchases() {
        val purchases = queryPurchases()

        purchases.forEach {
            billingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(it.purchaseToken)
                .build()
            ) { billingResult, _ ->
                Toast.makeText(context, "Consumed ${it.sku}: ${billingResult.responseCode == BillingClient.BillingResponseCode.OK}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun isPurchased(type: PurchaseType): Boolean {
        val purchaseTypes = queryPurchases().getPurchasedTypesFromItems()
        // For example, owning only unlock_all makes isPurchased(UNLOCK_LAYERS) true.
        return purchaseTypes.contains(PurchaseType.UNLOCK_ALL) || purchaseTypes.contains(type)
    }

    // These getters re-query purchases on every access, so nothing is cached.
    val unlockedAll get() = isPurchased(PurchaseType.UNLOCK_ALL)
    val removedAds get() = isPurchased(PurchaseType.REMOVE_ADS)
    val unlockedGifs get() = isPurchased(PurchaseType.UNLOCK_GIFS)
    val unlockedLayers get() = isPurchased(PurchaseType.UNLOCK_LAYERS)

    fun applyPurchaseDebug(purchaseType: PurchaseType) {
        sharedPref.edit().putBoolean(purchaseType.skuId, true).apply()
    }

    fun resetDebugPurchases() {
        sharedPref.edit().apply {
            // Removes the flag for every type in one editor, written asynchronously.
            PurchaseType.values().forEach { remove(it.skuId) }
        }.apply()
    }

    companion object {
        var MAX_FREE_LAYERS = 8
            private set

        private const val SHARED_PREF_NAME = "purchase_pref"
    }
}
