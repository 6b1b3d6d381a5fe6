/*
 * Turns pressure sensitivity of the curve brush on or off according to the given flag.
 */
package com.veltevio.animator.activity

import com.veltevio.animator.editors.drawingEditor.tools.CurveDrawer

internal class UsePressureCallback(private val brushDrawer: CurveDrawer) : (Boolean) -> Unit {

    override fun invoke(usePressure: Boolean) {
        brushDrawer.setUsePressure(usePressure)
    }
}
