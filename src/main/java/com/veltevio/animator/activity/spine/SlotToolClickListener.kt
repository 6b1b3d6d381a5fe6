/*
 * Sends every click to the shared slot tool selector with its own button, not the clicked view.
 */
package com.veltevio.animator.activity.spine

import android.view.View
import android.widget.ToggleButton

class SlotToolClickListener(
    private val button: ToggleButton,
    private val toggleToolButton: SlotToolSelector
): View.OnClickListener {
    override fun onClick(v: View) { toggleToolButton(button) }
}
