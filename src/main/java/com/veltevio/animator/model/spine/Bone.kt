/*
 * Keeps one bone of a 2D skeleton tree, with two sets of local values (edit values and timeline
 * values) and the world-space absolute values derived from them. updateAbsolute builds absolute
 * values from the parent's absolute matrix plus the chosen local set, and updateFromAbsolute
 * inverts that to write local values back after absolute ones change, for example through
 * setAbsoluteByStartEnd. Both rely on the parent's absolute values already being current, so trees
 * are updated top-down. Both also share one companion Matrix and point array, so these calls must
 * run one at a time.
 */
package com.veltevio.animator.model.spine

import android.graphics.Matrix

import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.utils.commonUtils.getFloat
import com.veltevio.animator.utils.commonUtils.makeFinite
import com.veltevio.animator.utils.commonUtils.optFloat
import com.veltevio.animator.utils.commonUtils.toList

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The primary constructor is private: the no-arg constructor takes a fresh id, while fromJson
 * registers ids read from JSON.
 */
class Bone private constructor(

    var parent: Bone?,
    var x: Float,
    var y: Float,
    var rotation: Float,
    var length: Float,
    var absoluteX: Float,
    var absoluteY: Float,
    var absoluteRotation: Float,
    val id: Int,
) {

    constructor() : this(null, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, IdGenerator.generateId())

    private object IdGenerator {

        private var maxId = 0

        fun generateId() = ++maxId

        // Raises maxId to the largest id seen so later generateId calls go past it, for example
        // maxId 3, register 7, next id 8; while maxId is negative it keeps the smaller value
        // instead.
        fun registerId(id: Int): Int {
            maxId = if (maxId < 0) min(maxId, id) else max(id, maxId)
            return id
        }
    }

    /**
     * Values used when timelineMode is true; x, y, rotation, visible and scaleX/scaleY are used
     * otherwise.
     */
    var timelineX = 0F
    var timelineY = 0F
    var timelineRotation = 0F
    var timelineVisible = false
    var slotContainer: SlotContainer? = null
    var visible = true
    var absoluteVisible = true
    var scaleX = 1F
    var scaleY = 1F
    var timelineScaleX = 1F
    var timelineScaleY = 1F
    var absoluteScaleX = 1F
    var absoluteScaleY = 1F


    /**
     * Start point plus length along absoluteRotation in degrees, for example start (10, 0), length
     * 5, rotation 90 gives an end of about (10, 5).
     */
    val absoluteEndX: Float
        get() = absoluteX + length * cos(Math.toRadians(absoluteRotation.toDouble())).toFloat()

    val absoluteEndY: Float
        get() = absoluteY + length * sin(Math.toRadians(absoluteRotation.toDouble())).toFloat()

    val children = mutableListOf<Bone>()

    /**
     * True for the topmost hidden bone of a hidden branch: hidden itself, with no parent or a
     * visible parent.
     */
    val isInvisibleBranchStart: Boolean
        get() = !absoluteVisible && (parent == null || parent?.absoluteVisible == true)

    /**
     * Each child's descendants are listed before the child itself, depth first.
     */
    val childrenRecursive: List<Bone>
        get() = mutableListOf<Bone>().also { result ->
            children.forEach { result += it.childrenRecursive + it }
        }

    /**
     * Rotation is acos of dx over the distance, negated when dy is negative, giving a range of
     * -180 to 180 degrees; start (0, 0) and end (0, -4) give rotation -90 and length 4. If start
     * equals end the distance is 0 and the rotation becomes NaN. Local values are not changed;
     * updateFromAbsolute writes them back.
     */
    fun setAbsoluteByStartEnd(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        updateLength: Boolean = true,
    ) {
        val dx = endX - startX
        val dy = endY - startY
        val distance = sqrt(dx * dx + dy * dy)
        val degrees = Math.toDegrees(acos((dx / distance).toDouble())).toFloat()
        val rotation = if (dy < 0) -degrees else degrees
        if (updateLength) {
            length = distance
        }
        absoluteRotation = rotation
        this.absoluteX = startX
        this.absoluteY = startY
    }


    /**
     * Absolute and timeline values are not saved because fromJson recomputes the absolute ones.
     * Scale keys are written only when they differ from 1, which is the default fromJson reads
     * back.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("x", x)
        put("y", y)
        put("length", length)
        put("rotation", rotation.makeFinite())
        put("visible", visible)
        if (children.isNotEmpty()) put("children", JSONArray(children.map { it.toJson() }))
        if (scaleX != 1F) put("scaleX", scaleX)
        if (scaleY != 1F) put("scaleY", scaleY)
    }

    override fun toString(): String {
        return "Bone(x=$x, y=$y, rotation=$rotation, length=$length, visible=$visible, id=$id)"
    }

    /**
     * A child's local position is mapped through the parent's scale, rotate and translate matrix,
     * rotation is added, and visibility is ANDed. Scale is not inherited. Parent at (10, 0),
     * rotation 90, scale 1, and child local (5, 0) gives absolute (10, 5).
     */
    fun updateAbsolute(timelineMode: Boolean) {
        val currX = if (timelineMode) timelineX else x
        val currY = if (timelineMode) timelineY else y
        val currR = if (timelineMode) timelineRotation else rotation
        val currVisible = if (timelineMode) timelineVisible else visible
        val scaleX = if (timelineMode) timelineScaleX else scaleX
        val scaleY = if (timelineMode) timelineScaleY else scaleY
        when (val parent = parent) {
            null -> {
                absoluteX = currX
                absoluteY = currY
                absoluteRotation = currR
                absoluteVisible = currVisible
                this.absoluteScaleX = scaleX
                absoluteScaleY = scaleY
            }
            else -> {
                val parentMatrix = tempMatrix
                parent.updateMatrixFromBone(parentMatrix)
                point[0] = currX
                point[1] = currY
                parentMatrix.mapPoints(point)
                absoluteX = point[0]
                absoluteY = point[1]
                absoluteRotation = parent.absoluteRotation + currR
                absoluteVisible = currVisible && parent.absoluteVisible
                absoluteScaleX = scaleX
                absoluteScaleY = scaleY
            }
        }
    }


    /**
     * Each child is updated before its own children so they read fresh parent values; this bone
     * itself is not updated.
     */
    fun updateAllChildren(timelineMode: Boolean) {
        this.children.forEach { bone ->
            bone.updateAbsolute(timelineMode)
            bone.slotContainer?.updateAbsolute(timelineMode)
            bone.updateAllChildren(timelineMode)
        }
    }

    /**
     * Copies every value and the parent link, but not id, children or slotContainer.
     */
    fun updateFrom(bone: Bone) {
        x = bone.x
        y = bone.y
        length = bone.length
        rotation = bone.rotation
        visible = bone.visible
        scaleX = bone.scaleX
        scaleY = bone.scaleY
        absoluteX = bone.absoluteX
        absoluteY = bone.absoluteY
        absoluteRotation = bone.absoluteRotation
        absoluteVisible = bone.absoluteVisible
        absoluteScaleX = bone.absoluteScaleX
        absoluteScaleY = bone.absoluteScaleY
        timelineX = bone.timelineX
        timelineY = bone.timelineY
        timelineRotation = bone.timelineRotation
        timelineVisible = bone.timelineVisible
        timelineScaleX = bone.timelineScaleX
        timelineScaleY = bone.timelineScaleY
        parent = bone.parent
    }

    /**
     * Does the inverse of updateAbsolute: parent at (10, 0), rotation 90, and child absolute (10,
     * 5) gives local (5, 0). Absolute scale is copied back unchanged.
     */
    fun updateFromAbsolute(timelineMode: Boolean) {
        fun save(newX: Float, newY: Float, newRotation: Float, visible: Boolean) {
            if (timelineMode) {
                timelineX = newX
                timelineY = newY
                timelineRotation = newRotation
                timelineVisible = visible
                timelineScaleX = absoluteScaleX
                timelineScaleY = absoluteScaleY
            } else {
                x = newX
                y = newY
                rotation = newRotation
                this.visible = visible
                scaleX = absoluteScaleX
                scaleY = absoluteScaleY
            }
        }
        when (val parent = parent) {
            null -> save(
                absoluteX,
                absoluteY,
                absoluteRotation,
                absoluteVisible
            )
            else -> {
                val parentMatrix = tempMatrix
                parent.updateMatrixFromBone(parentMatrix)
                parentMatrix.invert(parentMatrix)
                point[0] = absoluteX
                point[1] = absoluteY
                parentMatrix.mapPoints(point)
                save(
                    point[0],
                    point[1],
                    absoluteRotation - parent.absoluteRotation,
                    absoluteVisible
                )
            }
        }
    }

    /**
     * Post-concatenation applies scale, then rotation, then translation, so a local point is
     * scaled and rotated in the bone's frame before it moves to the bone's start. With reset
     * false, a transform already in the matrix is applied first.
     */
    fun updateMatrixFromBone(
        matrix: Matrix,
        reset: Boolean = true,
        withScale: Boolean = true,
    ) {
        if (reset) matrix.reset()
        if (withScale) matrix.postScale(absoluteScaleX, absoluteScaleY)
        matrix.postRotate(absoluteRotation)
        matrix.postTranslate(absoluteX, absoluteY)
    }

    companion object {

        /**
         * Shared by all bones and overwritten by every update call.
         */
        private val tempMatrix = Matrix()
        private val point = floatArrayOf(0f, 0f)

        /**
         * The bone's edit-mode absolute values are computed before its children are built, so each
         * child's updateAbsolute reads a parent that is already current. Timeline values stay at
         * their defaults. The default passed to optInt is evaluated first, so an id is generated
         * even when the JSON has one.
         */
        fun fromJson(
            jo: JSONObject,
            parent: Bone? = null,
        ): Bone {

            val bone = Bone(
                parent = parent,
                x = jo.getFloat("x"),
                y = jo.getFloat("y"),
                rotation = jo.getFloat("rotation"),
                length = jo.getFloat("length"),
                absoluteX = 0f,
                absoluteY = 0f,
                absoluteRotation = 0f,
                id = IdGenerator.registerId(
                    jo.optInt("id", IdGenerator.generateId())
                )
            )
            bone.scaleX = jo.optFloat("scaleX", 1F)
            bone.scaleY = jo.optFloat("scaleY", 1F)
            bone.visible = jo.optBoolean("visible", true)
            bone.updateAbsolute(false)
            val children = jo.optJSONArray("children")?.toList()
                ?.map { fromJson(it, bone) } ?: listOf()
            bone.children.addAll(children)
            return bone

        }
    }


}
