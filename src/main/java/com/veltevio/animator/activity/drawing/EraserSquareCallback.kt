/*
 * Passes a boolean toggle straight to the eraser's square flag as a function object.
 */
package com.veltevio.animator.activity.drawing

import com.veltevio.animator.editors.drawingEditor.tools.EraserDrawer

internal class EraserSquareCallback(private val eraserDrawer: EraserDrawer) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        eraserDrawer.square = value
    }
}
