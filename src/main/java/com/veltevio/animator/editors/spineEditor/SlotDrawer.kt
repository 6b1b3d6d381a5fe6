/*
 * Renders slot attachment bitmaps, selection overlays with delete and rotate buttons, and
 * offscreen previews. Each attachment's absoluteTransformMatrix is copied into a shared
 * tempMatrix, and for on-screen drawing the scale handler's draw matrix is applied after it.
 * drawSlotSelection leaves the transformed corners in the shared border field.
 * isInsideDeleteButton and isInsideRotateButton later read those corners, so hit tests reflect the
 * last slot whose selection was drawn. createPreview also overwrites border, and every call
 * changes the shared matrix, path and paints.
 */
package com.veltevio.animator.editors.spineEditor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.veltevio.animator.R
import com.veltevio.animator.editors.drawUtils.BorderRect
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineDataHolder
import com.veltevio.animator.model.spine.Spine

import kotlin.math.max
import kotlin.math.min

import org.jetbrains.anko.dip

class SlotDrawer(val surfaceView: SpineSurfaceView) {
    companion object {
        /**
         * Alpha 50 of 255 keeps these overlays translucent over the slot bitmap.
         */
        val HIGHLIGHT_COLOR = Color.argb(50, 255, 0, 0)
        val SECOND_SELECTION_COLOR = Color.argb(50, 255, 167, 38)
        val SELECTION_COLOR = Color.argb(50, 0, 255, 0)
    }

    /**
     * Reused for every slot; each prepareTempMatrixForSlot call overwrites it.
     */
    private val tempMatrix = Matrix()
    /**
     * Holds the corners computed last; the button hit tests read them after drawSlotSelection.
     */
    private val border = BorderRect()
    val selectedSlotPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = SELECTION_COLOR
                strokeWidth = 5f
                style = Paint.Style.FILL
            }

    private val rotateButtonDrawable = VectorDrawableCompat.create(surfaceView.resources, R.drawable.ic_rotate, null)!!
    private val deleteButtonDrawable = VectorDrawableCompat.create(surfaceView.resources, R.drawable.ic_close, null)!!
    private val buttonPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val buttonBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        style = Paint.Style.STROKE
        // One density-independent pixel, converted with the display density.
        strokeWidth = 1f * surfaceView.resources.displayMetrics.density
    }
    private val buttonRadius = surfaceView.context.dip(16).toFloat()

    private val bitmapBlurDrawPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val borderPath = Path()

    /**
     * Centers the drawable at its intrinsic size using integer halves, so an odd size loses a
     * pixel: a width of 25 gives bounds 24 wide.
     */
    private fun drawButton(canvas: Canvas, x: Float, y: Float, drawable: Drawable) {
        canvas.drawCircle(x, y, buttonRadius, buttonPaint)
        canvas.drawCircle(x, y, buttonRadius, buttonBorderPaint)
        drawable.setBounds(
            x.toInt() - drawable.intrinsicWidth / 2,
            y.toInt() - drawable.intrinsicHeight / 2,
            x.toInt() + drawable.intrinsicWidth / 2,
            y.toInt() + drawable.intrinsicHeight / 2
        )
        drawable.draw(canvas)
    }

    /**
     * Only checks the data holder; it does not check whether border was filled by
     * drawSlotSelection.
     */
    private val hasSelection
        get() = spineDataHolder.selectedSlot != null
    private val scaleHandler
        get() = surfaceView.scaleHandler
    private val spineDataHolder: SpineDataHolder
        get() = surfaceView.spineDataHolder

    /**
     * postConcat applies the draw matrix after the attachment transform, taking model coordinates
     * to screen. Without it the result stays in model space, which the preview needs.
     */
    private fun prepareTempMatrixForSlot(slotContainer: SlotContainer, scaleScreen: Boolean) {
        val attachment = slotContainer.selectedAttachment
        tempMatrix.set(attachment.absoluteTransformMatrix)
        if (scaleScreen) {
            tempMatrix.postConcat(scaleHandler.drawMatrix)
        }
    }

    /**
     * Builds the union bounding box of all attachments in model space and scales it so the longer
     * side equals MAX_PREVIEW_SIZE. For example, bounds of 200x50 with a maximum of 100 give scale
     * 0.5 and a 100x25 bitmap.
     */
    fun createPreview(slotContainers: List<SlotContainer>): Bitmap? {
        if (slotContainers.isEmpty()) {
            return null
        }

        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        // Starts at -MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (slotContainer in slotContainers) {
            val attachment = slotContainer.selectedAttachment
            border.setFromSize(attachment.width, attachment.height)
            border.applyMatrix(attachment.absoluteTransformMatrix)

            minX = min(minX, border.getMinX())
            minY = min(minY, border.getMinY())
            maxX = max(maxX, border.getMaxX())
            maxY = max(maxY, border.getMaxY())
        }
        val width = maxX - minX
        val height = maxY - minY
        val scale = Spine.MAX_PREVIEW_SIZE / max(width, height)
        // At least 1 pixel a side, so a very thin slot still gets a preview.
        val bitmap = Bitmap.createBitmap(max(1, (width * scale).toInt()), max(1, (height * scale).toInt()), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The scale is set before the translate, so the translate works in model units and moves
        // the box's min corner to the bitmap origin.
        canvas.scale(scale, scale)
        canvas.translate(-minX, -minY)

        for (slotContainer in slotContainers) {
            // scaleScreen is false because the preview canvas already carries its own scale and
            // offset.
            drawSlot(slotContainer, canvas, scaleScreen = false, blurBitmap = false)
        }

        return bitmap
    }

    /**
     * The blur paint turns on bitmap filtering; a null paint draws without it.
     */
    fun drawSlot(slotContainer: SlotContainer, canvas: Canvas, scaleScreen: Boolean = true, blurBitmap: Boolean = false) {
        prepareTempMatrixForSlot(slotContainer, scaleScreen)
        canvas.drawBitmap(
                slotContainer.selectedAttachment.bitmap,
                tempMatrix,
                if (blurBitmap) {
                    bitmapBlurDrawPaint
                } else {
                    null
                }
        )
    }

    fun drawSlotSelection(
            slotContainer: SlotContainer,
            canvas: Canvas,
            color: Int = SELECTION_COLOR,
            drawButtons: Boolean = false) {
        // The border is mapped into screen coordinates, so the button centers and later hit tests
        // use screen pixels.
        prepareTempMatrixForSlot(slotContainer, scaleScreen = true)

        val attachment = slotContainer.selectedAttachment
        border.setFromSize(attachment.width, attachment.height)
        border.applyMatrix(tempMatrix)
        border.copyToPath(borderPath)
        selectedSlotPaint.color = color
        canvas.drawPath(borderPath, selectedSlotPaint)

        if (drawButtons) {
            // Delete goes on the transformed left-top corner and rotate on the right-top corner,
            // so both follow the slot's rotation.
            drawButton(canvas, border.leftTopX, border.leftTopY, deleteButtonDrawable)
            drawButton(canvas, border.rightTopX, border.rightTopY, rotateButtonDrawable)
        }
    }

    fun isInsideDeleteButton(x: Float, y: Float): Boolean {
        if (!hasSelection) {
            return false
        }
        // Compares squared distance with the squared radius, so no square root is needed. For
        // example, a 32 px radius and offsets of 20 and 20 give 800 ≤ 1024, which counts as
        // inside.
        val distance = (x - border.leftTopX) * (x - border.leftTopX) + (y - border.leftTopY) * (y - border.leftTopY)
        return distance <= buttonRadius * buttonRadius
    }

    fun isInsideRotateButton(x: Float, y: Float): Boolean {
        if (!hasSelection) {
            return false
        }
        val distance = (x - border.rightTopX) * (x - border.rightTopX) + (y - border.rightTopY) * (y - border.rightTopY)
        return distance <= buttonRadius * buttonRadius
    }

}
