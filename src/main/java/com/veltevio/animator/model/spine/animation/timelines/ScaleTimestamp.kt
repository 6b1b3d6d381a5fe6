/*
 * Per-axis scale keyframe that defaults to 1, resets to 1, copies another instance's values and
 * round-trips through the JSON fields scaleX and scaleY.
 */
package com.veltevio.animator.model.spine.animation.timelines

import com.veltevio.animator.utils.commonUtils.optFloat
import org.json.JSONObject

class ScaleTimestamp(
    var scaleX: Float = 1f,
    var scaleY: Float = 1f
) : BoneTimestamp<ScaleTimestamp> {
    override fun copyFromOther(other: ScaleTimestamp) {
        scaleX = other.scaleX
        scaleY = other.scaleY
    }

    override fun reset() {
        scaleX = 1f
        scaleY = 1f
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("scaleX", scaleX)
        json.put("scaleY", scaleY)
        return json
    }

    companion object {
        /**
         * Missing fields fall back to 1, so an empty object yields an unscaled keyframe.
         */
        fun fromJson(jo: JSONObject): ScaleTimestamp {
            return ScaleTimestamp(
                scaleX = jo.optFloat("scaleX", 1f),
                scaleY = jo.optFloat("scaleY", 1f)
            )
        }
    }
}
