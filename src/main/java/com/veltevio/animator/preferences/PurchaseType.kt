/*
 * Maps purchases to SKU ids, which are the lower-cased constant names such as "unlock_gifs", and
 * maps ids back by upper-casing them.
 */
package com.veltevio.animator.preferences

enum class PurchaseType {
    UNLOCK_ALL,
    REMOVE_ADS,
    UNLOCK_GIFS,
    UNLOCK_LAYERS;

    val skuId = name.lowercase()

    companion object {
        fun fromSkuId(skuId: String) = PurchaseType.valueOf(skuId.uppercase())

        // Returns null instead of throwing when an id matches no constant.
        fun fromSkuIdSafe(skuId: String): PurchaseType? {
            return try {
                fromSkuId(skuId)
            } catch (iae: IllegalArgumentException) {
                null
            }
        }
    }
}
