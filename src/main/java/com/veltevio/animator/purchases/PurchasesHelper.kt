/*
 * Keeps the app's stored record of bought in-app products in step with Play Billing. The
 * BillingClient is built with a listener that re-queries in-app purchases whenever purchases
 * change, and updatePurchasesAsync connects and runs the same query once setup finishes. Each
 * query acknowledges unacknowledged purchases and writes the purchased product types into
 * PurchasePreferences. consumeAllPurchasesAsync instead consumes every returned purchase and
 * resets the preferences, and endConnection closes the client.
 */
package com.veltevio.animator.purchases

import android.content.Context
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.preferences.PurchaseType
import com.veltevio.animator.utils.commonUtils.logDebug

class PurchasesHelper(val context: Context) {

    companion object {
        /**
         * Runs the in-app purchase query on the given client and passes its list, which can be
         * null, on for acknowledgment and storage.
         */
        fun updatePurchasePreferences(
            billingClient: BillingClient,
            purchasePreferences: PurchasePreferences
        ) {
            // query for purchases
            val purchasesListQueryResult =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val purchases = purchasesListQueryResult.purchasesList
            updatePrefFromPurchases(purchases, billingClient, purchasePreferences)
        }

        private fun updatePrefFromPurchases(
            purchases: List<Purchase>?,
            billingClient: BillingClient,
            purchasePreferences: PurchasePreferences
        ) {
            // A null list leaves the stored preferences untouched, while an empty list stores an
            // empty set of purchased types.
            if (purchases != null) {
                for (purchase in purchases) {
                    // Acknowledge purchase
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()
                        // Acknowledgment completes asynchronously and its result is only logged,
                        // with response code 0 counting as success.
                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams
                        ) { billingResult ->
                            logDebug(
                                "Acknowledged ${purchase.sku}: ${billingResult.responseCode == 0}"
                            )
                        }
                    }
                }
                // Only purchases in the PURCHASED state are stored, and SKUs for which
                // fromSkuIdSafe gives null are dropped by mapNotNull.
                val purchasedTypes = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .mapNotNull { PurchaseType.fromSkuIdSafe(it.sku) }
                logDebug("Updated Purchased types: ${purchasedTypes.joinToString { it.skuId }}")
                purchasePreferences.purchasedTypes = purchasedTypes
            }

        }
    }
    /**
     * Initialized before the listener and client so that their callbacks find it ready.
     */
    val purchasePreferences = PurchasePreferences(context)
    /**
     * The listener ignores the delivered result and purchases and re-queries instead, so every
     * purchase update goes through the same path as updatePurchasesAsync.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { _, _ ->
        updatePurchasePreferences(billingClient, purchasePreferences)
    }

    /**
     * enablePendingPurchases is set before build, as the billing library expects for this client.
     */
    internal val billingClient: BillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
        .enablePendingPurchases().build()

    fun endConnection() {
        billingClient.endConnection()
    }

    fun updatePurchasesAsync() {
        billingClient.startConnection(object : BillingClientStateListener {
            // Nothing happens on disconnect, so preferences keep their last values until the next
            // successful setup.
            override fun onBillingServiceDisconnected() {
            }

            // The query runs whatever response code the setup reports.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                updatePurchasePreferences(
                    billingClient, purchasePreferences
                )
            }

        })
    }

    fun consumeAllPurchasesAsync() {
        // convenient method to consume all purchases and clear the skus
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val purchaseQueryResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                // A null list ends here without resetting preferences.
                val purchasesList = purchaseQueryResult.purchasesList ?: return
                purchasesList.forEach { purchase ->
                    val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(
                        purchase.purchaseToken
                    ).build()

                    // Each consumption reports back separately, showing a toast and a log line
                    // with whether its response code was OK.
                    billingClient.consumeAsync(
                        consumeParams
                    ) { billingResult, _ ->
                        val snackbarMessage =
                            "Consumed ${purchase.sku}: ${billingResult.responseCode == BillingClient.BillingResponseCode.OK}"
                        Toast.makeText(
                            context,
                            snackbarMessage,
                            Toast.LENGTH_SHORT
                        ).show()
                        logDebug(snackbarMessage)
                    }
                }
                // Runs right after the consume requests are sent, so preferences are cleared
                // before the callbacks report.
                purchasePreferences.resetAll()
            }
        })


    }
}
