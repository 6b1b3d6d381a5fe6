/*
 * Lists the in-app products, each with a SKU id that is its lowercase constant name.
 */
package com.veltevio.animator.purchases

import java.util.Locale

enum class PurchaseType {
    UNLOCK_ALL,
    REMOVE_ADS,
    UNLOCK_GIFS,
    UNLOCK_LAYERS;

    val skuId = name.toLowerCase(Locale.ROOT)

    companion object {
        // An unknown SKU throws IllegalArgumentException.
        fun fromSkuId(skuId: String) = valueOf(skuId.toUpperCase(Locale.ROOT))
    }
}
