/*
 * Keeps the editable state of one layered image: a LayerContainer per layer, in the same order as
 * layeredImage.layers, plus the index of the selected layer. Add, duplicate, remove, move and
 * merge change the container list and the persisted layer list together under the instance lock,
 * so one position means the same layer in both. Drawing goes to the selected layer's
 * RestorableCanvas. builtImage flattens the visible layers over the background color and is cached
 * until invalidateBuiltImageCache is called. saveAll writes changed layer bitmaps and, when
 * needed, the flattened PNG.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect

import com.veltevio.animator.editors.drawUtils.copy
import com.veltevio.animator.editors.drawUtils.makeFilledBitmap
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.LayeredImage
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.commonUtils.logDebug
import com.veltevio.animator.utils.commonUtils.move
import com.veltevio.animator.utils.realmUtils.transaction

import java.io.FileOutputStream

class ImageContainer(
    val layeredImage: LayeredImage,
    val backgroundColor: Int,
    val assetRepo: AssetRepo
) : DrawingContainer {
    val layers: List<Layer> get() = layeredImage.layers

    /**
     * Built once from the layers at construction. Every later structural change must repeat the
     * matching change in layeredImage.layers, because the same position is used to index both
     * lists.
     */
    val layerContainers = layeredImage.layers.map { layer ->
        LayerContainer(layer, assetRepo.assetsDir)
    }.toMutableList()

    @Volatile
    var selectedLayerPosition: Int = layers.indexOfLast { it.isVisible }.let { if (it != -1) it else layers.size - 1 }
        private set

    fun selectLayer(position: Int) = synchronized(this) {
        selectedLayerPosition = position
    }

    override val currentImageContainer get() = this

    /**
     * Returns a copy of the list of containers that are not in crop edit state.
     * All layers are moved to cropped state.
     * NOTE: only one function should able to call this method at a time.
     */
    @Synchronized
    fun getSynchronizedUncroppedAndReset(): List<LayerContainer> {
        // Returns only containers not yet in crop state and flags them as cropped. A second call
        // therefore returns only containers whose isCropped was set back to false in between.
        val list = layerContainers.filter {
            !it.isCropped
        }
        list.forEach {
            it.isCropped = true
        }
        return list
    }

    fun addLayer(position: Int) = synchronized(this) {
        // Transparent bitmap the size of the image. It is passed to the container as preloaded, so
        // no file is decoded for the new layer.
        val newLayerImg = makeFilledBitmap(width, height, Color.TRANSPARENT)
        val layer = assetRepo.transaction {
            addNewLayer(layeredImage, width, height, position, newLayerImg)
        }
        LayerContainer(layer, assetRepo.assetsDir, newLayerImg).also {
            // Inserted at the same position as the persisted layer, so both lists stay aligned.
            layerContainers.add(position, it)
            selectedLayerPosition = position
        }
    }

    fun duplicateLayer(position: Int) = synchronized(this) {
        val oldContainer = layerContainers[position]
        val newLayerImg = oldContainer.bitmap.copy()
        val layer = assetRepo.transaction {
            duplicateLayer(layeredImage, position, newLayerImg)
        }
        LayerContainer(layer, assetRepo.assetsDir, newLayerImg).also {
            it.isCropped = oldContainer.isCropped
            // Copied so the two containers do not share one mutable Rect.
            it.cropRect = Rect(oldContainer.cropRect)
            // The duplicate goes directly above the original and becomes the selected layer.
            layerContainers.add(position + 1, it)
            selectedLayerPosition = position + 1
        }
    }

    override val width get() = layeredImage.width
    override val height get() = layeredImage.height

    override val restorableCanvas: RestorableCanvas get() = selectedLayerContainer.restorableCanvas

    val selectedLayerContainer: LayerContainer get() = synchronized(this) { layerContainers[selectedLayerPosition] }

    fun hasNextVisibleLayer() = indexOfNextVisibleLayer() != -1

    fun hasPrevVisibleLayer() = indexOfPrevVisibleLayer() != -1

    fun indexOfNextVisibleLayer(): Int {
        // Scans upward from the selected index and returns -1 when no visible layer lies above it.
        for (i in selectedLayerPosition + 1 until layerContainers.size)
            if (layerContainers[i].layer.isVisible)
                return i
        return -1
    }

    fun indexOfPrevVisibleLayer(): Int {
        for (i in selectedLayerPosition - 1 downTo 0)
            if (layerContainers[i].layer.isVisible)
                return i
        return -1
    }

    val isFirstSelected get() = selectedLayerPosition == 0
    val isLastSelected get() = selectedLayerPosition == layerContainers.size - 1

    /**
     * Removes layer with [position] from image. User's drawings on the layer become lost.
     */
    fun removeLayer(position: Int) = synchronized(this) {
        // Throws IllegalStateException, so an image always keeps at least one layer.
        check(layerContainers.size > 1) { "Tried to remove the last layer in the image." }
        layerContainers.removeAt(position)
        val layer = layeredImage.transaction {
            layers.removeAt(position)
        }
        assetRepo.removeLayer(layer)
        logDebug("layer at $position is ${layeredImage.layers.getOrNull(position)}")
        // Keeps the same layer selected when a layer below it is removed, and clamps the index
        // when the selected last layer is removed. With three layers, selected 2, removing 2
        // leaves size 2, so the index drops to 1. With selected 0, removing 2 leaves it at 0.
        if (selectedLayerPosition > position || selectedLayerPosition == layerContainers.size)
            selectedLayerPosition--
        logDebug("updated selected position $selectedLayerPosition")
    }

    fun moveLayer(pos1: Int, pos2: Int) = synchronized(this) {
        // Captured before the move, so the selection follows that layer to its new index.
        val selectedLayerContainer = selectedLayerContainer
        move(layerContainers, pos1, pos2)
        layeredImage.transaction {
            move(layers, pos1, pos2)
        }
        selectedLayerPosition = layerContainers.indexOf(selectedLayerContainer)
    }

    /**
     * [srcPosition] layer is drawn onto [dstPosition] layer and then removed.
     */
    fun mergeLayers(srcPosition: Int, dstPosition: Int) = synchronized(this) {
        val srcContainer = layerContainers[srcPosition]
        val dstContainer = layerContainers[dstPosition]
        dstContainer.restorableCanvas.performAction(BitmapAction(srcContainer.restorableCanvas.mainBitmap))
        // calculate cropRect
        val dstCropRect = dstContainer.cropRect
        val srcCropRect = srcContainer.cropRect
        // A missing destination rect takes the source rect. When both exist, union grows the
        // destination rect in place to cover both.
        if (dstCropRect == null) dstContainer.cropRect = srcCropRect
        else if (srcCropRect == null) dstContainer.cropRect = dstCropRect
        else dstCropRect.union(srcCropRect)

        // Removal comes last, so both positions above still refer to the original indices. The
        // nested synchronized call re-enters the same lock, and removeLayer also corrects the
        // selection.
        removeLayer(srcPosition)
    }

    // draws image using cached container bitmaps and save it to builtImageCached
    private var isBuiltImageDirty = true
    private val builtImageCached = Bitmap.createBitmap(layeredImage.width, layeredImage.height, Bitmap.Config.ARGB_8888)
    private val builtImageCanvas = Canvas(builtImageCached)
    private fun buildFrameImage(): Bitmap {
        // SRC replaces every pixel, alpha included, so nothing from the previous build remains.
        // Layers are then drawn in list order, so higher indices land on top.
        builtImageCanvas.drawColor(backgroundColor, PorterDuff.Mode.SRC)
        isBuiltImageDirty = false
        layerContainers.forEach { container ->
            if (container.layer.isVisible) {
                builtImageCanvas.drawBitmap(container.restorableCanvas.mainBitmap, 0f, 0f, null)
            }
        }
        return builtImageCached
    }

    /**
     * Rebuilt only when dirty, and only invalidateBuiltImageCache sets that flag, so callers must
     * call it after changing any layer.
     */
    val builtImage: Bitmap get() = if (isBuiltImageDirty) buildFrameImage() else builtImageCached
    private fun saveBuiltImage() {
        val file = layeredImage.builtImageReq.getFile(assetRepo.assetsDir)
        FileOutputStream(file).use { builtImage.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    fun invalidateBuiltImageCache() { isBuiltImageDirty = true }

    /**
     * Snapshot of (id, visibility) pairs in layer order. Comparing against it detects toggled,
     * reordered, added and removed layers.
     */
    private var lastSavedLayersState = layers.map { Pair(it.id, it.isVisible) }
    fun getUnsavedLayerContainers() = layerContainers.filter { !it.isSaved }

    override fun saveAll(): Int {
        val unsavedLayerContainers = getUnsavedLayerContainers()
        var sum = unsavedLayerContainers.map { it.saveImage() }.sum()
        // Save built image if layer images or visibility has changed
        val layerVisibility = layers.map { Pair(it.id, it.isVisible) }
        // The result is the number of files written. Two changed layers give 2, plus 1 for the
        // built image, making 3. A visibility toggle alone gives 1.
        if (sum > 0 || layerVisibility != lastSavedLayersState) {
            sum++
            saveBuiltImage()
            lastSavedLayersState = layerVisibility
        }
        return sum
    }

    companion object {
        private val invisibleLayerPaint = Paint().apply {
            alpha = 50
        }
    }
}
