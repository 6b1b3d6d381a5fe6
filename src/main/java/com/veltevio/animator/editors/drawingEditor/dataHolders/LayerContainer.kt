/*
 * Holds one layer's bitmap inside a RestorableCanvas, loaded from the layer's asset file unless a
 * bitmap is supplied, along with its crop-edit state. Saving compares the canvas's action counter
 * with the value recorded at the last save and writes the PNG back only when they differ.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect

import com.veltevio.animator.model.Layer
import com.veltevio.animator.utils.realmUtils.transaction

import java.io.File
import java.io.FileOutputStream

class LayerContainer(
    val layer: Layer,
    val assetsFolder: File,
    // is used as an argument when a new bitmap is created
    preloadedBitmap: Bitmap? = null
) {
    private val file: File = layer.imageReq.getFile(assetsFolder)
    val restorableCanvas = RestorableCanvas(
        preloadedBitmap ?: decodeMutableBitmap(file)
    )

    // indicates if the image is in crop edit state
    var isCropped = false

    var cropRect: Rect? = null

    private fun decodeMutableBitmap(file: File): Bitmap {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        // A failed decode throws, so building a container for an unreadable file fails.
        if (bitmap == null) {
            throw IllegalArgumentException("Can not load image ${file.name}")
        }
        // Redrawn onto a fresh ARGB_8888 bitmap so the canvas has a mutable bitmap to draw on.
        val mutBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(mutBitmap).drawBitmap(bitmap, 0f, 0f, null)
        return mutBitmap
    }

    val bitmap get() = restorableCanvas.mainBitmap

    // ----- SAVE -----
    private var lastSavedAction = 0
    // Not synchronized.
    val isSaved get() = lastSavedAction == restorableCanvas.actionCounter
    /**
     * Returns 1 when it writes and 0 otherwise, which lets saveAll sum the results. It also stamps
     * lastEdited on the layer.
     */
    fun saveImage(): Int {
        if (!isSaved) {
            FileOutputStream(file).use { restorableCanvas.mainBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            lastSavedAction = restorableCanvas.actionCounter
            layer.transaction {
                lastEdited = System.currentTimeMillis()
            }
            return 1
        }
        return 0
    }
    fun setUnsaved() {
        // Storing -1 makes the next saveImage write, unless the counter equals -1.
        lastSavedAction = -1
    }
}
