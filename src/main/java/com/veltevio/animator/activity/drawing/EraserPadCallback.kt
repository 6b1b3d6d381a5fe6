/*
 * Sets the eraser's padding in dp to six times the incoming value, so 3 gives 18.
 */
package com.veltevio.animator.activity.drawing

import com.veltevio.animator.editors.drawingEditor.tools.EraserDrawer

internal class EraserPadCallback(private val eraserDrawer: EraserDrawer) : (Int) -> Unit {
    override fun invoke(value: Int) {
        eraserDrawer.eraserPadDp = 6*value
    }
}
