/*
 * Asks for confirmation before deleting the surface's current frame, and only allows this under
 * the conditions checked below.
 */
package com.veltevio.animator.activity

import android.view.View

import com.veltevio.animator.editors.drawingEditor.dataHolders.AnimContainer
import com.veltevio.animator.utils.dialogUtils.fastAlert

class DeleteFrameClickListener(
    private val activity: DrawingActivity,
    private val animContainer: AnimContainer
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Ignored when one frame or fewer remains, so the last frame is never deleted, and also
        // ignored while the animation plays.
        if (animContainer.getSize() <= 1) return
        if (activity.surfaceView.isAnimPlaying()) return

        activity.fastAlert("Delete this frame?") {
            activity.surfaceView.deleteCurrFrame()
        }
    }
}
