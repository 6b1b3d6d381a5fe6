/*
 * Makes brush toggles act like radio buttons by checking the given button and unchecking every
 * other one in the list.
 */
package com.veltevio.animator.activity

import android.widget.ToggleButton

internal class BrushCheckedSetter(private val brushButtons: List<ToggleButton>) : (ToggleButton) -> Unit {

    override fun invoke(brush: ToggleButton) {
        for (button in brushButtons) {
            button.isChecked = button == brush
        }
    }
}
