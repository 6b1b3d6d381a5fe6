package com.veltevio.animator.editors.drawingEditor.dataHolders

/**
 * Implemented by ImageContainer for one image and by AnimContainer for frames.
 */
interface DrawingContainer {

    fun getCurrentImageContainer(): ImageContainer

    fun getHeight(): Int

    fun getRestorableCanvas(): RestorableCanvas

    fun getWidth(): Int

    /**
     * Returns how many items were saved.
     */
    fun saveAll(): Int
}
