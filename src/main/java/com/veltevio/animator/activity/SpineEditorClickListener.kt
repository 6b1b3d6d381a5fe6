/*
 * Leaves drawing for the spine editor. It finishes the activity, then starts the editor with the
 * project name and spine id from the drawing setup.
 */
package com.veltevio.animator.activity

import android.view.View

import com.veltevio.animator.activity.spine.SpineEditorActivity

import org.jetbrains.anko.startActivity

class SpineEditorClickListener(
    val activity: DrawingActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Does nothing unless the drawing setup is flagged as a spine.
        if (!activity.drawingSetup.isSpine) return

        activity.finish()
        activity.startActivity<SpineEditorActivity>(
            "projectName" to activity.drawingSetup.projectName,
            "spineId" to activity.drawingSetup.spineId
        )
    }
}
