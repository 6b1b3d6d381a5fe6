package com.veltevio.animator.activity.drawing

import org.jetbrains.anko.alert

internal class DuplicateFrameClickListener(private val activity: DrawingActivity) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        // Either answer adds a frame: Yes duplicates the current one, No does not.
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
