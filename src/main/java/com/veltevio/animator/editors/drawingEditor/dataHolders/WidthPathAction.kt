/*
 * Replays a recorded pressure stroke: perform passes the stored points and paint to
 * PressurePathHelper.drawWithWidth on the given canvas and does not use the bitmap argument.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.veltevio.animator.editors.drawUtils.pressurePath.PressurePathHelper
import com.veltevio.animator.editors.drawUtils.pressurePath.PressurePoint

/**
 * Draws a stroke whose width follows the pressure of its points.
 */
class WidthPathAction(private val points: List<PressurePoint>, private val paint: Paint) : RestorableAction {
    override fun perform(canvas: Canvas, bitmap: Bitmap) {
        PressurePathHelper.drawWithWidth(points, paint, canvas)
    }
}
