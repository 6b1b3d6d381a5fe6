/*
 * Checks only the given toggle button in the list and unchecks the rest, so the buttons act as one
 * choice; a button outside the list unchecks them all.
 */
package com.veltevio.animator.activity.drawing

import android.widget.ToggleButton

internal class BrushCheckedSetter(private val brushButtons: MutableList<ToggleButton>) : (ToggleButton) -> Unit {
    override fun invoke(button: ToggleButton) {
        for (brushButton in brushButtons) {
            brushButton.setChecked(brushButton == button)
        }
    }
}
