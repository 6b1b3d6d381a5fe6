/*
 * Deletes the surface's current frame, which it reaches through the listener's activity.
 */
package com.veltevio.animator.activity

internal class DeleteCurrentFrameAction(private val listener: FrameDeleteListener) : () -> Unit {

    override fun invoke() {
        listener.activity.surfaceView.deleteCurrFrame()
    }
}
