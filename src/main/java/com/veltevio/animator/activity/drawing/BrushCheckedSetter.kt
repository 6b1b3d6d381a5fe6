package com.veltevio.animator.activity.drawing

internal class BrushCheckedSetter(private val brushButtons: MutableList<android.widget.ToggleButton>) : (android.widget.ToggleButton) -> Unit {
    /**
     * Checks the given button and unchecks all others, like a radio group.
     */
    override fun invoke(button: android.widget.ToggleButton) {
        for (brushButton in brushButtons) {
            brushButton.setChecked(brushButton == button)
        }
    }
}
