/*
 * Builds a rectangular tutorial hole from the target's rect, and draws and hit-tests it.
 */
package com.veltevio.animator.tutorial

import android.graphics.Canvas
import android.graphics.Paint

/**
 * A rectangular hole: the target's bounds with the padding around them.
 */
class Rect(target: ViewTarget, padding: Int) : Shape(target, padding) {
    private var rect = android.graphics.Rect()

    init {
        reCalculateAll()
    }

    override fun reCalculateAll() {
        // A negative inset grows the rect outward by the padding on every side; for example, 100
        // wide with padding 8 becomes 116.
        rect = target.rect.apply { inset(-padding, -padding) }
        point.set(rect.centerX(), rect.centerY())
        height = rect.height()
    }

    override fun draw(canvas: Canvas, eraser: Paint) {
        canvas.drawRect(rect, eraser)
    }

    override fun isTouchOnFocus(x: Float, y: Float) = rect.contains(x.toInt(), y.toInt())
}
