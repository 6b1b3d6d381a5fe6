/*
 * Passes a tolerance value straight to the bucket fill tool through setTolerance.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.editors.drawingEditor.tools.BucketFillDrawer

class ToleranceCallback(private val bucketFillDrawer: BucketFillDrawer) : (Int) -> Unit {

    override fun invoke(tolerance: Int) {
        bucketFillDrawer.setTolerance(tolerance)
    }
}
