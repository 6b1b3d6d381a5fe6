/*
 * Composes the drawing editor's layered picture into off-screen bitmaps: caches of the visible
 * layers below and above the selected layer, a lightened copy of the previous animation frame, and
 * a scratch bitmap of in-progress changes. Callers run recalculateBackAndFrontLayerCaches after
 * the layer selection, visibility or content changes, and the draw methods then paint those caches
 * around the selected layer. The draw methods skip a cache when isBackLayersCacheValid or
 * isFrontLayersCacheValid says there is nothing on that side. The previous-frame background is
 * rebuilt lazily on read until invalidateBackground marks it stale.
 * buildImageWithShiftToDirtyChanges stacks background, layers and a shifted image into the scratch
 * bitmap, touching only the transformed screen rect.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color.TRANSPARENT
import android.graphics.Color.WHITE
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect

import com.veltevio.animator.editors.drawUtils.clear
import com.veltevio.animator.editors.drawUtils.drawBitmap
import com.veltevio.animator.editors.drawingEditor.ScaleHandler

/**
 * The image-sized bitmaps take their size from drawDataHandler once, when this object is
 * constructed.
 */
class ImageBuilder(val drawDataHandler: DrawDataHandler) {
    val dirtyChangesBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val dirtyChangesCanvas = Canvas(dirtyChangesBitmap)
    /**
     * Starts as a 1x1 bitmap; updateScreenSize replaces it and its canvas together, and the
     * private setters keep the pair from being swapped separately.
     */
    var screenBackBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        private set
    var screenBackCanvas = Canvas(screenBackBitmap)
        private set

    val backLayersBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val backLayersCanvas = Canvas(backLayersBitmap)
    val frontLayersBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val frontLayersCanvas = Canvas(frontLayersBitmap)

    private var isBackgroundBitmapValid = false
    private val backgroundBitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val backgroundCanvas = Canvas(backgroundBitmapCache)


    private val prevFramePaint = Paint().apply {
        // The filter multiplies each RGB channel by 0xFF, leaving it unchanged, then adds 0x99
        // (153), capped at 255, so black becomes grey 153 and the previous frame shows lighter
        // under the current one.
        colorFilter = LightingColorFilter(WHITE, 0x999999)
    }


    /**
     * These getters query the handler on every access, so a change of current image, scale or
     * restorable canvas is picked up without notifying this class.
     */
    private inline val width: Int
        get() = drawDataHandler.getWidth()
    private inline val height: Int
        get() = drawDataHandler.getHeight()
    private inline val imageContainer
        get() = drawDataHandler.getCurrentImageContainer()
    private inline val scaleHandler: ScaleHandler
        get() = drawDataHandler.getScaleHandler()
    private inline val drawMatrix
        get() = drawDataHandler.getScaleHandler().drawMatrix

    private inline val currentRestorableCanvas
        get() = drawDataHandler.getCurrentRestorableCanvas()
    private inline val animContainer
        get() = drawDataHandler.getAnimContainer()

    // recalculates cached bitmaps of the layers below and above the selected one
    fun recalculateBackAndFrontLayerCaches() {
        val selectedLayerPosition = imageContainer.selectedLayerPosition
        // With four layers and position 2, layers 0 and 1 fill the back cache and layer 3 fills
        // the front cache. A side with nothing to cache is left uncleared, and readers check the
        // validity methods before using it.
        if (selectedLayerPosition != 0) {
            backLayersCanvas.clear()
            // The sequence keeps list order, so lower layers are drawn first and upper ones
            // composite over them.
            imageContainer.layerContainers.asSequence().take(selectedLayerPosition).forEach { layerContainer ->
                if (layerContainer.layer.isVisible)
                    backLayersCanvas.drawBitmap(layerContainer.bitmap)
            }

        }
        if (selectedLayerPosition != imageContainer.layerContainers.size - 1) {
            frontLayersCanvas.clear()
            imageContainer.layerContainers.asSequence().drop(selectedLayerPosition + 1).forEach { layerContainer ->
                if (layerContainer.layer.isVisible)
                    frontLayersCanvas.drawBitmap(layerContainer.bitmap)
            }
        }
    }

    fun setDirtyCanvasCopyOfCurrentLayer() {
        val transformedRect = scaleHandler.screenRectTransformed
        // Only the visible area is cleared and copied, so pixels outside it keep whatever the
        // scratch bitmap held before.
        dirtyChangesCanvas.clear(transformedRect)
        dirtyChangesCanvas.drawBitmap(currentRestorableCanvas.mainBitmap, transformedRect, transformedRect, null)
    }

    private val screenRectShifted = Rect()

    fun buildImageWithShiftToDirtyChanges(shiftX: Int, shiftY: Int, shiftAllLayers: Boolean) {
        val tempCanvas = dirtyChangesCanvas
        val rect = scaleHandler.screenRectTransformed
        screenRectShifted.set(rect)
        // The source rect moves opposite to the shift, so content lands displaced by (+shiftX,
        // +shiftY). For example, a shift of (10, 0) reads from 10 px further left and shows the
        // image 10 px to the right.
        screenRectShifted.offset(-shiftX, -shiftY)
        tempCanvas.clear(rect, imageContainer.backgroundColor)

        tempCanvas.drawBitmap(
            backgroundBitmap,
            rect, rect,
            null
        )

        // When true, the whole built image moves; otherwise only the current layer moves while the
        // back and front caches stay put, in stacking order.
        if (shiftAllLayers) {
            tempCanvas.drawBitmap(
                imageContainer.builtImage,
                screenRectShifted, rect,
                null
            )
        } else {
            drawBackLayers(tempCanvas, rect)
            tempCanvas.drawBitmap(
                currentRestorableCanvas.mainBitmap,
                screenRectShifted, rect,
                null
            )
            drawFrontLayers(tempCanvas, rect)
        }
    }

    fun clearDirtyChangesCanvas() {
        val rect = scaleHandler.screenRectTransformed
        dirtyChangesCanvas.clear(rect)
    }


    // draws to current operating canvas back layers - cached
    private fun drawBackLayers(screenCanvas: Canvas, drawRect: Rect) {
        if (isBackLayersCacheValid()) screenCanvas.drawBitmap(backLayersBitmap, drawRect, drawRect, null)
    }

    // draws layers above the current one
    fun drawAfterCurrentLayer(screenCanvas: Canvas) {
        // The Matrix overloads map cached image-space bitmaps through the current zoom and pan.
        // The Rect overloads copy 1:1 within image space.
        drawFrontLayers(screenCanvas, drawMatrix)
    }

    /**
     * In animation mode the previous frame goes beneath all layers. Passing false lets the caller
     * draw the selected layer itself.
     */
    fun drawUntilCurrentLayer(screenCanvas: Canvas, withCurrentLayer: Boolean = true) {
        if (drawDataHandler.isAnimation()) screenCanvas.drawBitmap(backgroundBitmap, drawMatrix)
        drawBackLayers(screenCanvas, drawMatrix) // draw prev layers
        val layerContainer = imageContainer.selectedLayerContainer
        if (withCurrentLayer && layerContainer.layer.isVisible)
            screenCanvas.drawBitmap(layerContainer.bitmap, drawMatrix) // draw current layer
    }

    private fun drawFrontLayers(screenCanvas: Canvas, drawRect: Rect) {
        if (isFrontLayersCacheValid()) screenCanvas.drawBitmap(frontLayersBitmap, drawRect, drawRect, null)
    }

    private fun drawBackLayers(screenCanvas: Canvas, drawMatrix: Matrix) {
        if (isBackLayersCacheValid()) screenCanvas.drawBitmap(backLayersBitmap, drawMatrix, null)
    }

    private fun drawFrontLayers(screenCanvas: Canvas, drawMatrix: Matrix) {
        if (isFrontLayersCacheValid()) screenCanvas.drawBitmap(frontLayersBitmap, drawMatrix, null)
    }

    // invalidates anim background drawn layers from prev frames
    fun invalidateBackground() {
        isBackgroundBitmapValid = false
    }

    val backgroundBitmap: Bitmap
        get() {
            return if (isBackgroundBitmapValid) backgroundBitmapCache
            else updateBackgroundBitmap()
        }

    // updates cached background composite bitmap and returns it
    private fun updateBackgroundBitmap(): Bitmap {
        backgroundCanvas.drawColor(TRANSPARENT, PorterDuff.Mode.CLEAR) // clear bitmap
        // Without an anim container or previous frame the cache stays transparent, yet it is still
        // marked valid until the next invalidateBackground.
        animContainer?.getPreviousFrameImage()?.let {
            backgroundCanvas.drawBitmap(it, 0f, 0f, prevFramePaint)
        }
        isBackgroundBitmapValid = true
        return backgroundBitmapCache
    }

    fun isFrontLayersCacheValid(): Boolean {
        return !imageContainer.isLastSelected
    }

    fun isBackLayersCacheValid(): Boolean {
        return !imageContainer.isFirstSelected
    }

    /**
     * Only the screen-sized pair is replaced; the image-sized bitmaps keep their dimensions.
     */
    fun updateScreenSize(screenWidth: Int, screenHeight: Int) {
        screenBackBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        screenBackCanvas = Canvas(screenBackBitmap)
    }
}
