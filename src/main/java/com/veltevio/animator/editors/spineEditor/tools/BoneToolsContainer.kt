/*
 * Creates one instance of each bone-editing tool plus a shared BoneSelector and tracks the active
 * tool; selectedToolType maps that instance to and from BoneToolType.
 */
package com.veltevio.animator.editors.spineEditor.tools

import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView

class BoneToolsContainer(val surfaceView: SpineSurfaceView) {
    val boneSelector = BoneSelector(surfaceView)
    val movingBoneTreeTool = MovingBoneTool(surfaceView)
    /**
     * Same class as movingBoneTreeTool but with moveOneBoneMode; the getter tells the two apart by
     * identity.
     */
    val movingOneBoneTool = MovingBoneTool(surfaceView, moveOneBoneMode = true)
    val drawingBoneTool = DrawingBoneTool(surfaceView)

    /**
     * Public setter: assigning a tool not created here makes the selectedToolType getter throw
     * IllegalStateException.
     */
    var selectedTool: Tool = drawingBoneTool

    var selectedToolType: BoneToolType
        get() = when (selectedTool) {
            drawingBoneTool -> BoneToolType.DRAW_BONE
            movingBoneTreeTool -> BoneToolType.MOVE_BONE_TREE
            movingOneBoneTool -> BoneToolType.MOVE_ONE_BONE
            else -> throw IllegalStateException("Unknown bone tool")
        }
        set(newTool) {
            selectedTool = when (newTool) {
                BoneToolType.DRAW_BONE -> drawingBoneTool
                BoneToolType.MOVE_BONE_TREE -> movingBoneTreeTool
                BoneToolType.MOVE_ONE_BONE -> movingOneBoneTool
            }
        }
}
