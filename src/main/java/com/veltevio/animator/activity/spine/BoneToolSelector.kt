/*
 * Checks one bone tool button and sets the surface view's bone tool type to match. Each bone tool
 * listener shares one instance, and no redraw follows.
 */
package com.veltevio.animator.activity.spine

import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.BoneToolType

class BoneToolSelector(
    private val activity: SpineEditorActivity,
    private val toolButtons: List<ToggleButton>
): (ToggleButton) -> Unit {
    override fun invoke(selected: ToggleButton) {
        // Only the selected button stays checked, even if the click had toggled it off, so the
        // group acts like a radio group.
        for(b in toolButtons) b.isChecked = b == selected
        activity.surfaceView.boneToolsContainer.selectedToolType =
            when(selected) {
                // Matching is by identity against views looked up by id. Any other button throws,
                // and the check states are already updated when it does.
                activity.findViewById<ToggleButton>(R.id.btnDrawBones) -> BoneToolType.DRAW_BONE
                activity.findViewById<ToggleButton>(R.id.btnMoveOneBone) -> BoneToolType.MOVE_ONE_BONE
                activity.findViewById<ToggleButton>(R.id.btnMoveBoneTree) -> BoneToolType.MOVE_BONE_TREE
                else -> throw IllegalStateException("Unknown bone tool")
            }
    }
}
