/*
 * Holds the two animation-mode bone tools and tracks the active one; selectedToolType converts
 * between that tool instance and its AnimToolType, so callers can switch tools by type.
 */
package com.veltevio.animator.editors.spineEditor.tools

import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView

class AnimToolsContainer(val surfaceView: SpineSurfaceView) {
    val movingAnimationPoseTool = MovingBoneTool(surfaceView, animationMode = true)
    /**
     * Same tool class with scaleMode added; inScalingMode and the type mapping compare instances,
     * so these must stay distinct objects.
     */
    val scalingAnimationPoseTool = MovingBoneTool(surfaceView, animationMode = true, scaleMode = true)

    /**
     * Starts as the moving tool and changes only through the selectedToolType setter.
     */
    var selectedTool: Tool = movingAnimationPoseTool
        private set

    val inScalingMode get() = selectedTool == scalingAnimationPoseTool

    var selectedToolType: AnimToolType
        get() = when (selectedTool) {
            movingAnimationPoseTool -> AnimToolType.MOVE_BONE_TREE
            scalingAnimationPoseTool -> AnimToolType.SCALE_BONE
            else -> throw IllegalStateException("Unknown anim tool")
        }
        set(newTool) {
            selectedTool = when (newTool) {
                AnimToolType.MOVE_BONE_TREE -> movingAnimationPoseTool
                AnimToolType.SCALE_BONE -> scalingAnimationPoseTool
            }
        }
}
