/*
 * Lets the user drag a bone: its start moves it, its middle or end rotates it, and in scale mode
 * its end scales it. ACTION_DOWN finds the touched bone and part and snapshots the bone. Each
 * ACTION_MOVE applies the whole drag since the down point, redraws, then restores the snapshot, so
 * moves are only a preview. ACTION_UP applies the drag for real and, in animation mode, records a
 * keyframe. A press shorter than Tool.CLICK_WAIT_TIME selects the bone instead.
 */
package com.veltevio.animator.editors.spineEditor.tools

import android.graphics.Matrix
import android.view.MotionEvent

import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.utils.mathUtils.MathUtils

import org.jetbrains.anko.dip

import kotlin.math.abs
import kotlin.math.sqrt

class MovingBoneTool(
        val surfaceView: SpineSurfaceView,
        // moves a single bone without affecting its children
        val moveOneBoneMode: Boolean = false,
        val animationMode: Boolean = false,
        // in scale mode you can scale bone changing its size
        val scaleMode: Boolean = false) : Tool {

    /**
     * The valid combinations are no flags, animation alone, animation with scale, or moveOneBone
     * alone, so scale never combines with moveOneBone.
     */
    init {
        if (moveOneBoneMode && animationMode) {
            throw IllegalStateException("Can not be in animation and moveOneBone mode at the same time")
        }
        if (scaleMode && !animationMode) {
            throw IllegalStateException("Can not be in scale mode, but not in animation mode")
        }
    }

    /**
     * The selection before the gesture, put back by restoreBone after each preview move.
     */
    private var oldSelectedBone: Bone? = null

    /**
     * bone currently being dragged
     */
    var boneToMove: Bone? = null
    /**
     * Snapshot taken on ACTION_DOWN; restoreBone copies it back so every move starts from the
     * original pose.
     */
    private val boneToMoveCache = Bone()
    private val slotSelector = surfaceView.slotToolsContainer.slotSelector

    // slot attached to the bone while its start point is dragged in moveOneBoneMode
    private var connectedSlotContainer: SlotContainer? = null

    /**
     * Touch-down point in view coordinates; each update measures the drag from here, not from the
     * previous event.
     */
    var startX: Float = 0f
    var startY: Float = 0f

    /**
     * The angle from the previous update and the ±360 correction summed while the drag crosses the
     * ±180 edge; both reset on ACTION_DOWN.
     */
    private var lastAngle: Float = 0f
    private var accumulativeAngleDelta = 0f
    private var startTime = 0L

    var touchPart = BoneSelector.TouchPart.Start

    /**
     * Snap distance in view pixels; scaleBone converts it to drawing units.
     */
    private val magnetTolerance = surfaceView.context.dip(6)
    private val tempMatrix = Matrix()


    /**
     * Attaches the bone to the slot found under the touch, only if that slot has no bone yet.
     */
    private fun connectWithSlotContainer(bone: Bone) {
        val slotContainer = connectedSlotContainer ?: return
        if (slotContainer.bone != null) return

        slotContainer.bone = bone
        bone.slotContainer = slotContainer
        slotContainer.updateFromAbsolute(false)
    }

    /**
     * Detaches only while the slot still points at this bone, so a slot that already had its own
     * bone is left alone.
     */
    private fun disconnectFromSlotContainer(bone: Bone) {
        val slotContainer = connectedSlotContainer ?: return
        if (slotContainer.bone != bone) return

        slotContainer.bone = null
        bone.slotContainer = null
        slotContainer.updateFromAbsolute(false)
    }

    private inline fun getAnimationDataHolder() = surfaceView.spineDataHolder.animationDataHolder
    private inline fun getBoneSelector() = surfaceView.boneToolsContainer.boneSelector
    private inline fun getScaleHandler() = surfaceView.scaleHandler
    private inline fun getTimelineAdapter() = surfaceView.activity.timelineAdapter
    inline fun getBonesContainer() = surfaceView.bonesContainer


    /**
     * Resets the bone to the ACTION_DOWN snapshot and refreshes its slot and children as
     * updateBoneFromTouch does, so the drawn preview leaves no trace in the model.
     */
    private fun restoreBone(bone: Bone) {
        bone.updateFrom(boneToMoveCache)

        if (moveOneBoneMode) {
            getBonesContainer().selectedBone = oldSelectedBone
            bone.slotContainer?.updateFromAbsolute(animationMode)

            bone.children.forEach {
                it.updateFromAbsolute(animationMode)
            }
        } else {
            bone.slotContainer?.updateAbsolute(animationMode)
            bone.updateAllChildren(animationMode)
        }

        if (moveOneBoneMode && touchPart == BoneSelector.TouchPart.Start) {
            disconnectFromSlotContainer(bone)
        }
    }

    /**
     * updates rotation and, if [updateLength] is set, length
     */
    private fun rotateBone(bone: Bone, line: FloatArray, updateLength: Boolean) {
        val newAngle: Float = MathUtils.calculateAngleFromPoints(line, bone.absoluteX, bone.absoluteY)
        val angleDelta = newAngle - lastAngle
        lastAngle = newAngle

        // edge part is between 180 and -180 angles, when angle goes through edge,
        // i want to keep it adding to rotation
        // to do so i just check when jump to some angle is too big
        if (angleDelta > 180) {
            accumulativeAngleDelta -= 360f
        }
        // Example: lastAngle 170 and newAngle -170 give a delta of -340, so 360 is added and the
        // rotation grows by 190 instead of jumping to -170.
        if (angleDelta < -180) {
            accumulativeAngleDelta += 360f
        }

        bone.absoluteRotation += newAngle + accumulativeAngleDelta

        if (updateLength) {
            // The bone end follows the finger, so length becomes the distance from the bone origin
            // to the current touch.
            val dx = line[2] - bone.absoluteX
            val dy = line[3] - bone.absoluteY
            bone.length = sqrt(dx * dx + dy * dy)
        }
    }

    private fun scaleBone(bone: Bone, line: FloatArray) {
        val toleranceForSnap = magnetTolerance * getScaleHandler().inverseRealScale

        // Maps the touch into the bone's own unscaled frame, where x runs along the bone;
        // mapPoints overwrites line in place.
        bone.updateMatrixFromBone(tempMatrix, withScale = false)
        tempMatrix.invert(tempMatrix)
        tempMatrix.mapPoints(line)

        // snap scale to 1 or -1 when the touch is close to the bone end
        val scaledX = line[2]
        // Within the tolerance of x = length the scale snaps to 1, and near x = -length it flips
        // to -1.
        if (abs(scaledX - bone.length) < toleranceForSnap) {
            bone.absoluteScaleX = 1f
            bone.absoluteScaleY = 1f
        } else if (abs(scaledX + bone.length) < toleranceForSnap) {
            bone.absoluteScaleX = -1f
            bone.absoluteScaleY = 1f
        } else {
            // Example: length 100 and touch x 50 give scaleX 0.5 and scaleY 2, so the product of
            // the absolute scales stays 1.
            bone.absoluteScaleX = scaledX / bone.length
            bone.absoluteScaleY = 1 / abs(bone.absoluteScaleX)
        }
    }

    private fun updateBoneFromTouch(bone: Bone, event: MotionEvent) {
        // Both points go from view to drawing coordinates; indices 0-1 hold the down point and 2-3
        // the current touch.
        val points = floatArrayOf(startX, startY, event.x, event.y)
        getScaleHandler().inverseDrawMatrix.mapPoints(points)

        if (scaleMode) {
            when (touchPart) {
                BoneSelector.TouchPart.End -> scaleBone(bone, points)
                else -> {
                }
            }
        } else {
            when (touchPart) {
                BoneSelector.TouchPart.Start -> {
                    // The whole drag is added, which is correct only because the bone is restored
                    // to its snapshot between moves.
                    bone.absoluteX += points[2] - points[0]
                    bone.absoluteY += points[3] - points[1]
                }
                BoneSelector.TouchPart.Middle -> rotateBone(bone, points, false)
                BoneSelector.TouchPart.End -> rotateBone(bone, points, moveOneBoneMode)
            }
        }

        // In moveOneBoneMode the slot and children recompute their local values from unchanged
        // absolute positions so they stay put; otherwise they are repositioned with the bone.
        bone.updateFromAbsolute(animationMode)

        if (moveOneBoneMode) {
            getBonesContainer().selectedBone = bone
            bone.slotContainer?.updateFromAbsolute(animationMode)

            bone.children.forEach {
                it.updateFromAbsolute(animationMode)
            }
        } else {
            bone.slotContainer?.updateAbsolute(animationMode)
            bone.updateAllChildren(animationMode)
        }

        // Dragging the start of a slotless bone over a slot attaches it; findSelectedSlot takes
        // view coordinates and maps them itself.
        if (moveOneBoneMode && touchPart == BoneSelector.TouchPart.Start && bone.slotContainer == null) {
            connectedSlotContainer = slotSelector.findSelectedSlot(event.x, event.y)
            connectWithSlotContainer(bone)
        } else {
            connectedSlotContainer = null
        }
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y

                startTime = System.currentTimeMillis()

                oldSelectedBone = getBonesContainer().selectedBone

                accumulativeAngleDelta = 0f
                lastAngle = 0f
                // With no bone under the touch, boneToMove stays null and later events only act as
                // a click clearing the selection.
                boneToMove = getBoneSelector().findSelectedBoneWithPart(startX, startY)?.let {
                    touchPart = it.second
                    boneToMoveCache.updateFrom(it.first)
                    it.first
                }
            }

            MotionEvent.ACTION_UP -> {
                // A short press selects the bone under the down point, or clears the selection
                // when none was found, and changes nothing else.
                if (System.currentTimeMillis() - startTime < Tool.CLICK_WAIT_TIME) {
                    getBonesContainer().selectedBone = boneToMove
                    surfaceView.updateScreen()

                    return true
                }
                val bone = boneToMove ?: return true
                // Scale mode ignores every part but End, so no keyframe is written for the others.
                if (scaleMode && touchPart != BoneSelector.TouchPart.End) return true

                updateBoneFromTouch(bone, event)

                // The change stays applied and becomes a scale or move keyframe at the current
                // animation time; the highlight and that timeline item then refresh.
                if (animationMode) {
                    if (scaleMode) {
                        getAnimationDataHolder().createOrUpdateScaleTimestamp(bone)
                    } else {
                        getAnimationDataHolder().createOrUpdateMoveTimestamp(bone)
                    }

                    getAnimationDataHolder().updateEditedBonesToHighlight()
                    getTimelineAdapter().updateItemOnTime(getAnimationDataHolder().animationTime)
                }

                surfaceView.updateScreen()
            }

            MotionEvent.ACTION_MOVE -> {
                // Movement inside the click window is ignored so a tap does not nudge the bone.
                if (System.currentTimeMillis() - startTime < Tool.CLICK_WAIT_TIME) return true

                val bone = boneToMove ?: return true

                updateBoneFromTouch(bone, event)

                surfaceView.updateScreen()
                // Restored after drawing, so the model keeps the original pose until ACTION_UP.
                restoreBone(bone)
            }
        }

        return true
    }
}
