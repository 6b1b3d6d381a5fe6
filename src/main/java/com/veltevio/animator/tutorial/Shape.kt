package com.veltevio.animator.tutorial

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point

/**
 * The hole cut into the overlay's mask around the target.
 */
abstract class Shape(protected val target: ViewTarget, protected val padding: Int) {
    /** The centre of the hole. */
    val point = Point()

    /** The height of the hole. */
    var height = 0
        protected set

    /** Measures the target again, e.g. after a layout. */
    abstract fun reCalculateAll()

    abstract fun draw(canvas: Canvas, eraser: Paint)

    abstract fun isTouchOnFocus(x: Float, y: Float): Boolean
}
