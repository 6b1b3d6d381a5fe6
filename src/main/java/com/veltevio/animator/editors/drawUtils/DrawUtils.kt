/*
 * Small extension helpers for canvases, bitmaps, matrices, views and touch events used by the
 * drawing code. Matrix values are read through one shared nine-float array. The array returned by
 * Matrix.values is therefore overwritten by the next read of any matrix and must be copied if it
 * is kept or used from another thread. The FloatArray getters decode such an array by the Matrix
 * index constants.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.FileOutputStream
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * SRC replaces pixels, alpha included, instead of blending, so the default transparent colour
 * really erases.
 */
fun Canvas.clear(color: Int = Color.TRANSPARENT) = drawColor(color, PorterDuff.Mode.SRC)

fun Canvas.clear(rect: Rect, color: Int = Color.TRANSPARENT) {
    // save/restore undoes clipRect, so only rect is cleared and the caller's clip stays unchanged.
    save()
    clipRect(rect)
    drawColor(color, PorterDuff.Mode.SRC)
    restore()
}

/**
 * getConfig can be null for bitmaps with no public config, and ARGB_8888 is used then. The copy
 * keeps the source's mutability.
 */
fun Bitmap.copy(): Bitmap = copy(config ?: Bitmap.Config.ARGB_8888, isMutable)


fun Canvas.drawBitmap(bitmap: Bitmap) {
    drawBitmap(bitmap, 0.0f, 0.0f, null)
}

fun Canvas.drawBitmap(bitmap: Bitmap, matrix: Matrix) {
    drawBitmap(bitmap, matrix, null)
}



/**
 * The destination is the source's own size at 0,0, so the bitmap is drawn unscaled under the
 * canvas matrix.
 */
fun Canvas.drawBitmapSafe(src: Bitmap) {
    drawBitmap(
        src,
        null,
        Rect(0, 0, src.width, src.height),
        null
    )
}


/**
 * Grows each side by value, and a negative value shrinks it. Example: 10,10,20,20 expanded by 2
 * becomes 8,8,22,22.
 */
fun RectF.expand(value: Float) {
    this.left -= value
    this.top -= value
    this.right += value
    this.bottom += value
}


private val matrixValues = FloatArray(9)

val Matrix.values: FloatArray
    get() {
        getValues(matrixValues)
        return matrixValues
    }

/**
 * Reads MSCALE_X alone, which equals the scale only without rotation. FloatArray.scale adds
 * MSKEW_Y. Example: scale 2 rotated 90 degrees gives MSCALE_X 0 and MSKEW_Y 2, so this returns 0
 * and FloatArray.scale returns 2.
 */
val Matrix.scale: Float get() = values[Matrix.MSCALE_X]
val FloatArray.scale: Float
    get() {
        val scaleX = this[Matrix.MSCALE_X]
        val skewY = this[Matrix.MSKEW_Y]
        return sqrt(scaleX * scaleX + skewY * skewY)
    }


val FloatArray.x: Float get() = this[Matrix.MTRANS_X]
val FloatArray.y: Float get() = this[Matrix.MTRANS_Y]

// Rotation angle in degrees
val FloatArray.rotate: Float
    get() {
        // For rotation t and scale s, MSKEW_X is -s*sin t and MSCALE_X is s*cos t, so negating
        // atan2 gives t. Example: 90 degrees gives atan2(-1, 0) = -90, which is negated to 90. The
        // result lies in -180..180.
        return (-atan2(
            this[Matrix.MSKEW_X],
            this[Matrix.MSCALE_X]
        )) * 180.0f / Math.PI.toFloat()
    }

val Matrix.x: Float get() = values[Matrix.MTRANS_X]
val Matrix.y: Float get() = values[Matrix.MTRANS_Y]

/**
 * Checks only the first pointer's tool type.
 */
inline val MotionEvent.isStylus get() = getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
inline val MotionEvent.isNotStylus get() = !isStylus

fun makeFilledBitmap(width: Int, height: Int, fillColor: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The new bitmap is transparent, so drawing over it leaves every pixel at fillColor.
    canvas.drawColor(fillColor)
    return bitmap
}

fun saveFilledImageToFile(file: File, width: Int, height: Int, fillColor: Int): Bitmap {
    val bitmap = makeFilledBitmap(width, height, fillColor)
    // PNG is lossless, so the quality argument has no effect. use closes the stream even when
    // compress throws.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}

fun View.setRippleBackground() {
    val typedValue = TypedValue()
    context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless,
        typedValue,
        true
    )
    // Uses the theme's borderless selectable background, which shows a ripple on themes that
    // define one.
    setBackgroundResource(typedValue.resourceId)
}
