/*
 * Turns a touch stroke into a line whose width varies along its length. Each event becomes a
 * pressure-scaled point in picture coordinates. On every move the whole point list is redrawn into
 * the dirty-changes canvas. On lift the list is committed as a WidthPathAction on the current
 * restorable canvas. When pressure is on and the input is a stylus, width follows the reported
 * pressure; otherwise it follows pointer speed. lastX, lastY and millis carry that speed state
 * from one move to the next.
 */
package com.veltevio.animator.editors.drawingEditor.tools

import android.graphics.Paint
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP

import com.veltevio.animator.editors.drawUtils.copy
import com.veltevio.animator.editors.drawUtils.isNotStylus
import com.veltevio.animator.editors.drawUtils.pressurePath.PressurePathHelper
import com.veltevio.animator.editors.drawUtils.pressurePath.PressurePoint
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.WidthPathAction

import kotlin.math.abs
import kotlin.math.min

class CurveDrawer(val surfaceView: DrawingSurfaceView, val paint: Paint, var usePressure: Boolean) : Drawer {
    private var points = mutableListOf<PressurePoint>()
    private val drawDataHandler get() = surfaceView.drawDataHandler

    private var lastX = 0f
    private var lastY = 0f

    private var millis = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stylus pressure is boosted by 1.3 and capped at 1: 0.5 gives 0.65, while 0.9 gives 1.17
        // and is capped to 1. With pressure off, every point gets full scale 1.
        val pressureNotUsedScale = if (usePressure) min(1f, event.pressure*1.3f) else 1f
        // True only when pressure is enabled and isNotStylus holds, so the width has to be
        // estimated from speed.
        val needPressureCalc = usePressure && event.isNotStylus

        when(event.action) {
            ACTION_DOWN -> {
                // No speed is known yet at touch-down, so a speed-driven stroke starts thin at
                // 0.3.
                val initialScale = if (needPressureCalc) 0.3f else pressureNotUsedScale
                val point = surfaceView.getScaledCoordPressured(event.x, event.y, initialScale)
                // Replacing the list instead of clearing it leaves the list passed to the previous
                // WidthPathAction untouched.
                points = mutableListOf()
                points.add(point)

                lastX = event.x
                lastY = event.y
                millis = System.currentTimeMillis()
            }
            ACTION_MOVE -> {
                // Without stylus pressure, the pointer speed drives the stroke width
                val now = System.currentTimeMillis()
                // At least 1 ms, so two moves in the same millisecond give a finite speed.
                val dt = (now - millis).coerceAtLeast(1)
                // Speed is pixels per millisecond summed over both axes: moving 10 px in x and 5
                // px in y over 5 ms gives 2 + 1 = 3.
                val pressInc = abs(event.x - lastX)/dt + abs(event.y - lastY)/dt
                millis = now

                lastX = event.x
                lastY = event.y

                // Faster movement gives a thinner line: speed 3 gives 0.5, speed 1 gives 1.5,
                // which is capped to 1. Zero speed divides to Infinity, which min also caps to 1.
                val pressure = if (needPressureCalc) min(1f, 1.5f/pressInc) else pressureNotUsedScale
                val point = surfaceView.getScaledCoordPressured(event.x, event.y, pressure)
                points.add(point)

                // The width path is built from all points, so the dirty canvas is wiped and the
                // whole stroke is redrawn on each move.
                drawDataHandler.clearDirtyChangesCanvas()
                PressurePathHelper.drawWithWidth(points, paint, drawDataHandler.getDirtyChangesCanvas())

                surfaceView.updateScreen(drawDirtyChanges = true)
            }
            ACTION_UP -> {
                // Commits with paint.copy() rather than the tool's own Paint, then refreshes state
                // with dirty changes.
                drawDataHandler.getCurrentRestorableCanvas().performAction(WidthPathAction(points, paint.copy()))
                surfaceView.updateState(updateScreenBackWithDirtyChanges = true)
            }
        }
        return true
    }
}
