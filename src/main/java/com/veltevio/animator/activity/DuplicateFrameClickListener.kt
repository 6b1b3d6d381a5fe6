/*
 * Shows an alert asking whether to duplicate the current frame. Either answer adds a frame: "Yes"
 * copies the current one and "No" does not.
 */
package com.veltevio.animator.activity

import android.view.View

import org.jetbrains.anko.alert

class DuplicateFrameClickListener(
    private val activity: DrawingActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.alert("Duplicate current frame?") {
            negativeButton("No") {
                activity.surfaceView.addFrame(duplicateFrame = false)
            }

            positiveButton("Yes") {
                activity.surfaceView.addFrame(duplicateFrame = true)
            }
        }.show()
    }
}
