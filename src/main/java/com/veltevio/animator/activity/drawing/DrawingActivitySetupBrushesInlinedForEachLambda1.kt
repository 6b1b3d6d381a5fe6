package com.veltevio.animator.activity.drawing

import android.widget.LinearLayout
import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.BrushType
import com.veltevio.animator.utils.commonUtils.isVisible
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible

/**
 * Click handler for one brush button. It selects the button, then either toggles that brush's
 * options popup or switches the active brush.
 */
internal class DrawingActivitySetupBrushesInlinedForEachLambda1(
        private val `$brushPopup`: android.widget.ToggleButton,
        private val `$toolPanelInnerContainer`: DrawingActivity,
        private val `$toggleBrushButton`: DrawingActivitySetupBrushes2,
        private val `$activeBrushButtonRef`: kotlin.jvm.internal.Ref.ObjectRef<android.widget.ToggleButton>,

        private val `$brushPopups`: MutableMap<android.widget.ToggleButton, MutableList<android.view.View>>)
            : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        // Every brush button is updated first, so only this one stays checked.
        `$toggleBrushButton`.invoke(`$brushPopup`)
        // Tapping the already active brush toggles its options popup
        if (`$activeBrushButtonRef`.element == `$brushPopup`) {
            val popupContent = `$brushPopups`.get(`$brushPopup`)
            // A brush with no popup content does nothing on a repeat tap.
            if (popupContent != null) {
                if (`$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup).isVisible()) {
                    val llToolPopup = `$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup)
                    llToolPopup.setInvisible()
                } else {
                    // The popup container is shared by all brushes, so it is cleared and refilled
                    // with this brush's views.
                    `$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup).removeAllViews()
                    for (view in popupContent) {
                        `$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup).addView(view)
                    }
                    val llToolPopup = `$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup)
                    llToolPopup.setVisible()
                }
            }
        } else {
            // Switching brush hides any open popup; a second tap on the same button opens it.
            val llToolPopup = `$toolPanelInnerContainer`.findViewById<LinearLayout>(R.id.llToolPopup)
            llToolPopup.setInvisible()
            `$activeBrushButtonRef`.element = `$brushPopup`
            // A button that matches none of these leaves the brush type unchanged.
            when (`$brushPopup`) {
                `$toolPanelInnerContainer`.findViewById<ToggleButton>(R.id.btnBrush) -> `$toolPanelInnerContainer`.surfaceView.brush = BrushType.BRUSH
                `$toolPanelInnerContainer`.findViewById<ToggleButton>(R.id.btnFilledBrush) -> `$toolPanelInnerContainer`.surfaceView.brush = BrushType.FILL_BRUSH
                `$toolPanelInnerContainer`.findViewById<ToggleButton>(R.id.btnEraser) -> `$toolPanelInnerContainer`.surfaceView.brush = BrushType.ERASER
                `$toolPanelInnerContainer`.findViewById<ToggleButton>(R.id.btnBucketFill) -> `$toolPanelInnerContainer`.surfaceView.brush = BrushType.BUCKET_FILL
            }
        }
    }
}
