/*
 * Forwards a boolean toggle straight into the bucket fill tool's backgroundEraser flag as a
 * function object.
 */
package com.veltevio.animator.activity.drawing

import com.veltevio.animator.editors.drawingEditor.tools.BucketFillDrawer

internal class BackgroundEraserCallback(private val bucketFillDrawer: BucketFillDrawer) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        bucketFillDrawer.backgroundEraser = value
    }
}
