/*
 * Handles the delete-frame button: it does nothing while the container holds one frame or fewer,
 * or while the animation plays, and otherwise asks before deleting the current frame.
 */
package com.veltevio.animator.activity.drawing

import android.view.View
import com.veltevio.animator.editors.drawingEditor.dataHolders.AnimContainer
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class DeleteFrameClickListener(private val activity: DrawingActivity, private val animContainer: AnimContainer) : View.OnClickListener {
    override fun onClick(v: View) {
        // Keeps at least one frame in the container.
        if (animContainer.getSize() <= 1) {
            return
        }
        if (activity.surfaceView.isAnimPlaying) {
            return
        }
        activity.fastAlert("Delete this frame?") {
            activity.surfaceView.deleteCurrFrame()
        }
    }
}
