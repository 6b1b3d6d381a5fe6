/*
 * Runnable that asks the cropping thread's activity to refresh the layer preview, if it is ready.
 */
package com.veltevio.animator.activity

internal class UpdateLayerPreviewRunnable(private val thread: DrawingActivity.PreviewCroppingThread) : Runnable {

    override fun run() {
        thread.activity.updateLayerPreviewIfReady()
    }
}
