/*
 * Checks only the chosen animation tool button, sets the matching tool type on the surface view's
 * container, then redraws the screen.
 */
package com.veltevio.animator.activity.spineEditor

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.AnimToolType

internal class AnimToolSelector(
    private val activity: SpineEditorActivity,
    private val toolButtons: List<ToggleButton>
) : (ToggleButton) -> Unit {

    override operator fun invoke(selectedButton: ToggleButton) {
        // Every other button in the list is unchecked.
        toolButtons.forEach { it.isChecked = it == selectedButton }

        val animToolsContainer = activity.surfaceView.animToolsContainer

        // Buttons are matched by identity against views found by id; any other button throws,
        // after the check states have already changed.
        animToolsContainer.selectedToolType = when (selectedButton) {
            activity.findViewById<ToggleButton>(R.id.btnMoveAnimationPose) -> AnimToolType.MOVE_BONE_TREE
            activity.findViewById<ToggleButton>(R.id.btnScaleAnimationBones) -> AnimToolType.SCALE_BONE
            else -> throw IllegalStateException("Unknown anim tool")
        }

        activity.surfaceView.updateScreen()
    }
}
