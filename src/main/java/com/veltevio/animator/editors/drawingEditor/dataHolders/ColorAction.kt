package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas

import com.veltevio.animator.editors.drawUtils.clear

/**
 * Replaces every pixel of the layer with the colour; TRANSPARENT clears it.
 */
class ColorAction(val color: Int) : RestorableAction {
    override fun perform(canvas: Canvas, bitmap: Bitmap) {
        canvas.clear(color)
    }
}
