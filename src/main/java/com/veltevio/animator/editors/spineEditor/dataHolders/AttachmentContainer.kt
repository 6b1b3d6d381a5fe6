/*
 * Wraps an Attachment model for editing. It keeps a decoded bitmap of the attachment's image and a
 * local position and rotation loaded from the attachment's jsonData. The local transform and the
 * parent slot's bone are combined into absoluteTransformMatrix. updateAbsolute goes from local
 * values to that matrix, and updateFromAbsolute goes back from an edited matrix to local values.
 * Edits reach the model only through save, saveCachedCropCoord and updateSizeFromBitmap. All
 * instances share one scratch matrix for the inverse step.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import com.veltevio.animator.editors.drawUtils.rotate
import com.veltevio.animator.editors.drawUtils.x
import com.veltevio.animator.editors.drawUtils.y
import com.veltevio.animator.model.spine.Attachment
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.utils.commonUtils.optFloat
import com.veltevio.animator.utils.commonUtils.safeJson

import java.io.File

import org.json.JSONObject

class AttachmentContainer(
    val attachment: Attachment,
    val spineDataHolder: SpineDataHolder,
    var parent: SlotContainer,
    cachedBitmap: Bitmap? = null
) {

    /**
     * This is resolved once here. updateCachedImageFile must run after imageReq changes, or
     * reloadImage will keep decoding the old path.
     */
    var imageFile: File = attachment.imageReq.getFile(spineDataHolder.assetRepo.assetsDir)

    val absoluteTransformMatrix = Matrix()

    var cropX: Int = attachment.cropX
    var cropY: Int = attachment.cropY
    /**
     * A caller-supplied bitmap skips decoding the file.
     */
    var bitmap: Bitmap = cachedBitmap ?: BitmapFactory.decodeFile(imageFile.absolutePath)
        private set

    var x: Float = 0f
    var y: Float = 0f
    var rotation: Float = 0f

    /**
     * This runs after x, y and rotation get their zero initializers, so the values loaded here are
     * not overwritten. The matrix is then built from them.
     */
    init {
        val json = attachment.jsonData.safeJson()
        x = json.optFloat("x")
        y = json.optFloat("y")
        rotation = json.optFloat("rotation")

        updateAbsolute()
    }

    /**
     * Width and height follow the current bitmap, so they change after reloadImage.
     */
    val height: Int
        get() = bitmap.height

    val width: Int
        get() = bitmap.width

    val bone: Bone?
        get() = parent.bone

    fun reloadImage() {
        bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
    }

    fun save() {
        attachment.jsonData = JSONObject().run {
            put("x", x)
            put("y", y)
            put("rotation", rotation)
            // When the slot has no bone, boneId is written as 0.
            put("boneId", bone?.id ?: 0)
            toString()
        }
    }

    fun saveCachedCropCoord() {
        attachment.cropX = cropX
        attachment.cropY = cropY
    }

    /**
     * Rotation is applied about the origin before translating. For example, rotation 90 with x=10,
     * y=0 maps the point (1,0) to (0,1) and then to (10,1). With a bone, the same local matrix is
     * then passed to the bone's updateMatrixFromBone.
     */
    fun updateAbsolute() {
        val bone = bone
        absoluteTransformMatrix.reset()
        if (bone == null) {
            absoluteTransformMatrix.postRotate(rotation)
            absoluteTransformMatrix.postTranslate(x, y)
            return
        }

        absoluteTransformMatrix.postRotate(rotation)
        absoluteTransformMatrix.postTranslate(x, y)
        bone.updateMatrixFromBone(absoluteTransformMatrix, false)
    }

    fun updateCachedImageFile() {
        imageFile = attachment.imageReq.getFile(spineDataHolder.assetRepo.assetsDir)
    }

    /**
     * This is the inverse of updateAbsolute. Without a bone, the absolute matrix already is the
     * local transform. With a bone, local = inverse(bone matrix) × absolute.
     */
    fun updateFromAbsolute() {
        val bone = bone

        val values = FloatArray(9)

        if (bone == null) {
            absoluteTransformMatrix.getValues(values)
            x = values.x
            y = values.y
            rotation = values.rotate
            return
        }

        // Express the absolute transform relative to the bone's transform
        bone.updateMatrixFromBone(tempMatrix)
        // preConcat multiplies the absolute matrix on the right of the inverted bone matrix. This
        // matches updateAbsolute, which applies the bone after the local transform.
        tempMatrix.invert(tempMatrix)
        tempMatrix.preConcat(absoluteTransformMatrix)
        tempMatrix.getValues(values)
        x = values.x
        y = values.y
        rotation = values.rotate
    }

    /**
     * Copies the current bitmap size into the model. Call it after reloadImage to keep them in
     * step.
     */
    fun updateSizeFromBitmap() {
        attachment.width = bitmap.width
        attachment.height = bitmap.height
    }

    companion object {

        /**
         * A single matrix shared by every instance. updateFromAbsolute overwrites it on each call.
         */
        private val tempMatrix = Matrix()

    }

}
