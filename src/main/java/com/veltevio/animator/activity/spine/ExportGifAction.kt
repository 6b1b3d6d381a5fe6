/*
 * When invoked, opens the GIF export dialog on the held activity for the given file and suggested
 * name.
 */
package com.veltevio.animator.activity.spine

import com.veltevio.animator.dialog.showExportGifDialog
import java.io.File

class ExportGifAction(
    private val activity: SpineEditorActivity,
    private val file: File,
    private val suggestedName: String
): () -> Unit {
    override fun invoke() {
        activity.showExportGifDialog(file, suggestedName)
    }
}
