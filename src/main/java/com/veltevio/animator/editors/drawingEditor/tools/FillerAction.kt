/*
 * Undoable action that floods a canvas with a paint whose shader tiles the mask bitmap.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.veltevio.animator.editors.drawingEditor.dataHolders.RestorableAction

class FillerAction(private val fillPaint: Paint, maskBitmap: Bitmap): RestorableAction {
    /**
     * Overwrites the shader on the caller's Paint object itself.
     */
    init {
        fillPaint.shader = BitmapShader(maskBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    override fun perform(canvas: Canvas, bitmap: Bitmap) {
                canvas.drawPaint(fillPaint)
    }
}
