/*
 * When invoked, tells the surface view to crop every slot, passing true.
 */
package com.veltevio.animator.activity.spine

class CropAllSlotsAction(private val listener: MenuItemClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.surfaceView.cropAllSlots(true)
    }
}
