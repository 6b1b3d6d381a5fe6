/*
 * Handles the spine editor's popup menu. Quitting without saving and cropping all slots each wait
 * for a confirmation alert, while resetting the ignored uncropped layers runs at once.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import com.veltevio.animator.R
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.realmUtils.transaction

internal class SpineMenuItemClickListener(
    private val activity: SpineEditorActivity
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.itemQuitWithoutSaving -> {
                activity.fastAlert(R.string.alert_message_quit_without_saving, R.string.alert_title_quit_without_saving) {
                    // The flag is cleared before finish so the activity sees it as false while it
                    // closes.
                    activity.shouldSave = false
                    activity.finish()
                }
            }

            R.id.itemCropAll -> {
                activity.fastAlert(R.string.alert_crop_all_images) {
                    activity.surfaceView.cropAllSlots(true)
                }
            }

            R.id.itemResetIgonredLayers -> {
                // The list is cleared through the spine's transaction helper, and the toast
                // follows right after.
                activity.spine.transaction {
                    ignoredUncroppedLayersForImport.clear()
                }
                Toast.makeText(activity, R.string.toast_done, Toast.LENGTH_SHORT).show()
            }
        }

        // Every item, including unknown ids, is reported as handled.
        return true
    }
}
