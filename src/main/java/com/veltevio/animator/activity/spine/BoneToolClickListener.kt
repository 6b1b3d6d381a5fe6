/*
 * Sends every click to the shared bone tool selector with its own button, not the clicked view.
 */
package com.veltevio.animator.activity.spine

import android.view.View
import android.widget.ToggleButton

class BoneToolClickListener(
    private val button: ToggleButton,
    private val toggleToolButton: BoneToolSelector
): View.OnClickListener {
    override fun onClick(v: View) { toggleToolButton(button) }
}
