/*
 * Shared view of what the editor draws on: current image, size, canvas, saving.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

interface DrawingContainer {

    val currentImageContainer: ImageContainer

    val height: Int

    val restorableCanvas: RestorableCanvas

    val width: Int

    fun saveAll(): Int
}
