/*
 * Declares callbacks for the start of a scale gesture and each update.
 */
package com.veltevio.animator.editors.drawingEditor

interface ScaleDetectorCallback {
    fun onScaleStart()
    fun onScaleUpdate(scale: Float)
}
