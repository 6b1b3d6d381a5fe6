package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Draws the path with the paint; both belong to the action from then on.
 */
class PathAction(private val path: Path, private val paint: Paint) : RestorableAction {
    override fun perform(canvas: Canvas, bitmap: Bitmap) {
        canvas.drawPath(path, paint)
    }
}
