/*
 * Handles the spine editor's popup menu. The crop and quit-without-saving items first ask for
 * confirmation, and their actions run only if the user accepts. A third item clears the ignored
 * import layers at once inside a transaction, then shows a toast.
 */
package com.veltevio.animator.activity.spine

import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import com.veltevio.animator.R
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.realmUtils.transaction

class MenuItemClickListener(val activity: SpineEditorActivity): PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.icon_frame -> activity.fastAlert("Crop all images?", action = CropAllSlotsAction(this))
            // The caution alert's action finishes the activity without saving, and only when the
            // user confirms.
            R.id.image ->
                activity.fastAlert("Quit without saving doesn't work for adding, deleting " +
                        "images and animations, and merging or dismantling slots. Your data may become being " +
                        "in an inconsistent state.",
                        "Caution",
                        QuitWithoutSavingAction(this))
            R.id.imageView -> {
                // The shared ClearIgnoredLayersAction object runs through the transaction helper
                // on the spine.
                activity.spine.transaction(ClearIgnoredLayersAction)
                val toast = Toast.makeText(activity, "Done!", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
        // Returns true for every item, including ids none of the branches above matched.
        return true
    }
}
