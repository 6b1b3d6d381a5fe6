/*
 * Trims an attachment's image to the bounds of its non-transparent pixels. cropAttachment finds
 * the bounds and, if an earlier crop origin exists, shifts the attachment by it. It then records
 * the new origin, overwrites the image file with the cropped PNG and reloads the image.
 * finishCroppingInUIThread then flags the attachment as cropped, takes its size from the new
 * bitmap and saves the crop coordinates.
 */
package com.veltevio.animator.editors.drawUtils.imageCropper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import com.veltevio.animator.editors.spineEditor.dataHolders.AttachmentContainer
import java.io.File

object AttachmentCropper {

    /**
     * One cropper serves all calls, and its cropImage is synchronized, so concurrent crops run one
     * at a time.
     */
    private val imageCropper = ImageCropper()

    fun cropAttachment(attachmentContainer: AttachmentContainer): Boolean {
        val bitmap = attachmentContainer.bitmap
        val foundCrop = imageCropper.cropImage(bitmap)
        // A null result means the image is fully transparent or already fills its bitmap, so
        // nothing is written and false is returned.
        foundCrop?.let { cropRect ->
            updateAttachmentWithCrop(attachmentContainer, cropRect)
            attachmentContainer.reloadImage()
            return true
        }
        return false
    }

    // must be called after cropAttachment
    fun finishCroppingInUIThread(attachmentContainer: AttachmentContainer) {
        attachmentContainer.attachment.isCropped = true
        attachmentContainer.updateSizeFromBitmap()
        attachmentContainer.saveCachedCropCoord()
    }

    private fun updateAttachmentWithCrop(attachmentContainer: AttachmentContainer, cropRect: Rect) {
        // A -1 in either coordinate means no earlier crop origin, so a first crop only records the
        // origin without shifting.
        if (attachmentContainer.cropX != -1 && attachmentContainer.cropY != -1) {
            shiftAttachmentForCrop(attachmentContainer, cropRect)
        }
        attachmentContainer.cropX = cropRect.left
        attachmentContainer.cropY = cropRect.top

        updateFile(
            attachmentContainer.imageFile,
            cropRect
        )
    }


    private fun updateFile(file: File, cropRect: Rect) {
        val oldBitmap = BitmapFactory.decodeFile(file.absolutePath)
        // The rect's right and bottom are exclusive, since ImageCropper returns x1 + 1, so columns
        // 3..10 give a width of 8.
        val newBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(
            oldBitmap, cropRect,
            Rect(0, 0, newBitmap.width, newBitmap.height), null
        )
        // Write bitmap to image file
        file.outputStream().use { newBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }


    private fun shiftAttachmentForCrop(
        attachmentContainer: AttachmentContainer,
        cropRect: Rect
    ) {
        //// shift attachment
        val transforms = floatArrayOf(
            attachmentContainer.cropX.toFloat(),
            attachmentContainer.cropY.toFloat(),
            cropRect.left.toFloat(),
            cropRect.top.toFloat()
        )
        val transformMatrix = attachmentContainer.absoluteTransformMatrix
        // mapVectors applies the matrix without its translation, turning both crop points into
        // absolute space before their difference is taken.
        transformMatrix.mapVectors(transforms)
        // Moves the attachment by the mapped difference between the new and the previous crop point.
        attachmentContainer.absoluteTransformMatrix.postTranslate(transforms[2] - transforms[0], transforms[3] - transforms[1])
        attachmentContainer.updateFromAbsolute()
    }
}
