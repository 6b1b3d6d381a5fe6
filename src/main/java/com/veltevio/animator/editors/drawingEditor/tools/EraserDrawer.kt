/*
 * Erases along a dragged path with paints whose CLEAR transfer mode turns stroked pixels
 * transparent, either as a round stroke or as stamped squares. On down, the chosen paint is sized
 * from the pad divided by the current view scale, and a path starts in picture coordinates. On
 * each move, the current layer is copied into the dirty canvas, the path is cleared from that
 * copy, and an outline of the eraser is drawn at the finger. On up, the path is committed as a
 * PathAction.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP

import com.veltevio.animator.editors.drawUtils.copy
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.PathAction

import org.jetbrains.anko.dip

class EraserDrawer(val surfaceView: DrawingSurfaceView): Drawer {
    /**
     * Read at every event to pick the paint; the square path effect is only rebuilt on down.
     */
    var isSquare = false

    private val eraserPaintSquare: Paint
    private val eraserPaintCircle: Paint

    /**
     * Half the eraser's side or radius, in dp; the setter keeps eraserPadPix in step.
     */
    var eraserPadDp: Int = 24
        set(value) {
            field = value
            eraserPadPix = dip(value).toFloat()
        }

    /**
     * The setter does not run for the default, so this initial value has to match the 24 dp above.
     */
    private var eraserPadPix = dip(24).toFloat()

    private var path = Path()
    private val drawDataHandler get() = surfaceView.drawDataHandler
    private val eraserBorderPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = dip(1).toFloat()
        color = Color.RED
    }

    init {
        eraserPaintSquare = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        eraserPaintCircle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            // A very large corner radius rounds the joints of the polyline, and the round cap
            // gives circular ends.
            pathEffect = CornerPathEffect(500f)
            strokeCap = Paint.Cap.ROUND
        }
    }

    /**
     * Converts through the surface view's context.
     */
    private fun dip(dp: Int): Int = surfaceView.context.dip(dp)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val paint: Paint = if (isSquare) eraserPaintSquare else eraserPaintCircle
        // 211, 212 and 213 are vendor pen actions handled like down, up and move
        when(event.action) {
            ACTION_DOWN, 211 -> {
                val scale = surfaceView.scaleHandler.realScale
                // Dividing by scale keeps the eraser the same size on screen: a 48 px pad at
                // realScale 2 covers 24 picture units.
                val eraserPadScaled = eraserPadPix / scale

                if (isSquare) {
                    val dashShape = Path().apply {
                        addRect(-eraserPadScaled, -eraserPadScaled, eraserPadScaled, eraserPadScaled, Path.Direction.CW)
                    }
                    // Spacing between stamped squares grows with their size: a pad of 120 uses 4,
                    // 80 uses 3, 40 uses 2 and 20 uses 1.
                    val advance = when {
                        eraserPadScaled > 100 -> 4f
                        eraserPadScaled > 60 -> 3f
                        eraserPadScaled > 30 -> 2f
                        else -> 1f
                    }
                    // TRANSLATE stamps the unrotated square every advance units along the path.
                    eraserPaintSquare.pathEffect = PathDashPathEffect(dashShape, advance, 0f, PathDashPathEffect.Style.TRANSLATE)
                } else {
                    // The pad is a radius, so the stroke width is its diameter.
                    eraserPaintCircle.strokeWidth = eraserPadScaled*2
                }

                val point = surfaceView.getScaledCoord(event.x, event.y)
                path = Path().apply { moveTo(point.x, point.y) }
            }
            ACTION_MOVE, 213 -> {
                val point = surfaceView.getScaledCoord(event.x, event.y)
                path.lineTo(point.x, point.y)

                // The layer copy is restored before each draw, so the full path is cleared afresh;
                // the screen then skips the current layer and shows this copy in its place.
                drawDataHandler.setDirtyCanvasCopyOfCurrentLayer()
                drawDataHandler.getDirtyChangesCanvas().drawPath(path, paint)
                // The outline uses raw event coordinates and the unscaled eraserPadPix, so it is
                // drawn at the pad's on-screen size.
                surfaceView.updateScreen(drawCurrentLayer = false, drawDirtyChanges = true) {
                    if (isSquare) {
                        it.drawRect(event.x - eraserPadPix, event.y - eraserPadPix,
                                event.x + eraserPadPix, event.y + eraserPadPix, eraserBorderPaint)
                    } else {
                        it.drawCircle(event.x, event.y, eraserPadPix, eraserBorderPaint)
                    }
                }
            }
            ACTION_UP, 212 ->
            {
                val point = surfaceView.getScaledCoord(event.x, event.y)
                path.lineTo(point.x, point.y)

                // The path includes the lift point before being committed with a copied paint.
                drawDataHandler.getCurrentRestorableCanvas().performAction(PathAction(path, paint.copy()))
                surfaceView.updateState()
            }
        }
        return true
    }
}
