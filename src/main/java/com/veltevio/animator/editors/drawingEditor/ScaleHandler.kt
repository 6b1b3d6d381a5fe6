package com.veltevio.animator.editors.drawingEditor

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * Pinch zoom and two-finger pan of a surface. Owns the picture-to-screen matrix and its inverse;
 * every change is reported to the callback with the real scale.
 */
class ScaleHandler(private val callback: ScaleDetectorCallback,
                   context: Context,
                   val fitScreenScale: FitScreenScale,
                   private var screenW: Int,
                   private var screenH: Int) {
    /**
     * Maps picture coordinates to screen coordinates.
     */
    val drawMatrix = Matrix()
    /**
     * Maps screen coordinates to picture coordinates.
     */
    val inverseDrawMatrix = Matrix()

    /**
     * Screen pixels per picture pixel.
     */
    val realScale: Float get() = matrixValues.also { drawMatrix.getValues(it) }[Matrix.MSCALE_X]
    val inverseRealScale: Float get() = 1f / realScale

    /**
     * The visible screen area in picture coordinates, rounded out.
     */
    val screenRectTransformed: Rect
        get() {
            val rectF = RectF(0f, 0f, screenW.toFloat(), screenH.toFloat())
            inverseDrawMatrix.mapRect(rectF)
            rectF.roundOut(screenRect)
            return screenRect
        }

    private val matrixValues = FloatArray(9)
    private val screenRect = Rect()
    private var lastFocusX = 0f
    private var lastFocusY = 0f
    /**
     * Set from the second finger down until the last finger is up; tools see none of these events.
     */
    private var inGesture = false

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            callback.onScaleStart()
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor.coerceAtMost(FitScreenScale.MAX_SCALE / realScale)
            drawMatrix.postTranslate(detector.focusX - lastFocusX, detector.focusY - lastFocusY)
            drawMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            lastFocusX = detector.focusX
            lastFocusY = detector.focusY
            update()
            return true
        }
    }).apply { isQuickScaleEnabled = false }

    init {
        fit()
    }

    fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.pointerCount > 1) inGesture = true
        detector.onTouchEvent(e)
        val consumed = inGesture
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) inGesture = false
        return consumed
    }

    /**
     * Goes back to the fitted scale for a screen of the given size.
     */
    fun reset(w: Int, h: Int) {
        screenW = w
        screenH = h
        fit()
        update()
    }

    /**
     * Sets the matrix values as a saved camera holds them.
     */
    fun set(scale: Float, tx: Float, ty: Float) {
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate(tx, ty)
        update()
    }

    /**
     * A camera that fits any screen: the scale is relative to the fitted one, and the picture point
     * (-tx, -ty) lands where the fitted camera puts the origin.
     */
    fun setForAnyScreen(scale: Float, tx: Float, ty: Float) {
        val realScale = scale * fitScreenScale.scaleFactor
        set(realScale, fitScreenScale.translateX + tx * realScale, fitScreenScale.translateY + ty * realScale)
    }

    private fun fit() {
        drawMatrix.setScale(fitScreenScale.scaleFactor, fitScreenScale.scaleFactor)
        drawMatrix.postTranslate(fitScreenScale.translateX.toFloat(), fitScreenScale.translateY.toFloat())
        drawMatrix.invert(inverseDrawMatrix)
    }

    private fun update() {
        drawMatrix.invert(inverseDrawMatrix)
        callback.onScaleUpdate(realScale)
    }
}
