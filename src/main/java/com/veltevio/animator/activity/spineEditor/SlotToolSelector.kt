/*
 * Serves as the click handler for the slot tool toggle buttons. It checks only the pressed button
 * and sets the matching tool type on the surface view's slot tools container.
 */
package com.veltevio.animator.activity.spineEditor

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.SlotToolType

class SlotToolSelector(val activity: SpineEditorActivity, val toolButtons: List<ToggleButton>) : (ToggleButton) -> Unit {
    override fun invoke(selectedButton: ToggleButton){
        toolButtons.forEach {
            it.isChecked = it==selectedButton
        }

        activity.surfaceView.slotToolsContainer
            .selectedToolType = when (selectedButton) {
            activity.findViewById<ToggleButton>(R.id.btnMoveAttachment) -> SlotToolType.TRANSFORM_TOOL
            // Buttons are matched against the views found by id. An unmatched button throws, but
            // only after the checked states have already changed.
            activity.findViewById<ToggleButton>(R.id.btnMergeSlots) -> SlotToolType.SLOT_MERGE_TOOL
            else -> throw IllegalStateException("Unknown slot tool")
        }
    }
}
