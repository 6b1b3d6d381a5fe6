/*
 * Passes an integer straight to the bucket fill tool's tolerance with no range check.
 */
package com.veltevio.animator.activity.drawing

import com.veltevio.animator.editors.drawingEditor.tools.BucketFillDrawer

internal class ToleranceCallback(private val bucketFillDrawer: BucketFillDrawer) : (Int) -> Unit {
    override fun invoke(value: Int) {
        bucketFillDrawer.tolerance = value
    }
}
