/*
 * Function object that passes a checkbox's new checked state to the eraser's square mode.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.editors.drawingEditor.tools.EraserDrawer

private class EraserSquareCallback(private val eraserDrawer: EraserDrawer) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        eraserDrawer.isSquare = isChecked
    }
}
