/*
 * Adds the held slot to a spine's slots and returns the result of the add call.
 */
package com.veltevio.animator.activity.spine

import com.veltevio.animator.model.spine.Slot
import com.veltevio.animator.model.spine.Spine

class AddSlotAction(private val slot: Slot): (Spine) -> Boolean {
    override fun invoke(spine: Spine) = spine.slots.add(slot)
}
