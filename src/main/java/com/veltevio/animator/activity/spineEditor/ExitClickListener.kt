/*
 * Shows an exit alert on click and passes it a callback that finishes the editor activity.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.View
import com.veltevio.animator.R
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class ExitClickListener(
    private val activity: SpineEditorActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.fastAlert(R.string.alert_exit_message, R.string.alert_exit_title) {
            activity.finish()
        }
    }
}
