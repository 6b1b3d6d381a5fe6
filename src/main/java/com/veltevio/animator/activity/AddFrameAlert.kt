/*
 * Fills an alert builder with two buttons that each add a frame to the drawing surface, reached
 * through the listener's activity; "Yes" duplicates the current frame and "No" adds one without
 * duplicating.
 */
package com.veltevio.animator.activity

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class AddFrameAlert(
    private val listener: SpineEditorClickListener
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            negativeButton("No") {
                listener.activity.surfaceView.addFrame(duplicateFrame = false)
            }

            positiveButton("Yes") {
                listener.activity.surfaceView.addFrame(duplicateFrame = true)
            }
        }
    }
}
