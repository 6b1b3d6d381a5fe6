/*
 * Passes a boolean toggle straight to the curve drawer's usePressure flag as a function object.
 */
package com.veltevio.animator.activity.drawing

import com.veltevio.animator.editors.drawingEditor.tools.CurveDrawer

internal class UsePressureCallback(private val brushDrawer: CurveDrawer) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        brushDrawer.usePressure = value
    }
}
