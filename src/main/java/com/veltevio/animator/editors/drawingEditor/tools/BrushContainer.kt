/*
 * Keeps the three tool paints, the drawers built on them, and the drawer that currently receives
 * touches. setDrawer picks a drawer by brush type, and handleEvent forwards each event to it. The
 * pipette is entered separately, after rememberLastDrawer, so that a single release can hand
 * control back. setColor pushes one colour into all three paints but keeps each paint's alpha, and
 * exportBrushes and importBrushes round-trip the width, the alphas and the drawer options as JSON.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent

import com.veltevio.animator.editors.drawingEditor.BrushType
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.utils.commonUtils.safeJson

import org.json.JSONObject

/**
 * The brush paints and drawers; routes the touches while no compound tool is active.
 */
class BrushContainer(val surfaceView: DrawingSurfaceView) {
    val brushPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 10f
    }
    val filledBrushPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val bucketFillPaint = Paint()

    /**
     * Both curve drawers are CurveDrawer instances; they differ in paint (stroked brushPaint or
     * filled filledBrushPaint) and in the third argument.
     */
    val brushDrawer = CurveDrawer(surfaceView, brushPaint, true)
    private val filledBrushDrawer = CurveDrawer(surfaceView, filledBrushPaint, false)
    val eraserDrawer = EraserDrawer(surfaceView)
    val bucketFillDrawer = BucketFillDrawer(surfaceView, bucketFillPaint)

    var currentDrawer: Drawer = brushDrawer
    /**
     * Only rememberLastDrawer changes this. If the pipette is entered without calling it, the
     * pipette returns to whatever was remembered earlier, which starts as the brush.
     */
    private var lastDrawer: Drawer = brushDrawer
    private var color = Color.BLACK

    /**
     * Takes the colour of the built picture at the touched point, then gives the touches back to
     * the drawer remembered before it.
     */
    val pipetteDrawer: Drawer = object : Drawer {
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Down and move events are consumed without doing anything; the colour is sampled only
            // on ACTION_UP.
            if (event.action != MotionEvent.ACTION_UP) return true
            // The release point is mapped into picture coordinates and truncated to a pixel. A
            // release outside the picture leaves the colour unchanged but still returns to the
            // previous drawer.
            val point = surfaceView.getScaledCoord(event.x, event.y)
            val image = surfaceView.getCurrentImageContainer().builtImage
            val x = point.x.toInt()
            val y = point.y.toInt()
            if (x in 0 until image.width && y in 0 until image.height) surfaceView.setColor(image.getPixel(x, y))
            currentDrawer = lastDrawer
            return true
        }
    }

    fun rememberLastDrawer() {
        lastDrawer = currentDrawer
    }

    fun setDrawer(type: BrushType) {
        currentDrawer = when (type) {
            BrushType.BRUSH -> brushDrawer
            BrushType.FILL_BRUSH -> filledBrushDrawer
            BrushType.ERASER -> eraserDrawer
            BrushType.BUCKET_FILL -> bucketFillDrawer
        }
    }

    fun handleEvent(event: MotionEvent): Boolean = currentDrawer.onTouchEvent(event)

    fun getCurrentColor(): Int = color

    /**
     * The paints keep their own alpha, which the transparency bars set.
     */
    fun setColor(color: Int) {
        this.color = color
        // Assigning paint.color also replaces the alpha with the colour's own alpha, so each alpha
        // is saved first and put back. For example, a brush at alpha 128 given opaque red stays at
        // 128.
        for (paint in listOf(brushPaint, filledBrushPaint, bucketFillPaint)) {
            val alpha = paint.alpha
            paint.color = color
            paint.alpha = alpha
        }
    }

    /**
     * These keys must match the ones importBrushes reads. The colour itself is not exported, only
     * the per-paint alphas.
     */
    fun exportBrushes(): String = JSONObject().apply {
        put("brushWidth", brushPaint.strokeWidth.toDouble())
        put("brushAlpha", brushPaint.alpha)
        put("filledBrushAlpha", filledBrushPaint.alpha)
        put("bucketFillAlpha", bucketFillPaint.alpha)
        put("usePressure", brushDrawer.usePressure)
        put("eraserPadDp", eraserDrawer.eraserPadDp)
        put("isSquare", eraserDrawer.isSquare)
        put("tolerance", bucketFillDrawer.tolerance)
        put("backgroundEraser", bucketFillDrawer.backgroundEraser)
    }.toString()

    /**
     * Settings missing from the JSON (all of them for an empty string) keep their defaults.
     */
    fun importBrushes(json: String) {
        val jo = json.safeJson()
        brushPaint.strokeWidth = jo.optDouble("brushWidth", brushPaint.strokeWidth.toDouble()).toFloat()
        brushPaint.alpha = jo.optInt("brushAlpha", brushPaint.alpha)
        filledBrushPaint.alpha = jo.optInt("filledBrushAlpha", filledBrushPaint.alpha)
        bucketFillPaint.alpha = jo.optInt("bucketFillAlpha", bucketFillPaint.alpha)
        brushDrawer.usePressure = jo.optBoolean("usePressure", brushDrawer.usePressure)
        eraserDrawer.eraserPadDp = jo.optInt("eraserPadDp", eraserDrawer.eraserPadDp)
        eraserDrawer.isSquare = jo.optBoolean("isSquare", eraserDrawer.isSquare)
        bucketFillDrawer.tolerance = jo.optInt("tolerance", bucketFillDrawer.tolerance)
        bucketFillDrawer.backgroundEraser = jo.optBoolean("backgroundEraser", bucketFillDrawer.backgroundEraser)
    }
}
