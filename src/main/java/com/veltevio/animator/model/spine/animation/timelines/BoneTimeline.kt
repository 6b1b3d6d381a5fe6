/*
 * Keyframe timeline for one bone, with four time-sorted maps holding move, scale, attachment-index
 * and visibility keys, each keyed by integer time. Move and scale values are linearly interpolated
 * between the surrounding keys through a shared helper. Attachment and visibility instead take the
 * last key at or before the query time. Callers choose which float field to read by passing an
 * accessor lambda. The maps are filled directly or by fromJson, and toJson writes them back under
 * section names that fromJson reads.
 */
package com.veltevio.animator.model.spine.animation.timelines

import com.veltevio.animator.model.spine.animation.Interpolator
import com.veltevio.animator.utils.mathUtils.MathUtils
import org.json.JSONObject
import java.util.TreeMap

class BoneTimeline {

    val moveTimestamps = TreeMap<Int, MoveTimestamp>()
    val scaleTimestamps = TreeMap<Int, ScaleTimestamp>()
    val attachmentSelectionTimestamps = TreeMap<Int, Int>()
    val visibilityTimestamps = TreeMap<Int, Boolean>()

    /**
     * Walks the sorted keys to find the last key at or before currentTime and the first key after
     * it. Example: keys 0→2 and 10→6 at time 5 give 2 + 4 × 5/10 = 4. An empty map yields the
     * default, which is 1 for scale and 0 otherwise.
     */
    private fun <T> findInterpolatedTimestamp(currentTime: Int, timestamps: TreeMap<Int, T>, prop: (T) -> Float, defaultIsOne: Boolean = false): Float {
        if (timestamps.isEmpty()) {
            return if (defaultIsOne) 1f else 0f
        }
        var prevTime = Int.MIN_VALUE
        var nextTime = Int.MAX_VALUE

        for (time in timestamps.keys) {
            if (time <= currentTime) {
                prevTime = time
            } else {
                nextTime = time
                break
            }
        }

        var prevPropValue: Float = if (defaultIsOne) 1f else 0f

        // Before the first key, the segment starts at time 0 with the default value, so a single
        // key 10→4 queried at time 5 gives 2.
        if (prevTime == Int.MIN_VALUE) {
            prevTime = 0
        } else {
            prevPropValue = prop.invoke(timestamps.getValue(prevTime))
        }

        // Past the last key, the value holds at that key's value with no extrapolation.
        if (nextTime == Int.MAX_VALUE) {
            return prop.invoke(timestamps.lastEntry().value)
        } else {
            val nextPropValue: Float = prop.invoke(timestamps.getValue(nextTime))
            return Interpolator.interpolateLinear(prevTime, nextTime, currentTime, prevPropValue, nextPropValue)
        }
    }

    fun interpolateMove(currentTime: Int, moveProp: (move: MoveTimestamp) -> Float): Float {
        return findInterpolatedTimestamp(currentTime, moveTimestamps, moveProp)
    }

    fun interpolateScale(currentTime: Int, scaleProp: (value: ScaleTimestamp) -> Float): Float {
        return findInterpolatedTimestamp(currentTime, scaleTimestamps, scaleProp, true)
    }

    /**
     * Step lookup that returns the value of the last key at or before currentTime, or 0 before any
     * key.
     */
    fun findAttachmentSelection(currentTime: Int): Int {
        var value = 0
        for ((time, t) in attachmentSelectionTimestamps) {
            if (time > currentTime) {
                break
            }
            value = t
        }
        return value
    }

    /**
     * Same step lookup as for attachments, but a bone counts as visible until a key says
     * otherwise.
     */
    fun findVisibilitySelection(currentTime: Int): Boolean {
        var value = true
        for ((time, t) in visibilityTimestamps) {
            if (time > currentTime) {
                break
            }
            value = t
        }
        return value
    }

    /**
     * Largest key across all four maps, with an empty map counting as 0.
     */
    fun getLastTime(): Int {

        val moveMaxKey = moveTimestamps.keys.maxOrNull() ?: 0
        val scaleMaxKey = scaleTimestamps.keys.maxOrNull() ?: 0
        val atchKey = attachmentSelectionTimestamps.keys.maxOrNull() ?: 0
        val visibilityKey = visibilityTimestamps.keys.maxOrNull() ?: 0

        return MathUtils.max4(
            moveMaxKey,
            scaleMaxKey,
            atchKey,
            visibilityKey
        )
    }
    fun isNotEmpty(): Boolean {
        return  moveTimestamps.isNotEmpty() ||
                attachmentSelectionTimestamps.isNotEmpty() ||
                visibilityTimestamps.isNotEmpty() ||
                scaleTimestamps.isNotEmpty()
    }

    /**
     * Each map becomes a section keyed by its time written as a decimal string; empty maps are
     * left out, so fromJson rebuilds them as empty.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        if (moveTimestamps.isNotEmpty()) {
            val jo = JSONObject()
            for ((time, move) in moveTimestamps) {
                jo.put("" + time, move.toJson())
            }
            json.put("moveTimestamps", jo)
        }
        if (scaleTimestamps.isNotEmpty()) {
            val jo = JSONObject()
            for ((time, scale) in scaleTimestamps) {
                jo.put("" + time, scale.toJson())
            }
            json.put("scaleTimestamps", jo)
        }
        if (attachmentSelectionTimestamps.isNotEmpty()) {
            val jo = JSONObject()
            for ((time, atch) in attachmentSelectionTimestamps) {
                jo.put("" + time, atch)
            }
            json.put("atchSelTimestamps", jo)
        }
        if (visibilityTimestamps.isNotEmpty()) {
            val jo = JSONObject()
            for ((time, visible) in visibilityTimestamps) {
                jo.put("" + time, visible)
            }
            json.put("visibilityTimestamps", jo)
        }
        return json
    }

    companion object {
        fun fromJson(jo: JSONObject): BoneTimeline {
            val timeline = BoneTimeline()

            // Move keys are read from "boneTimestamps" when present, otherwise from
            // "moveTimestamps", which is the name toJson writes.
            var json = jo.optJSONObject("boneTimestamps")
            if (json == null) {
                json = jo.optJSONObject("moveTimestamps")
            }
            if (json == null) json = JSONObject()
            for (key in json.keys()) {
                // A key that is not a decimal integer makes parseInt throw NumberFormatException,
                // which aborts the whole parse.
                val parsedKey = Integer.parseInt(key)
                timeline.moveTimestamps[parsedKey] = MoveTimestamp.fromJson(json.getJSONObject(key))
            }

            json = jo.optJSONObject("scaleTimestamps") ?: JSONObject()
            for (key in json.keys()) {
                val parsedKey = Integer.parseInt(key)
                timeline.scaleTimestamps[parsedKey] = ScaleTimestamp.fromJson(json.getJSONObject(key))
            }

            json = jo.optJSONObject("atchSelTimestamps")
            if (json == null) json = JSONObject()
            for (key in json.keys()) {
                val parsedKey = Integer.parseInt(key)
                timeline.attachmentSelectionTimestamps[parsedKey] = json.getInt(key)
            }

            json = jo.optJSONObject("visibilityTimestamps")
            if (json == null) json = JSONObject()
            for (key in json.keys()) {
                val parsedKey = Integer.parseInt(key)
                timeline.visibilityTimestamps[parsedKey] = json.getBoolean(key)
            }

            return timeline
        }
    }
}
