/*
 * Contract for an edit that draws onto a bitmap-backed canvas.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas

interface RestorableAction {
    fun perform(canvas: Canvas, bitmap: Bitmap)
}
