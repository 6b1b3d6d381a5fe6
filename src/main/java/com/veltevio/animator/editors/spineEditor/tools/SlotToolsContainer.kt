/*
 * Holds the slot selector and two TransformSlotTool instances, one with the merge flag set, and
 * tracks which is active. selectSlotTool and the selectedToolType setter do the same mapping. The
 * getter maps back by comparing against the two instances and throws if selectedTool was assigned
 * any other Tool.
 */
package com.veltevio.animator.editors.spineEditor.tools

import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView

class SlotToolsContainer(val surfaceView: SpineSurfaceView) {
    val slotSelector = SlotSelector(surfaceView)
    val transformTool = TransformSlotTool(surfaceView, false)
    val slotMergeTool = TransformSlotTool(surfaceView, true)
    var selectedTool: Tool = transformTool

    fun selectSlotTool(type: SlotToolType) {
        selectedTool = when (type) {
            SlotToolType.TRANSFORM_TOOL -> transformTool
            SlotToolType.SLOT_MERGE_TOOL -> slotMergeTool
        }
    }

    var selectedToolType: SlotToolType
        get() {
            return when (selectedTool) {
                transformTool -> SlotToolType.TRANSFORM_TOOL
                slotMergeTool -> SlotToolType.SLOT_MERGE_TOOL
                else -> throw IllegalStateException("Unknown slot tool")
            }
        }
        set(value) {
            selectedTool = when (value) {
                SlotToolType.TRANSFORM_TOOL -> transformTool
                SlotToolType.SLOT_MERGE_TOOL -> slotMergeTool
            }
        }
}
