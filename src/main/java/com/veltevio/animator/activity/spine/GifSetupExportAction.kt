/*
 * Completion callback handed to the GIF encoder. It opens the export dialog for the encoded file
 * through the activity held by the dialog action.
 */
package com.veltevio.animator.activity.spine

import com.veltevio.animator.dialog.showExportGifDialog
import java.io.File

class GifSetupExportAction(private val dialogAction: GifSetupDialogAction, private val file: File, private val suggestedName: String): () -> Unit {
    override fun invoke() {
        dialogAction.activity.showExportGifDialog(file, suggestedName)
    }
}
