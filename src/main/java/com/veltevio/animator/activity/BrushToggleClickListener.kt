/*
 * Handles a click on one brush toggle. The first click on a brush selects it and sets the matching
 * brush type on the surface. A repeat click on the selected brush shows or hides that brush's
 * options popup. The selection lives in a Ref holder that the listeners for the other buttons also
 * share.
 */
package com.veltevio.animator.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.ToggleButton

import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.BrushType
import com.veltevio.animator.utils.commonUtils.isVisible
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible

import kotlin.jvm.internal.Ref

internal class BrushToggleClickListener(
    private val button: ToggleButton,
    private val activity: DrawingActivity,
    private val toggleBrush: BrushCheckedSetter,
    private val enabledButton: Ref.ObjectRef<ToggleButton?>,
    private val brushPopups: MutableMap<ToggleButton, List<View>>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Runs on every click, so a repeat click on the selected toggle leaves it checked rather
        // than flipped off.
        toggleBrush(button)
        if (enabledButton.element != button) {
            // Switching brushes hides any popup left open for the previous brush.
            activity.findViewById<LinearLayout>(R.id.llToolPopup).setInvisible()
            enabledButton.element = button

            // A button that matches none of these four toggles still becomes the selection, but no
            // brush type is set.
            when (button) {
                activity.findViewById<ToggleButton>(R.id.btnBrush) -> {
                    activity.surfaceView.setBrush(BrushType.BRUSH)
                }

                activity.findViewById<ToggleButton>(R.id.btnFilledBrush) -> {
                    activity.surfaceView.setBrush(BrushType.FILL_BRUSH)
                }

                activity.findViewById<ToggleButton>(R.id.btnEraser) -> {
                    activity.surfaceView.setBrush(BrushType.ERASER)
                }

                activity.findViewById<ToggleButton>(R.id.btnBucketFill) -> {
                    activity.surfaceView.setBrush(BrushType.BUCKET_FILL)
                }
            }
        } else {
            // Only buttons with an entry in brushPopups have options, so for any other button a
            // repeat click does nothing.
            val popupViews = brushPopups[button]

            popupViews?.let {
                if (!activity.findViewById<LinearLayout>(R.id.llToolPopup).isVisible()) {
                    // The shared popup container is cleared and refilled with this brush's views
                    // each time it opens.
                    activity.findViewById<LinearLayout>(R.id.llToolPopup).removeAllViews()

                    for (view in popupViews) {
                        activity.findViewById<LinearLayout>(R.id.llToolPopup).addView(view)
                    }
                    activity.findViewById<LinearLayout>(R.id.llToolPopup).setVisible()
                } else {
                    activity.findViewById<LinearLayout>(R.id.llToolPopup).setInvisible()
                }
            }
        }
    }
}
