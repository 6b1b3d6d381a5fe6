/*
 * Handles a tap on one brush toggle of the drawing screen. Listeners share the enabledButton
 * holder and the popup map. A tap on another brush hides the tool popup and switches the surface's
 * brush type. A repeat tap on the active brush shows or hides that brush's option views in the
 * shared llToolPopup.
 */
package com.veltevio.animator.activity.drawing

import android.view.View
import android.widget.LinearLayout
import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.BrushType
import com.veltevio.animator.utils.commonUtils.isVisible
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible

internal class BrushToggleClickListener(
        private val button: ToggleButton,
        private val activity: DrawingActivity,
        private val toggleBrushButton: BrushCheckedSetter,
        private val enabledButton: kotlin.jvm.internal.Ref.ObjectRef<ToggleButton>,

        private val brushPopups: MutableMap<ToggleButton, MutableList<View>>)
            : View.OnClickListener {
    override fun onClick(v: View) {
        toggleBrushButton.invoke(button)
        // Tapping the already active brush toggles its options popup
        if (enabledButton.element == button) {
            // Brushes with no entry in the map have no popup, so a repeat tap on them does nothing
            // more.
            val popupContent = brushPopups.get(button)
            if (popupContent != null) {
                if (activity.findViewById<LinearLayout>(R.id.llToolPopup).isVisible()) {
                    val llToolPopup = activity.findViewById<LinearLayout>(R.id.llToolPopup)
                    llToolPopup.setInvisible()
                } else {
                    // Clears the views of whichever brush filled the shared popup last, so only
                    // this brush's options show.
                    activity.findViewById<LinearLayout>(R.id.llToolPopup).removeAllViews()
                    for (view in popupContent) {
                        activity.findViewById<LinearLayout>(R.id.llToolPopup).addView(view)
                    }
                    val llToolPopup = activity.findViewById<LinearLayout>(R.id.llToolPopup)
                    llToolPopup.setVisible()
                }
            }
        } else {
            val llToolPopup = activity.findViewById<LinearLayout>(R.id.llToolPopup)
            // Hidden, not emptied: the next tap on the new brush finds it invisible and refills it
            // with that brush's views.
            llToolPopup.setInvisible()
            // Recorded here so the next tap on this same button takes the popup branch above.
            enabledButton.element = button
            // Matched by identity against the four layout buttons. Any other button still becomes
            // the enabled one but leaves the brush unchanged.
            when (button) {
                activity.findViewById<ToggleButton>(R.id.btnBrush) -> activity.surfaceView.brush = BrushType.BRUSH
                activity.findViewById<ToggleButton>(R.id.btnFilledBrush) -> activity.surfaceView.brush = BrushType.FILL_BRUSH
                activity.findViewById<ToggleButton>(R.id.btnEraser) -> activity.surfaceView.brush = BrushType.ERASER
                activity.findViewById<ToggleButton>(R.id.btnBucketFill) -> activity.surfaceView.brush = BrushType.BUCKET_FILL
            }
        }
    }
}
