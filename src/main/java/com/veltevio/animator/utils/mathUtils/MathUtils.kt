package com.veltevio.animator.utils.mathUtils

import kotlin.math.atan2

object MathUtils {
    fun max4(a: Int, b: Int, c: Int, d: Int) = maxOf(a, b, c, d)

    /**
     * Signed angle in degrees, in (-180, 180], from the line centre -> (points[0], points[1]) to
     * the line centre -> (points[2], points[3]).
     */
    fun calculateAngleFromPoints(points: FloatArray, cx: Float, cy: Float): Float {
        val start = atan2(points[1] - cy, points[0] - cx)
        val end = atan2(points[3] - cy, points[2] - cx)
        val degrees = Math.toDegrees((end - start).toDouble()).toFloat()
        return when {
            degrees > 180f -> degrees - 360f
            degrees <= -180f -> degrees + 360f
            else -> degrees
        }
    }
}
