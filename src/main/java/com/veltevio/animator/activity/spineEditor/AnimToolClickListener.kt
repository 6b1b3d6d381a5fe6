/*
 * Forwards every click to the animation tool selector with the button fixed at construction,
 * ignoring which view was clicked.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.View
import android.widget.ToggleButton

internal class AnimToolClickListener(
    private val button: ToggleButton,
    private val toggleToolButton: AnimToolSelector
) : View.OnClickListener {

    override fun onClick(view: View) {
        toggleToolButton(button)
    }
}
