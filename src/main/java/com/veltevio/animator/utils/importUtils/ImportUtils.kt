package com.veltevio.animator.utils.importUtils

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.veltevio.animator.utils.SomeUsefulActivity

/**
 * Null when the picked content can't be opened or decoded, as for a deleted file or revoked access.
 */
private fun SomeUsefulActivity.bitmapOrNull(uri: Uri): Bitmap? =
    try { MediaStore.Images.Media.getBitmap(contentResolver, uri) } catch (e: Exception) { null }

fun SomeUsefulActivity.importImage(onSuccess: (Bitmap) -> Unit) {
    val intent = Intent()
    intent.type = "image/*"
    intent.action = Intent.ACTION_GET_CONTENT

    activityHelper.startForResult(Intent.createChooser(intent, "Select Picture")) { code, result ->
        if (code == Activity.RESULT_OK && result != null) {
            val selectedImageUri: Uri? = result.data
            if (selectedImageUri != null) {
                val bitmap = bitmapOrNull(selectedImageUri) ?: return@startForResult
                onSuccess.invoke(bitmap)
            }
        }
    }
}

fun SomeUsefulActivity.importMultipleImages(callback: (Sequence<Bitmap>) -> Unit) {
    val intent = Intent()
    intent.type = "image/*"
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    intent.action = Intent.ACTION_GET_CONTENT

    activityHelper.startForResult(Intent.createChooser(intent, "Select Pictures")) { code, result ->
        if (code == Activity.RESULT_OK && result != null) {
            val intentData: Uri? = result.data
            val intentClipData: ClipData? = result.clipData
            // A multiple pick comes back in clipData, and some pickers also put its first image in
            // data, so clipData is checked first. Images that can't be read are left out.
            if (intentClipData != null) {
                // Lazy: each bitmap is decoded only when the caller iterates, and decoded again on
                // every re-iteration.
                val selectedImagesSequence = (0 until intentClipData.itemCount).asSequence().mapNotNull { i ->
                    bitmapOrNull(intentClipData.getItemAt(i).uri)
                }
                callback.invoke(selectedImagesSequence)
            } else if (intentData != null) {
                callback.invoke(listOfNotNull(bitmapOrNull(intentData)).asSequence())
            } else {
                callback.invoke(emptySequence())
            }
        } else {
            // Cancelling still reports an empty sequence, so the callback always runs.
            callback.invoke(emptySequence())
        }
    }
}
