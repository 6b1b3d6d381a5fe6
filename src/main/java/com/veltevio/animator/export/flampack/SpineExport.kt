/*
 * Converts a spine rig, with its slots, attachments and animations, to and from JSON for a
 * flampack archive. Export walks down from the spine through each slot to its attachments, writing
 * plain fields itself and handing images and draw configs to FlampackExport along with the shared
 * fileNames list. Import reverses the walk: it creates each object with init on importParams.realm
 * and then fills it. Attachments and animations are created before being added to their parent's
 * list. Layer references are remapped through importParams.layerByOldId, so the layers must
 * already be imported before a spine is read.
 */
package com.veltevio.animator.export.flampack

import com.veltevio.animator.model.spine.Attachment
import com.veltevio.animator.model.spine.Slot
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.model.spine.SpineAnimation
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.commonUtils.toJsonArray
import com.veltevio.animator.utils.commonUtils.toList
import com.veltevio.animator.utils.commonUtils.toLongJsonArray
import com.veltevio.animator.utils.commonUtils.toLongList
import org.json.JSONObject

object SpineExport {

    private fun exportJson(attachment: Attachment, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("height", attachment.height)
            put("width", attachment.width)
            put("name", attachment.name)
            // Stored as a nested JSON value rather than a string; import reads it with
            // getJSONObject and turns it back into text.
            put("jsonData", attachment.jsonData.safeJson())
            // With no bound layer, 0 is written. On import a missing key falls back to -1 instead.
            put("boundLayerId", attachment.boundLayer?.id ?: 0L)
            put("boundLayerLastEdited", attachment.boundLayerLastEdited)
            put("cropX", attachment.cropX)
            put("cropY", attachment.cropY)
            put("imageName", FlampackExport.exportJson(attachment.imageReq, fileNames))
        }
    }

    private fun exportJson(slot: Slot, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("name", slot.name)
            put("attachments", slot.attachments.map { exportJson(it, fileNames) }.toJsonArray())
            put("boneId", slot.boneId)
            put("selectedAttachPos", slot.selectedAttachmentPosition)
        }
    }

    private fun exportJson(spine: Spine, fileNames: MutableList<String>): JSONObject {
        return JSONObject().apply {
            put("name", spine.name)
            put("riggingDrawConfigJson", spine.riggingDrawConfigJson.safeJson())
            put("bonesJson", spine.bonesJson.safeJson())
            put("slots", spine.slots.map { exportJson(it, fileNames) }.toJsonArray())
            put("animations", spine.animations.map { exportJson(it) }.toJsonArray())
            put("ignoredLayerIds", spine.ignoredUncroppedLayersForImport.map { it.id }.toLongJsonArray())
            put("uncroppedImageDrawConfig", FlampackExport.exportJson(spine.uncroppedImageDrawConfigReq))
            put("uncroppedImage", FlampackExport.exportJson(spine.uncroppedImageReq, fileNames))
            put("preview", FlampackExport.exportJson(spine.previewReq, fileNames))
        }
    }

    /**
     * Timelines are kept as opaque JSON text on the model and are only re-nested here, not parsed.
     */
    private fun exportJson(animation: SpineAnimation): JSONObject {
        return JSONObject().apply {
            put("name", animation.name)
            put("timelines", animation.timelinesJson.safeJson())
        }
    }

    private fun importAttachment(
        ownerKey: String,
        jo: JSONObject,
        importParams: ImportParams
    ): Attachment {
        return Attachment.init(importParams.realm, ownerKey).apply {
            name = jo.getString("name")
            height = jo.getInt("height")
            width = jo.getInt("width")
            // Crop values default to -1 when an older file lacks them.
            cropX = jo.optInt("cropX", -1)
            cropY = jo.optInt("cropY", -1)
            boundLayerLastEdited = jo.optLong("boundLayerLastEdited", 0)
            // Indexing the map gives null for an id it doesn't hold, so the attachment simply ends
            // up unbound.
            boundLayer = importParams.layerByOldId[jo.optLong("boundLayerId", -1L)]
            jsonData = jo.getJSONObject("jsonData").toString()
            FlampackExport.importImageFile(imageReq, jo.getString("imageName"), importParams)
        }
    }

    private fun importSlot(ownerKey: String, jo: JSONObject, importParams: ImportParams): Slot {
        return Slot.init(importParams.realm, ownerKey).apply {
            name = jo.getString("name")
            boneId = jo.getInt("boneId")
            // Falls back to 0 when the key is absent.
            selectedAttachmentPosition = jo.optInt("selectedAttachPos")
            attachments.addAll(jo.getJSONArray("attachments")
                .toList()
                .map { importAttachment(key(), it, importParams) }
            )
        }
    }

    private fun importSpineAnimation(
        jo: JSONObject,
        importParams: ImportParams
    ): SpineAnimation {
        return SpineAnimation.init(importParams.realm).apply {
            name = jo.getString("name")
            timelinesJson = jo.getJSONObject("timelines").toString()
        }
    }

    /**
     * Public entry point; the private overloads do the recursive work.
     */
    fun exportSpine(spine: Spine, fileNames: MutableList<String>): JSONObject {
        return exportJson(spine, fileNames)
    }

    fun importSpine(
        jo: JSONObject,
        importParams: ImportParams,
        existingSpineNames: MutableSet<String>
    ) {
        val name = jo.getString("name")
        // With skipExisting set, a spine whose name is already taken is dropped entirely.
        // Otherwise it gets a unique name, and that name is added to the set so later spines in
        // the same import avoid it too.
        if (importParams.skipExisting && existingSpineNames.contains(name)) return
        val uniqueName = existingSpineNames.makeNameUnique(name)
            .also { existingSpineNames.add(it) }

        Spine.init(importParams.realm, uniqueName, importParams.exampleMode).apply {
            riggingDrawConfigJson = jo.getJSONObject("riggingDrawConfigJson").toString()
            bonesJson = jo.getJSONObject("bonesJson").toString()

            // Reads back what export wrote with FlampackExport.exportJson for uncroppedImageReq,
            // which must be a JSON object here.
            FlampackExport.importLayeredImage(
                uncroppedImageReq,
                jo.getJSONObject("uncroppedImage"),
                importParams
            )

            FlampackExport.importDrawConfig(
                uncroppedImageDrawConfigReq,
                jo.getJSONObject("uncroppedImageDrawConfig")
            )

            // getValue throws if an ignored id has no imported layer, unlike the lenient lookup
            // for attachments. A missing array gives no ignored layers.
            ignoredUncroppedLayersForImport.addAll(
                jo.optJSONArray("ignoredLayerIds")
                    ?.toLongList()
                    ?.map { importParams.layerByOldId.getValue(it) } ?: listOf()
            )

            // Slots are required, and each one gets this spine's key() as its owner.
            slots.addAll(
                jo.getJSONArray("slots")
                    .toList()
                    .map { importSlot(key(), it, importParams) }
            )

            // The animations array is optional on import; when it is missing, the list stays
            // empty.
            animations.addAll(
                jo.optJSONArray("animations")
                    ?.toList()
                    ?.map { importSpineAnimation(it, importParams) } ?: listOf()
            )

            // Preview is optional on import even though export always writes it.
            if (jo.has("preview")) {
                FlampackExport.importImageFile(previewReq, jo.getString("preview"), importParams)
            }
        }
    }
}
