/*
 * Handles the close button by showing an alert with the exit message and title, and passes a
 * callback that finishes the drawing activity.
 */
package com.veltevio.animator.activity.drawing

import android.view.View
import com.veltevio.animator.R
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class CloseDrawingClickListener(private val activity: DrawingActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.fastAlert(R.string.alert_exit_message, R.string.alert_exit_title) { activity.finish() }
    }
}
