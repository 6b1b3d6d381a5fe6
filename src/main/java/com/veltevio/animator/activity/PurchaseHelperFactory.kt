/*
 * Factory function that builds a new PurchaseHelper bound to the drawing activity on each call.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.purchases.PurchaseHelper

class PurchaseHelperFactory(
    private val activity: DrawingActivity
) : () -> PurchaseHelper {

    override fun invoke(): PurchaseHelper {
        return PurchaseHelper(activity)
    }
}
