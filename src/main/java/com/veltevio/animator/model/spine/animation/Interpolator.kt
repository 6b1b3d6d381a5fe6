/*
 * Linear interpolation of a value between two integer times; a zero-length span returns the start
 * value.
 */
package com.veltevio.animator.model.spine.animation

object Interpolator {
    fun interpolateLinear(startTime: Int, endTime: Int, currentTime: Int, startValue: Float, endValue: Float): Float {
        if (endTime == startTime) {
            return startValue
        }
        return startValue + (endValue - startValue) * ((currentTime - startTime).toFloat() / (endTime - startTime).toFloat())
    }
}
