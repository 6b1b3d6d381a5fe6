/*
 * Forwards a boolean from a toggle to the bucket fill tool, switching its background eraser mode
 * on or off.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.editors.drawingEditor.tools.BucketFillDrawer

internal class BackgroundEraserCallback(private val bucketFillDrawer: BucketFillDrawer) : (Boolean) -> Unit {

    override fun invoke(backgroundEraser: Boolean) {
        bucketFillDrawer.setBackgroundEraser(backgroundEraser)
    }
}
