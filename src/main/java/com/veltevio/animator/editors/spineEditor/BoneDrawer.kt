/*
 * Draws one skeleton bone onto a Canvas in screen space. The bone's absolute position and its
 * parent's are mapped through the shared scale handler's draw matrix. The canvas is then
 * translated, rotated and scaled so the bone shape can be drawn in bone-local coordinates along
 * the positive x axis. The flag arguments pick the color and stroke width, and a dashed line joins
 * the bone to its parent. The paints and the path are fields that each call changes, so two
 * drawBone calls must not run at the same time.
 */
package com.veltevio.animator.editors.spineEditor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import com.veltevio.animator.R
import com.veltevio.animator.editors.spineEditor.tools.BoneSelector
import com.veltevio.animator.model.spine.Bone

import org.jetbrains.anko.dip

class BoneDrawer(val surfaceView: SpineSurfaceView) {
    private val BONE_COLOR = getColor(R.color.commonBone)
    private val SELECTED_BONE_COLOR = getColor(R.color.selectedBone)
    private val TIMESTAMP_MOVED_COLOR = getColor(R.color.movedBone)
    private val TIMESTAMP_SCALED_COLOR = getColor(R.color.scaledBone)
    private val BORDER_COLOR = Color.BLACK
    private val GHOST_BORDER_COLOR = getColor(R.color.ghostBoneBorder)
    val boneFillPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    val boneStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    val endPointHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = getColor(R.color.boneEndCircle)
    }
    private val boneConnectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dip(1).toFloat()
        pathEffect = DashPathEffect(floatArrayOf(dip(4).toFloat(), dip(2).toFloat()), 0f)
        color = getColor(R.color.boneConnector)
    }
    private val ghostBoneConnectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dip(1).toFloat()
        pathEffect = DashPathEffect(floatArrayOf(dip(4).toFloat(), dip(2).toFloat()), 0f)
        color = Color.parseColor("#A09F9F9F")
    }
    /**
     * Radius of the circle at the bone's origin, and the unit that sizes the arrow shape drawn in
     * drawShape.
     */
    private val boneSize = dip(4).toFloat()
    private val bonePath = Path()
    private fun dip(dp: Int) = surfaceView.context.dip(dp)
    private fun getColor(id: Int) = surfaceView.activity.getColor(id)

    /**
     * Uses the bone selector's touch tolerance so the highlighted end circle matches the area that
     * accepts touches.
     */
    private val touchTolerance = surfaceView.context.dip(BoneSelector.TOUCH_TOLERANCE_DP).toFloat()
    private val scaleHandler
        get() = surfaceView.scaleHandler

    fun drawBone(canvas: Canvas,
                 bone: Bone,
                 selected: Boolean = false,
                 timestampMoved: Boolean = false,
                 timestampScaled: Boolean = false,
                 preferTimestampScaled: Boolean = false,
                 ghostMode: Boolean = false,
                 outline: Boolean = false,
                 highlightEndPoint: Boolean = false) {
        // With no parent the parent slots are filled with 0 and then ignored, because the
        // connector is only drawn when a parent exists.
        val points = floatArrayOf(
                bone.absoluteX,
                bone.absoluteY,
                bone.parent?.absoluteX ?: 0f,
                bone.parent?.absoluteY ?: 0f)
        scaleHandler.drawMatrix.mapPoints(points)
        val x = points[0]
        val y = points[1]
        val parentX = points[2]
        val parentY = points[3]
        // The positions go through the draw matrix, but the length is a scalar, so it is
        // multiplied by realScale to stay in the same screen units.
        val length = bone.length * scaleHandler.realScale
        val absoluteRotation = bone.absoluteRotation

        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(absoluteRotation)
        canvas.scale(bone.absoluteScaleX, bone.absoluteScaleY)

        // Draws a circle at the origin plus a kite whose notch spans x = r..2r and whose tip sits
        // at (length, 0). For example, r = 8 and length = 100 put the notch between x = 8 and x =
        // 16 and the tip at x = 100.
        fun drawShape(paint: Paint, radius: Float) {
            canvas.drawCircle(0f, 0f, radius, paint)
            bonePath.reset()
            bonePath.moveTo(2 * radius, -radius)
            bonePath.lineTo(1 * radius, 0f)
            bonePath.lineTo(2 * radius, radius)
            bonePath.lineTo(length, 0f)
            bonePath.close()
            canvas.drawPath(bonePath, paint)
        }

        boneStrokePaint.strokeWidth = if (selected) {
            SELECTED_STROKE_WIDTH
        } else {
            UNSELECTED_STROKE_WIDTH
        }
        // Ghost mode wins over every other flag. preferTimestampScaled only matters when both
        // moved and scaled are set. Otherwise moved beats scaled, and selected colors the bone
        // only when no timestamp flag is set.
        val color = when {
            ghostMode -> GHOST_BORDER_COLOR
            preferTimestampScaled && timestampMoved && timestampScaled -> TIMESTAMP_SCALED_COLOR
            timestampMoved -> TIMESTAMP_MOVED_COLOR
            timestampScaled -> TIMESTAMP_SCALED_COLOR
            selected -> SELECTED_BONE_COLOR
            else -> BONE_COLOR
        }
        // Outline and ghost modes draw only the colored stroke. Otherwise the fill is drawn first
        // so the black border stays on top of it.
        if (outline || ghostMode) {
            boneStrokePaint.color = color
            drawShape(boneStrokePaint, boneSize)
        } else {
            boneStrokePaint.color = BORDER_COLOR
            boneFillPaint.color = color
            drawShape(boneFillPaint, boneSize)
            drawShape(boneStrokePaint, boneSize)
        }

        if (highlightEndPoint) {
            // Undoes the bone scale so the highlight radius stays constant on screen. The tip x is
            // multiplied back, so scaleX = 2 and length = 50 put the circle at x = 100.
            canvas.scale(1 / bone.absoluteScaleX, 1 / bone.absoluteScaleY)
            canvas.drawCircle(
                    length * bone.absoluteScaleX,
                    0f,
                    touchTolerance,
                    endPointHighlightPaint)
        }

        // Restored before the connector because the connector uses untransformed screen
        // coordinates.
        canvas.restore()

        if (bone.parent != null) {
            if (ghostMode) {
                canvas.drawLine(
                        parentX,
                        parentY,
                        x,
                        y,
                        ghostBoneConnectorPaint)
            } else {
                canvas.drawLine(
                        parentX,
                        parentY,
                        x,
                        y,
                        boneConnectorPaint)
            }
        }
    }

    companion object {
        /**
         * Raw pixel widths, which the bone's canvas scale also enlarges or shrinks.
         */
        private const val SELECTED_STROKE_WIDTH = 3f
        private const val UNSELECTED_STROKE_WIDTH = 1f
    }
}
