package com.veltevio.animator.editors.drawUtils.pressurePath

/**
 * A stroke point in picture coordinates; pressure scales the stroke width (1 = full width).
 */
data class PressurePoint(val x: Float, val y: Float, val pressure: Float)
