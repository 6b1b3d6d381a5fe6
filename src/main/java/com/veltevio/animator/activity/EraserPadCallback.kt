/*
 * Turns a slider step count into the eraser pad diameter in dp, at six dp per step.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.editors.drawingEditor.tools.EraserDrawer

internal class EraserPadCallback(private val eraserDrawer: EraserDrawer) : (Int) -> Unit {

    override fun invoke(eraserPadDiameterSteps: Int) {
        // For example, 4 steps give 24 dp.
        eraserDrawer.eraserPadDp = 6 * eraserPadDiameterSteps
    }
}
