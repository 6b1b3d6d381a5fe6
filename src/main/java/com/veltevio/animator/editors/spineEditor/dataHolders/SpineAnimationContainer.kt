/*
 * Holds the bone timelines of one SpineAnimation keyed by bone id, parsed on construction from the
 * boneTimelines object in the animation's stored JSON. save rebuilds that JSON with toJson and
 * writes the string back inside a transaction.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import com.veltevio.animator.model.spine.SpineAnimation
import com.veltevio.animator.model.spine.animation.timelines.BoneTimeline
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.realmUtils.transaction

import org.json.JSONObject

/**
 * is used to store the boneTimelines of the spine animation
 */
class SpineAnimationContainer(val spineAnimation: SpineAnimation) {
    val boneTimelines = mutableMapOf<Int, BoneTimeline>()

    init {
        val boneTimelinesJson = spineAnimation.timelinesJson
            .safeJson()
            .optJSONObject("boneTimelines") ?: JSONObject()

        boneTimelinesJson.keys().forEach { keyString ->
            val boneId = keyString.toInt()
            val jsonObject = boneTimelinesJson.getJSONObject(keyString)
            boneTimelines[boneId] = BoneTimeline.fromJson(jsonObject)
        }
    }

    fun save() {
        val jo = toJson()
        spineAnimation.transaction {
            timelinesJson = jo.toString()
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()

        val boneTimelinesJson = JSONObject()
        boneTimelines.forEach { (boneId, boneTimeline) ->
            if (boneTimeline.isNotEmpty()) {
                boneTimelinesJson.put(boneId.toString(), boneTimeline.toJson())
            }
        }
        json.put("boneTimelines", boneTimelinesJson)
        return json
    }
}
