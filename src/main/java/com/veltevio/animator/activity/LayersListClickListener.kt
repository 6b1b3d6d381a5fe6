/*
 * Click listener that opens the activity's layer bottom sheet, but only while no animation is
 * playing.
 */
package com.veltevio.animator.activity

import android.view.View

private class LayersListClickListener(private val drawingActivity: DrawingActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if(!drawingActivity.surfaceView.isAnimPlaying){
            drawingActivity.layerBottomSheetHelper.bottomSheetDialog.show()
        }
    }
}
