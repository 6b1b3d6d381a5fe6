/*
 * Keeps the four corners of a rectangle in one float array so that a Matrix can move them all in a
 * single call. setFromSize sets the corners of an untransformed width by height rectangle, and
 * applyMatrix maps them in place. The getters, copyToPath and the min/max methods then read the
 * current result. Matrices add up over repeated applyMatrix calls, so call setFromSize again to
 * start from the plain shape.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Matrix
import android.graphics.Path

class BorderRect {

    /**
     * Holds x,y pairs clockwise, in the order left-top, right-top, right-bottom, left-bottom,
     * which is how mapPoints reads them. All corners stay zero until setFromSize runs.
     */
    private val border = floatArrayOf(
        0f, 0f,
        0f, 0f,
        0f, 0f,
        0f, 0f
    )

    val leftTopX: Float
        get() = border[0]
    val leftTopY: Float
        get() = border[1]
    val rightTopX: Float
        get() = border[2]
    val rightTopY: Float
        get() = border[3]

    val rightBottomX: Float
        get() = border[4]
    val rightBottomY: Float
        get() = border[5]

    val leftBottomX: Float
        get() = border[6]
    val leftBottomY: Float
        get() = border[7]


    fun setFromSize(width: Int, height: Int) {
        border[0] = 0.0f		// left-top
        border[1] = 0.0f
        border[2] = width.toFloat()	// right-top
        border[3] = 0.0f
        border[4] = width.toFloat()
        border[5] = height.toFloat()	// right-bottom
        border[6] = 0.0f
        border[7] = height.toFloat() // left-bottom
    }


    fun applyMatrix(matrix: Matrix) {
        // Overwrites the corners with their mapped positions, so a second call applies the new
        // matrix on top of the first one.
        matrix.mapPoints(border)
    }

    fun copyToPath(path: Path) {
        // reset drops the path's earlier contours, so the path holds only this outline.
        path.reset()
        path.moveTo(border[0], border[1])
        path.lineTo(border[2], border[3])
        path.lineTo(border[4], border[5])
        path.lineTo(border[6], border[7])
        // The last line returns to the first corner to close the quadrilateral.
        path.lineTo(border[0], border[1])
    }

    /**
     * After a rotation the corners are no longer axis-aligned, so these methods give the bounding
     * box. Example: a 100x50 rect rotated 90 degrees about the origin has corners (0,0), (0,100),
     * (-50,100) and (-50,0), which gives X -50..0 and Y 0..100.
     */
    fun getMinX(): Float {
        return Math.min(
            border[0],
            Math.min(
                border[2],
                Math.min(border[4], border[6])
            )
        )
    }

    fun getMaxX(): Float {
        return Math.max(
            border[0],
            Math.max(
                border[2],
                Math.max(border[4], border[6])
            )
        )
    }

    fun getMinY(): Float {
        return Math.min(
            border[1],
            Math.min(
                border[3],
                Math.min(border[5], border[7])
            )
        )
    }

    fun getMaxY(): Float {
        return Math.max(
            border[1],
            Math.max(
                border[3],
                Math.max(border[5], border[7])
            )
        )
    }
}
