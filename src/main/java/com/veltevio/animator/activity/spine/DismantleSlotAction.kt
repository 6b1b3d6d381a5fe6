/*
 * When invoked, dismantles the surface view's selected slot through the listener's activity.
 */
package com.veltevio.animator.activity.spine

class DismantleSlotAction(private val listener: DismantleSlotListener): () -> Unit {
    override fun invoke() {
        listener.activity.surfaceView.dismantleSelectedSlot()
    }
}
