/*
 * Asks whether to duplicate the current frame, and adds a frame with either answer: No passes
 * false to addFrame and Yes passes true.
 */
package com.veltevio.animator.activity.drawing

import android.view.View
import org.jetbrains.anko.alert

internal class DuplicateFrameClickListener(private val activity: DrawingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.alert("Duplicate current frame?"){
            negativeButton( "No"){
                activity.surfaceView.addFrame(false)
            }
            positiveButton( "Yes"){
                activity.surfaceView.addFrame(true)
            }
        }.show()
    }
}
