/*
 * Runs the activity's updateLayerPreviewIfReady, reached through the preview cropping thread, as a
 * Runnable.
 */
package com.veltevio.animator.activity.drawing

internal class UpdateLayerPreviewRunnable(private val thread: DrawingActivity.PreviewCroppingThread) : Runnable {
    override fun run() {
        thread.activity.updateLayerPreviewIfReady()
    }
}
