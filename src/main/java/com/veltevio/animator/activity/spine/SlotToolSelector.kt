/*
 * Checks one slot tool button and sets the surface view's slot tool type to match. Each slot tool
 * listener shares one instance, and no redraw follows.
 */
package com.veltevio.animator.activity.spine

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.SlotToolType

class SlotToolSelector(
    private val activity: SpineEditorActivity,
    private val toolButtons: List<ToggleButton>
): (ToggleButton) -> Unit {
    override fun invoke(selected: ToggleButton) {
        // Only the selected button stays checked, even if the click had toggled it off.
        for (b in toolButtons) b.isChecked = b == selected
        activity.surfaceView.slotToolsContainer.selectedToolType =
            when (selected) {
                // Matching is by identity against views looked up by id. Other buttons throw after
                // the checks have changed.
                activity.findViewById<ToggleButton>(R.id.btnMoveAttachment) -> SlotToolType.TRANSFORM_TOOL
                activity.findViewById<ToggleButton>(R.id.btnMergeSlots) -> SlotToolType.SLOT_MERGE_TOOL
                else -> throw IllegalStateException("Unknown slot tool")
            }
    }
}
