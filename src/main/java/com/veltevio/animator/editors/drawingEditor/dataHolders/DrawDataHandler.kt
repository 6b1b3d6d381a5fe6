/*
 * Builds the drawing container from a DrawingSetup: an AnimContainer for an animation, otherwise a
 * single ImageContainer. It then restores the last frame and layer from the activity's drawConfig
 * and creates the ImageBuilder. The other members pass calls through to the container, the
 * ImageBuilder or the surface view. The ImageBuilder is created last because it receives this
 * handler, so the container and the selections are already set when it starts.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.ScaleHandler
import com.veltevio.animator.repository.AssetRepo

class DrawDataHandler(drawingSetup: DrawingSetup, val surfaceView: DrawingSurfaceView) {

    val drawingContainer: DrawingContainer
    val imageBuilder: ImageBuilder

    private val activity: DrawingActivity
        get() = surfaceView.activity

    init {
        val backgroundColor = surfaceView.backgroundColor

        if (drawingSetup.isAnimation()) {
            val animation = getAssetRepo().findAnimById(drawingSetup.animationId)
            drawingContainer = AnimContainer(animation, backgroundColor, getAssetRepo())
        } else {
            val layeredImage = getAssetRepo().findLayeredImageById(drawingSetup.layeredImageId)
            drawingContainer = ImageContainer(layeredImage, backgroundColor, getAssetRepo())
        }
        // The frame is restored before the layer because the layer check reads the current image
        // container, which depends on the frame. For a single image this is skipped.
        getAnimContainer()?.setFramePosition(activity.drawConfig.latestFrame)

        val latestLayer = activity.drawConfig.latestLayer
        // The stored layer index is used only if it fits the current image. With 3 layers, only 0
        // to 2 are selected, and anything else keeps the existing selection.
        if (latestLayer >= 0 && latestLayer < getCurrentImageContainer().layerContainers.size)
            getCurrentImageContainer().selectLayer(latestLayer)

        // This handler is passed while init is still running, after drawingContainer has been
        // assigned.
        imageBuilder = ImageBuilder(this)
    }

    fun clearDirtyChangesCanvas() {
        imageBuilder.clearDirtyChangesCanvas()
    }

    /**
     * Returns null when a single image is being edited.
     */
    fun getAnimContainer(): AnimContainer? = drawingContainer as? AnimContainer
    fun getAssetRepo(): AssetRepo = surfaceView.activity.assetRepo

    fun getCurrentImageContainer(): ImageContainer = drawingContainer.currentImageContainer
    fun getCurrentLayerContainer(): LayerContainer = getCurrentImageContainer().selectedLayerContainer
    fun getCurrentRestorableCanvas(): RestorableCanvas = drawingContainer.restorableCanvas

    fun getDirtyChangesBitmap(): Bitmap = imageBuilder.dirtyChangesBitmap
    fun getDirtyChangesCanvas(): Canvas = imageBuilder.dirtyChangesCanvas

    fun getHeight(): Int = drawingContainer.height

    fun getScaleHandler(): ScaleHandler = surfaceView.scaleHandler

    fun getWidth(): Int = drawingContainer.width

    fun invalidateAnimCaches() {
        // The background is invalidated before the back and front layer caches are recalculated.
        imageBuilder.invalidateBackground()
        imageBuilder.recalculateBackAndFrontLayerCaches()
    }

    fun isAnimation() : Boolean = drawingContainer is AnimContainer

    fun saveAll(): Int = drawingContainer.saveAll()

    fun setDirtyCanvasCopyOfCurrentLayer() = imageBuilder.setDirtyCanvasCopyOfCurrentLayer()
}
