/*
 * Draws the cropRect part of a bitmap, scaled to fit and centred inside the drawable's bounds,
 * through an offscreen cache the size of the bounds. Setting bitmap or cropRect clears isValid. A
 * bounds size change also clears it, because that makes getCacheBitmap build a new cache. The next
 * draw then repaints the cache, and other draws only copy it to the canvas. Nothing is drawn until
 * both bitmap and cropRect are set.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.max

class CropDrawable : Drawable() {

    /**
     * True while the cache holds the current crop at the current size.
     */
    private var isValid = false

    private var cacheBitmap: Bitmap? = null
    private fun getCacheBitmap(): Bitmap {
        // The cache is replaced whenever its size differs from the bounds. max(1, ...) keeps empty
        // bounds from passing a zero size to createBitmap.
        if (cacheBitmap == null || cacheBitmap!!.width != bounds.width() || cacheBitmap!!.height != bounds.height()) {
            cacheBitmap = Bitmap.createBitmap(
                max(1, bounds.width()),
                max(1, bounds.height()),
                Bitmap.Config.ARGB_8888
            )
            isValid = false
        }
        return cacheBitmap!!
    }

    var bitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    var cropRect: Rect? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Alpha and colour filters are ignored. The cache is transparent around the fitted crop, hence
     * TRANSLUCENT.
     */
    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Only marks the cache stale. It does not ask the host to redraw, so a redraw has to be
     * triggered elsewhere.
     */
    private fun invalidate() {
        isValid = false
    }

    override fun draw(canvas: Canvas) {
        val cropRect = cropRect ?: return
        val bitmap = bitmap ?: return
        // The smaller ratio makes the whole crop fit. Example: crop 200x100 in bounds 0,0,400,400
        // gives scale 2 and a 400x200 destination at y 100..300. The destination is in the cache's
        // coordinates, which start at the bounds' top left.
        val scale = kotlin.math.min(
                bounds.width().toFloat() / cropRect.width(),
                bounds.height().toFloat() / cropRect.height()
        )
        val w = cropRect.width() * scale
        val h = cropRect.height() * scale
        val destRect = RectF(
                bounds.width() / 2f - w / 2,
                bounds.height() / 2f - h / 2,
                bounds.width() / 2f + w / 2,
                bounds.height() / 2f + h / 2,
        )
        val cacheBitmap = getCacheBitmap()
        if (!isValid) {
            val cacheCanvas = Canvas(cacheBitmap)
            // Clearing first removes pixels that an earlier, larger crop left outside the new
            // destRect.
            cacheCanvas.clear()
            cacheCanvas.drawBitmap(bitmap, cropRect, destRect, null)
            isValid = true
        }
        // destRect is in cache coordinates, so the cache is placed at the bounds' top left.
        canvas.drawBitmap(cacheBitmap, bounds.left.toFloat(), bounds.top.toFloat(), null)
    }
}
