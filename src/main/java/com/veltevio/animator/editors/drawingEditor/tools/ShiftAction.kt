package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Bitmap
import android.graphics.Canvas

import com.veltevio.animator.editors.drawUtils.clear
import com.veltevio.animator.editors.drawingEditor.dataHolders.RestorableAction

/**
 * Moves the whole layer by the shift. The temp buffer is picture-sized and only borrowed during
 * perform, so one instance can be applied to several layers and replayed on undo.
 */
class ShiftAction(private val shiftX: Int,
                  private val shiftY: Int,
                  private val tempCanvas: Canvas,
                  private val tempBitmap: Bitmap) : RestorableAction {
    override fun perform(canvas: Canvas, bitmap: Bitmap) {
        tempCanvas.clear()
        tempCanvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.clear()
        canvas.drawBitmap(tempBitmap, shiftX.toFloat(), shiftY.toFloat(), null)
    }
}
