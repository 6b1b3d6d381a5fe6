/*
 * Holds the spine editor's per-session UI state (camera, mode flags, the selected tool for each
 * mode and the last animation position) and converts it to and from a JSONObject. The constructor
 * reads each key with a fallback, and toJson writes the same keys, so its output can be passed
 * back to the constructor.
 */
package com.veltevio.animator.editors.spineEditor

import com.veltevio.animator.editors.spineEditor.tools.AnimToolType
import com.veltevio.animator.editors.spineEditor.tools.BoneToolType
import com.veltevio.animator.editors.spineEditor.tools.SlotToolType
import com.veltevio.animator.utils.commonUtils.optFloat

import org.json.JSONObject

class SpineEditorConfig(json: JSONObject) {

    class Camera(json: JSONObject) {

        /**
         * Scale falls back to 1 when the key is absent. The translations use optFloat's own
         * default.
         */
        var scale: Float = json.optFloat("scale", 1f)
        var translateX: Float = json.optFloat("translateX")
        var translateY: Float = json.optFloat("translateY")

        fun toJson(): JSONObject = JSONObject().apply {
            put("scale", scale)
            put("translateX", translateX)
            put("translateY", translateY)
        }

    }

    /**
     * A missing "camera" object is replaced by an empty one, so every Camera field takes its
     * fallback value.
     */
    val camera: Camera = Camera(json.optJSONObject("camera") ?: JSONObject())
    var inBonesMode: Boolean = json.optBoolean("inBonesMode", false)
    var inAnimationMode: Boolean = json.optBoolean("inAnimationMode", false)

    /**
     * toJson stores each tool as its toString() value, and it is read back here by that string. An
     * unknown or empty name gives the default tool shown here.
     */
    var selectedSlotTool: SlotToolType =
        SlotToolType.byNameOrDefault(json.optString("selectedSlotTool"), SlotToolType.TRANSFORM_TOOL)
    var selectedBoneTool: BoneToolType =
        BoneToolType.byNameOrDefault(json.optString("selectedBoneTool"), BoneToolType.DRAW_BONE)
    var selectedAnimTool: AnimToolType =
        AnimToolType.byNameOrDefault(json.optString("selectedAnimTool"), AnimToolType.MOVE_BONE_TREE)

    var lastAnimPos: Int = json.optInt("lastAnimPos")

    fun toJson(): JSONObject = JSONObject().apply {
        put("camera", camera.toJson())
        put("inBonesMode", inBonesMode)
        put("inAnimationMode", inAnimationMode)
        put("selectedSlotTool", selectedSlotTool.toString())
        put("selectedBoneTool", selectedBoneTool.toString())
        put("selectedAnimTool", selectedAnimTool.toString())
        put("lastAnimPos", lastAnimPos)
    }

}
