/*
 * Draws a stroke whose width follows pen pressure. Points are smoothed with quadratic curves
 * through midpoints, and the path is flushed as its own segment whenever pressure changes enough.
 * One shared Path is reset on each call, so calls must not overlap, and the paint's stroke width
 * is restored at the end.
 */
package com.veltevio.animator.editors.drawUtils.pressurePath

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

object PressurePathHelper {

    private val path: Path = Path()

    fun drawWithWidth(points: List<PressurePoint>, paint: Paint, canvas: Canvas) {
        val fullWidth = paint.strokeWidth
        // Small brushes step pressure by a fixed 0.07, and larger ones by 1 to 3 pixels of width,
        // so width 30 steps by 1/30.
        val pressureStep =
            when {
                fullWidth < 16 -> 0.07f
                fullWidth < 40 -> 1f / fullWidth
                fullWidth < 60 -> 1.5f / fullWidth
                else -> 3f / fullWidth
            }

        if (points.isEmpty()) return
        var lastPressure = points[0].pressure
        var lastX = points[0].x
        var lastY = points[0].y
        var nextX = points[0].x
        var nextY = points[0].y
        val path = path.also { it.reset() }
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            val pp = points[i]
            nextX = (pp.x + lastX) / 2
            nextY = (pp.y + lastY) / 2
            path.quadTo(lastX, lastY, nextX, nextY)
            val nextPressure = pp.pressure
            if (Math.abs(lastPressure - nextPressure).toDouble() > 0.05) {
                paint.strokeWidth = lastPressure * fullWidth
                canvas.drawPath(path, paint)
                path.reset()
                path.moveTo(nextX, nextY)
                // Pressure moves toward the new value by one step per segment, so a jump from 0.2
                // to 0.8 is spread over later segments.
                lastPressure = if (nextPressure > lastPressure) {
                    lastPressure + pressureStep
                } else {
                    lastPressure - pressureStep
                }
            }
            lastX = pp.x
            lastY = pp.y
        }
        paint.strokeWidth = lastPressure * fullWidth
        path.lineTo(points.last().x, points.last().y)
        canvas.drawPath(path, paint)
        paint.strokeWidth = fullWidth
    }
}
