package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Draws the bitmap over the layer at the origin.
 */
class BitmapAction(private val bitmap: Bitmap) : RestorableAction {
    override fun perform(canvas: Canvas, bitmap: Bitmap) {
        canvas.drawBitmap(this.bitmap, 0f, 0f, null)
    }
}
