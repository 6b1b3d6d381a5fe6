/*
 * Checks one anim tool button, sets the matching anim tool type on the surface view, then redraws.
 * Each anim tool button's click listener shares one instance of this selector.
 */
package com.veltevio.animator.activity.spine

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.AnimToolType

class AnimToolSelector(
    private val activity: SpineEditorActivity,
    private val toolButtons: List<ToggleButton>
): (ToggleButton) -> Unit {
    override fun invoke(selected: ToggleButton) {
        // Only the selected button ends up checked, even if the click had just toggled it off. If
        // that button is not in the list, every listed button is unchecked.
        for (b in toolButtons) b.isChecked = b == selected
        activity.surfaceView.animToolsContainer.selectedToolType =
            when(selected) {
                // Buttons are matched by identity against views looked up by id. An unmatched
                // button throws after the checked states have already changed.
                activity.findViewById<ToggleButton>(R.id.btnMoveAnimationPose) -> AnimToolType.MOVE_BONE_TREE
                activity.findViewById<ToggleButton>(R.id.btnScaleAnimationBones) -> AnimToolType.SCALE_BONE
                else -> throw IllegalStateException("Unknown anim tool")
            }
        // Only this selector redraws after changing the tool. The bone and slot selectors do not.
        activity.surfaceView.updateScreen()
    }
}
