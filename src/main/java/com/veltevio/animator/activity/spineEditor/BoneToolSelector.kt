/*
 * Checks only the chosen bone tool button and sets the matching bone tool type on the surface
 * view's container, without redrawing the screen.
 */
package com.veltevio.animator.activity.spineEditor

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.BoneToolType

internal class BoneToolSelector(
    private val activity: SpineEditorActivity,
    private val toolButtons: List<ToggleButton>
) : (ToggleButton) -> Unit {

    override operator fun invoke(selectedButton: ToggleButton) {
        toolButtons.forEach { it.isChecked = it == selectedButton }

        // Buttons are matched by identity against views found by id; a button other than the three
        // known ones throws after the check states have changed.
        activity.surfaceView.boneToolsContainer.selectedToolType = when (selectedButton) {
            activity.findViewById<ToggleButton>(R.id.btnDrawBones) -> BoneToolType.DRAW_BONE
            activity.findViewById<ToggleButton>(R.id.btnMoveOneBone) -> BoneToolType.MOVE_ONE_BONE
            activity.findViewById<ToggleButton>(R.id.btnMoveBoneTree) -> BoneToolType.MOVE_BONE_TREE
            else -> throw IllegalStateException("Unknown bone tool")
        }
    }
}
