/*
 * Lets the user drag the picture to a new offset. While dragging, it previews the shifted image in
 * the dirty-changes layer with a green outline of the picture bounds. Drag distance in screen
 * pixels is converted to picture units through inverseScale and accumulates in savedShiftX/Y
 * across drags until reset. Nothing is committed until submit applies one ShiftAction, built over
 * the dirty canvas, to the current layer or to every layer.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP

import com.veltevio.animator.editors.drawUtils.expand
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView

class ImageShifter(val surfaceView: DrawingSurfaceView): CompoundDrawer {

    private val shiftRectPaint = Paint().apply {
        color = Color.GREEN
        strokeWidth = 6f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused on every redraw instead of allocating a rect per move.
     */
    private val shiftImageRect = RectF()
    private var startX = 0f
    private var startY = 0f

    /**
     * Offset in picture pixels built up over completed drags.
     */
    private var savedShiftX = 0
    private var savedShiftY = 0

    var shiftAllLayers = false

    private val inverseScale get() = surfaceView.scaleHandler.inverseRealScale

    /**
     * Offsets the picture bounds, maps them to screen space, then grows them by half the stroke so
     * the 6 px line sits outside the image.
     */
    private fun updateScreen(shiftX: Int, shiftY: Int) {
        shiftImageRect.set(0f, 0f, surfaceView.pictureWidth.toFloat(), surfaceView.pictureHeight.toFloat())
        shiftImageRect.offset(shiftX.toFloat(), shiftY.toFloat())
        surfaceView.drawMatrix.mapRect(shiftImageRect)
        shiftImageRect.expand(shiftRectPaint.strokeWidth/2)

        surfaceView.imageBuilder.buildImageWithShiftToDirtyChanges(shiftX, shiftY, shiftAllLayers)
        surfaceView.updateScreen(drawBackAndFrontLayers = false, drawCurrentLayer = false, drawDirtyChanges = true) {
            it.drawRect(shiftImageRect, shiftRectPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            ACTION_MOVE -> {
                // The preview is the saved offset plus the drag in progress: dragging 100 px at
                // inverseScale 0.5 with 10 saved gives 60.
                updateScreen(((event.x - startX)*inverseScale + savedShiftX).toInt(),
                        ((event.y - startY)*inverseScale + savedShiftY).toInt())
            }
            ACTION_UP -> {
                // Each drag is truncated to whole pixels before being added.
                savedShiftX += ((event.x - startX)*inverseScale).toInt()
                savedShiftY += ((event.y - startY)*inverseScale).toInt()
                updateScreen(savedShiftX, savedShiftY)
            }
        }
        return true
    }

    /**
     * Only zeroes the offset; it does not redraw.
     */
    override fun reset() {
        savedShiftX = 0
        savedShiftY = 0
    }

    override fun submit() {
        // The same action instance is performed on each layer.
        val action = ShiftAction(savedShiftX,
                savedShiftY,
                surfaceView.drawDataHandler.getDirtyChangesCanvas(),
                surfaceView.drawDataHandler.getDirtyChangesBitmap()
        )
        if (shiftAllLayers) {
            surfaceView.getCurrentImageContainer().layerContainers.forEach {
                it.restorableCanvas.performAction(action)
            }
        } else {
            surfaceView.getCurrentRestorableCanvas().performAction(action)
        }
        surfaceView.updateState()
    }

    override fun updateScreen() = updateScreen(savedShiftX, savedShiftY)
}
