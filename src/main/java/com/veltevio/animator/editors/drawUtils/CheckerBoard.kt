/*
 * Draws a grey and white checker tile and hands it out as a repeating shader, either in a Paint or
 * inside a PaintDrawable. The tile is drawn once, when the object is first used, and every paint
 * it returns shares it.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.PaintDrawable

object CheckerBoard {

    private val cachedCheckeredBitmap = createCheckeredBitmap()

    /**
     * The tile is two squares by two squares of pixelSize each, with grey on one diagonal. The
     * default of 20 gives a 40x40 bitmap, and repeated tiles continue the pattern without a seam.
     */
    fun createCheckeredBitmap(pixelSize: Int = 20): Bitmap {
        val bitmap = Bitmap.createBitmap(2 * pixelSize, 2 * pixelSize, Bitmap.Config.ARGB_8888)
        val greyPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#D6D6D6")
        }
        val whitePaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
        }
        val size = pixelSize.toFloat()
        val canvas = Canvas(bitmap)

        // 四个象限色块
        canvas.drawRect(0f, 0f, size, size, greyPaint) // 左上
        canvas.drawRect(size, 0f, 2 * size, size, whitePaint) // 右上
        canvas.drawRect(0f, size, size, 2 * size, whitePaint) // 左下
        canvas.drawRect(size, size, 2 * size, 2 * size, greyPaint) // 右下
        return bitmap
    }


    fun createCheckeredDrawable(): PaintDrawable {
        val drawable = PaintDrawable()
        val paint = createCheckeredPaint()
        // set copies the shader and flags into the drawable's own paint.
        drawable.paint.set(paint)
        return drawable
    }

    fun createCheckeredPaint(): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // REPEAT in both directions tiles the shader across an area of any size.
        paint.shader =
            BitmapShader(cachedCheckeredBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        return paint
    }
}
