package com.veltevio.animator.editors.drawUtils.imageCropper

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

class ImageCropper {

    private var cachedPixels: IntArray? = null

    // Returns the bounds of the non-transparent pixels, or null if there are none
    // or, unless cropAlreadyCropped is set, if they already cover the whole bitmap.
    // cache is reused and can only be changed with setCacheOfSize; one call at a time uses it
    @Synchronized
    fun cropImage(bitmap: Bitmap, cropAlreadyCropped: Boolean = false): Rect? {
        val w = bitmap.width
        var h = bitmap.height

        // Without a cache each call allocates a new array. A set cache is reused and must hold
        // exactly w * h pixels.
        val pixels = cachedPixels ?: IntArray(w * h)

        if (pixels.size != w * h) {
            throw IllegalStateException("Invalid cache size in ImageCropper: ${pixels.size}, but should be $w * $h")
        }

        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        var y0 = -1
        var initialFilled = false
        scan@ for (y in 0 until h) {
            for (x in 0 until w) {
                // Any nonzero alpha counts as content.
                if (Color.alpha(pixels[x + y * w]) != 0) {
                    y0 = y
                    initialFilled = true
                    break@scan
                }
            }
        }
        // Past this point at least one row has content, so x0 and x1 below are always found.
        if (!initialFilled) return null
        var y1 = -1
        scan@ for (y in h - 1 downTo 0) {
            for (x in 0 until w) {
                if (Color.alpha(pixels[x + y * w]) != 0) {
                    y1 = y
                    break@scan
                }
            }
        }
        // Col1
        var x0 = -1
        scan@ for (x in 0 until w) {
            // Only rows y0..y1 are scanned, because rows outside them are fully transparent.
            for (y in y0..y1) {
                if (Color.alpha(pixels[x + y * w]) != 0) {
                    x0 = x
                    break@scan
                }
            }
        }
        // Col2
        var x1 = -1
        scan@ for (x in w - 1 downTo 0) {
            for (y in y0..y1) {
                if (Color.alpha(pixels[x + y * w]) != 0) {
                    x1 = x
                    break@scan
                }
            }
        }

        // Bounds covering the whole bitmap give null unless cropAlreadyCropped is set.
        return if (initialFilled && (x0 != 0 || y0 != 0 || x1 != w - 1 || y1 != h - 1 || cropAlreadyCropped)) {
            // Right and bottom are exclusive: content in columns 3..7 gives left 3, right 8, width
            // 5.
            Rect(x0, y0, x1 + 1, y1 + 1)
        } else {
            null
        }
    }

    fun setCacheOfSize(width: Int, height: Int) {
        cachedPixels = IntArray(width * height)
    }
}
