/*
 * Appends the given slot to a spine's slot list and returns the result of the list's add call.
 */
package com.veltevio.animator.activity.spineEditor

import com.veltevio.animator.model.spine.Slot
import com.veltevio.animator.model.spine.Spine

internal class AddSlotAction(
    private val slot: Slot
) : (Spine) -> Boolean {

    override operator fun invoke(spine: Spine)=spine.slots.add(slot)
}
