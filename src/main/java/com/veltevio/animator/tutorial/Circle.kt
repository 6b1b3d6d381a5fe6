/*
 * Builds a round tutorial hole centred on the target's rect, and draws and hit-tests it.
 */
package com.veltevio.animator.tutorial

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.hypot
import kotlin.math.min

class Circle(target: ViewTarget, private val focus: Focus, gravity: FocusGravity, padding: Int) :
    Shape(target, padding) {
    private var radius = 0

    init {
        reCalculateAll()
    }

    override fun reCalculateAll() {
        val rect = target.rect
        point.set(rect.centerX(), rect.centerY())
        // ALL uses half the rect's diagonal, so the circle covers the corners; MINIMUM uses half
        // the shorter side. Padding is added in both cases: a 60 by 80 target with padding 10
        // gives 60 for ALL and 40 for MINIMUM.
        radius = when (focus) {
            Focus.ALL -> hypot(rect.width().toFloat(), rect.height().toFloat()).toInt() / 2
            Focus.MINIMUM -> min(rect.width(), rect.height()) / 2
        } + padding
        height = radius * 2
    }

    override fun draw(canvas: Canvas, eraser: Paint) {
        canvas.drawCircle(point.x.toFloat(), point.y.toFloat(), radius.toFloat(), eraser)
    }

    override fun isTouchOnFocus(x: Float, y: Float) = hypot(x - point.x, y - point.y) <= radius
}
