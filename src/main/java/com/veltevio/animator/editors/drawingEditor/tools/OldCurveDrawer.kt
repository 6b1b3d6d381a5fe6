/*
 * Draws a constant-width polyline. Down starts a Path at the picture-space point. Each move
 * extends the path and redraws it alone into the cleared dirty canvas. Up adds the last point and
 * commits a PathAction with a copied paint.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP

import com.veltevio.animator.editors.drawUtils.copy
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.PathAction

class OldCurveDrawer(val surfaceView: DrawingSurfaceView, val paint: Paint): Drawer {
    private var path = Path()
    private val drawDataHandler get() = surfaceView.drawDataHandler

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            ACTION_DOWN -> {
                val scaledCoord = surfaceView.getScaledCoord(event.x, event.y)
                // A new Path is used per stroke, so the one handed to the previous PathAction is
                // left untouched.
                path = Path().apply { moveTo(scaledCoord.x, scaledCoord.y) }
            }
            ACTION_MOVE -> {
                val scaledCoord = surfaceView.getScaledCoord(event.x, event.y)
                path.lineTo(scaledCoord.x, scaledCoord.y)

                drawDataHandler.clearDirtyChangesCanvas()
                drawDataHandler.dirtyChangesCanvas.drawPath(path, paint)
                surfaceView.updateScreen(useDirtyChanges = true)
            }
            ACTION_UP -> {
                val scaledCoord = surfaceView.getScaledCoord(event.x, event.y)
                path.lineTo(scaledCoord.x, scaledCoord.y)

                drawDataHandler.currentRestorableCanvas.performAction(PathAction(path, paint.copy()))
                surfaceView.updateState(needUpdate = true)
            }
            else -> {}
        }
        return true
    }
}
