/*
 * Holds one keyframe's x, y and rotation offsets for a bone. copyFromOther copies another
 * keyframe's values in place, reset zeroes them, and toJson and fromJson write and read them under
 * the keys x, y and rotation.
 */
package com.veltevio.animator.model.spine.animation.timelines

import com.veltevio.animator.utils.commonUtils.optFloat
import org.json.JSONObject

/**
 * Offsets from the bone's rest pose, so 0 is the neutral value, as reset and interpolateMove use.
 */
class MoveTimestamp(
    var x: Float = 0f,
    var y: Float = 0f,
    var rotation: Float = 0f
) : BoneTimestamp<MoveTimestamp> {
    override fun copyFromOther(other: MoveTimestamp) {
        x = other.x
        y = other.y
        rotation = other.rotation
    }

    override fun reset() {
        x = 0f
        y = 0f
        rotation = 0f
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("x", x)
        json.put("y", y)
        json.put("rotation", rotation)
        return json
    }

    companion object {
        fun fromJson(jo: JSONObject): MoveTimestamp {
            // Each field is read with optFloat from the same key that toJson writes.
            return MoveTimestamp(
                x = jo.optFloat("x"),
                y = jo.optFloat("y"),
                rotation = jo.optFloat("rotation")
            )
        }
    }
}
