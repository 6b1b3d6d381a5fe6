/*
 * Clicking only shows a confirmation alert. The dismantling happens in DismantleSlotAction, which
 * runs only if the alert is accepted.
 */
package com.veltevio.animator.activity.spine

import android.view.View
import com.veltevio.animator.utils.dialogUtils.fastAlert

class DismantleSlotListener(val activity: SpineEditorActivity): View.OnClickListener {
    override fun onClick(v: View) {
        activity.fastAlert("Dismantle images, combined together?", action = DismantleSlotAction(this))
    }
}
