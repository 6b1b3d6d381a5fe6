/*
 * Shows a separation alert whose callback dismantles the surface view's selected slot.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.View
import com.veltevio.animator.R
import com.veltevio.animator.utils.dialogUtils.fastAlert

internal class SlotSeparateClickListener(
    private val activity: SpineEditorActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.fastAlert(R.string.alert_separate_images) {
            activity.surfaceView.dismantleSelectedSlot()
        }
    }
}
