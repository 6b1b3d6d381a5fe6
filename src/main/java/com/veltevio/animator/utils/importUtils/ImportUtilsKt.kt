package com.veltevio.animator.utils.importUtils

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import com.veltevio.animator.utils.SomeUsefulActivity

fun SomeUsefulActivity.importImage(onSuccess: (Bitmap) -> Unit) {
    val intent = Intent()
    intent.type = "image/*"
    intent.action = Intent.ACTION_GET_CONTENT

    activityHelper.startForResult(Intent.createChooser(intent, "Select Picture")) { code, result ->
        if (code == Activity.RESULT_OK && result != null) {
            val selectedImageUri: Uri? = result.data
            if (selectedImageUri != null) {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, selectedImageUri)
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
            // A single pick comes back in data and a multiple pick in clipData, so data is checked
            // first.
            if (intentData != null) {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, intentData)
                callback.invoke(sequenceOf(bitmap))
            } else if (intentClipData != null) {
                // Lazy: each bitmap is decoded only when the caller iterates, and decoded again on
                // every re-iteration.
                val selectedImagesSequence = (0 until intentClipData.itemCount).asSequence().map { i ->
                    val item = intentClipData.getItemAt(i)
                    val selectedImageUri = item.uri
                    MediaStore.Images.Media.getBitmap(contentResolver, selectedImageUri)
                }
                callback.invoke(selectedImagesSequence)
            } else {
                callback.invoke(emptySequence())
            }
        } else {
            // Cancelling still reports an empty sequence, so the callback always runs.
            callback.invoke(emptySequence())
        }
    }
}
