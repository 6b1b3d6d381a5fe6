package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent

import com.veltevio.animator.editors.drawUtils.copy
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView

import java.nio.ByteBuffer

import kotlin.math.abs
import kotlin.math.max

/**
 * Fills the area of the current layer around the tapped point whose colours differ from the tapped
 * one by at most the tolerance, or clears it as the background eraser.
 */
class BucketFillDrawer(val surfaceView: DrawingSurfaceView, val paint: Paint) : Drawer {
    /**
     * Percent of the largest channel difference, 0..100.
     */
    var tolerance = 10
    var backgroundEraser = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The fill runs on release, so a touch that turns into a pinch fills nothing.
        if (event.action != MotionEvent.ACTION_UP) return true
        val point = surfaceView.getScaledCoord(event.x, event.y)
        val restorableCanvas = surfaceView.getCurrentRestorableCanvas()
        val bitmap = restorableCanvas.mainBitmap
        val x = point.x.toInt()
        val y = point.y.toInt()
        if (x !in 0 until bitmap.width || y !in 0 until bitmap.height) return true

        val fillPaint = paint.copy()
        if (backgroundEraser) fillPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        restorableCanvas.performAction(FillerAction(fillPaint, fillMask(bitmap, x, y)))
        surfaceView.updateState()
        return true
    }

    /**
     * An ALPHA_8 mask, opaque over the 4-connected area around (x0, y0) within the tolerance.
     */
    private fun fillMask(bitmap: Bitmap, x0: Int, y0: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val seed = pixels[x0 + y0 * w]
        val limit = tolerance * 255 / 100
        val filled = BooleanArray(w * h)
        fun matches(i: Int) = !filled[i] && distance(pixels[i], seed) <= limit

        // Scanline fill: each popped point grows into a horizontal run, and the runs above and
        // below it are queued once per run start.
        val stack = ArrayDeque<Int>()
        stack.addLast(x0 + y0 * w)
        while (stack.isNotEmpty()) {
            val i = stack.removeLast()
            if (!matches(i)) continue
            val rowStart = i - i % w
            var left = i
            while (left > rowStart && matches(left - 1)) left--
            var right = i
            while (right < rowStart + w - 1 && matches(right + 1)) right++
            var upRun = false
            var downRun = false
            for (j in left..right) {
                filled[j] = true
                if (j >= w) {
                    val m = matches(j - w)
                    if (m && !upRun) stack.addLast(j - w)
                    upRun = m
                }
                if (j < w * (h - 1)) {
                    val m = matches(j + w)
                    if (m && !downRun) stack.addLast(j + w)
                    downRun = m
                }
            }
        }

        val mask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        val bytes = ByteArray(mask.rowBytes * h)
        for (i in filled.indices) if (filled[i]) bytes[i / w * mask.rowBytes + i % w] = -1
        mask.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        return mask
    }

    private fun distance(a: Int, b: Int) = max(
            max(abs(Color.alpha(a) - Color.alpha(b)), abs(Color.red(a) - Color.red(b))),
            max(abs(Color.green(a) - Color.green(b)), abs(Color.blue(a) - Color.blue(b))))
}
