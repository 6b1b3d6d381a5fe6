package com.veltevio.animator.dialog

import com.veltevio.animator.R
import com.veltevio.animator.utils.SomeUsefulActivity
import java.io.File

/**
 * Unlike the constructor, this requires a heading. The dialog is shown under the tag
 * "export_file_dialog".
 */
fun SomeUsefulActivity.showExportFileDialog(
    file: File,
    suggestedName: String,
    extension: String,
    heading: String,
    message: String? = null,
    shareType: String = "*/*",
    onSuccess: () -> Unit = {}
) {
    ExportFileDialog(
        this, file, suggestedName, extension, heading, message, shareType, onSuccess
    ).show(this.supportFragmentManager, "export_file_dialog")
}

/**
 * The share MIME type matches the extension, so share targets are filtered to GIF images.
 */
fun SomeUsefulActivity.showExportGifDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "gif",
    getString(R.string.dialog_export_gif_title),
    shareType = "image/gif"
)

fun SomeUsefulActivity.showExportImageDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "png",
    getString(R.string.dialog_export_image_title),
    shareType = "image/png"
)

fun SomeUsefulActivity.showExportVideoDialog(file: File, suggestedName: String) = this.showExportFileDialog(
    file,
    suggestedName,
    "mp4",
    getString(R.string.dialog_export_mp4_title),
    shareType = "video/mp4"
)
