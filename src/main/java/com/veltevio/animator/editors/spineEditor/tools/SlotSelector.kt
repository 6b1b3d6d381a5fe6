/*
 * Finds which slot lies under a touch point. findSelectedSlot maps the point from view to drawing
 * coordinates, then isPointInSlot maps it into each attachment's pixel space and tests bounds and
 * bitmap alpha. matrix, border and point are scratch buffers overwritten by every call.
 */
package com.veltevio.animator.editors.spineEditor.tools

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import com.veltevio.animator.editors.drawingEditor.ScaleHandler
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.AttachmentContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineDataHolder

class SlotSelector(val surfaceView: SpineSurfaceView) {
    private val matrix = Matrix()
    private val border = RectF()
    private val point = floatArrayOf(0f, 0f)

    /**
     * Inverting the attachment's absolute transform gives pixel coordinates; RectF.contains
     * excludes the right and bottom edges, so getPixel only reads coordinates below width and
     * height.
     */
    private fun isPointInSlot(attachment: AttachmentContainer, x: Float, y: Float, onlyBoundingBox: Boolean = false): Boolean {
        matrix.set(attachment.absoluteTransformMatrix)
        matrix.invert(matrix)
        point[0] = x
        point[1] = y
        matrix.mapPoints(point)
        border.set(0f, 0f, attachment.width.toFloat(), attachment.height.toFloat())
        if (!border.contains(point[0], point[1])) {
            return false
        }

        if (onlyBoundingBox) {
            return true
        }

        // Transparent pixels are not a hit unless onlyBoundingBox is set.
        return Color.alpha(attachment.bitmap.getPixel(point[0].toInt(), point[1].toInt())) > 0
    }

    /**
     * returns the last visible slot under the point, skipping [ignoredSlot]
     */
    fun findSelectedSlot(
            x: Float,
            y: Float,
            preferSelectedSlotBoundingBox: Boolean = false,
            ignoredSlot: SlotContainer? = null): SlotContainer? {
        val points = floatArrayOf(x, y)
        scaleHandler.inverseDrawMatrix.mapPoints(points)

        val selectedSlot = spineDataHolder.selectedSlot

        // The selected slot wins on its bounding box alone, even where its pixels are transparent.
        if (preferSelectedSlotBoundingBox
                && selectedSlot != null
                && isPointInSlot(selectedSlot.selectedAttachment, points[0], points[1], true)) {

            return selectedSlot
        }

        // The fold keeps the last hit, so the slot latest in visibleSlotContainers wins; the
        // result is null when nothing is hit.
        return spineDataHolder.visibleSlotContainers
                .filter { it != ignoredSlot }
                .fold<SlotContainer, SlotContainer?>(null)
                { result, slotContainer ->
                    if (isPointInSlot(slotContainer.selectedAttachment, points[0], points[1])) {
                        slotContainer
                    } else {
                        result
                    }
                }
    }

    inline val scaleHandler: ScaleHandler get() = surfaceView.scaleHandler
    inline val spineDataHolder: SpineDataHolder get() = surfaceView.spineDataHolder
}
