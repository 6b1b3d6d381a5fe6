/*
 * Builds and edits spines stored in Realm, where each slot holds attachments and each attachment
 * has an image file in assetsDir. Spines can be created from a layered image, the first frame of
 * an animation, or a bitmap, and can be resynced with the spine's own layered image. Slots can be
 * split or merged, and spines, slots and attachments are deleted together with their files. The
 * private helpers and the delete methods for slots and attachments change managed objects without
 * opening a transaction, so callers run them inside one. File copies, renames and deletes are not
 * rolled back with Realm.
 */
package com.veltevio.animator.repository

import android.graphics.Bitmap
import android.graphics.Color

import com.veltevio.animator.model.Animation
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.ImageFile
import com.veltevio.animator.model.Layer
import com.veltevio.animator.model.LayeredImage
import com.veltevio.animator.model.spine.Attachment
import com.veltevio.animator.model.spine.Slot
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.realmUtils.transaction

class SpineRepo(private val assetRepo: AssetRepo) {
    /**
     * The realm is read from assetRepo on every access rather than cached.
     */
    private val realm get() = assetRepo.realm

    /**
     * Places the image's centre on the slot origin by rewriting only x and y in the attachment
     * JSON; a 200×100 attachment gets x -100 and y -50.
     */
    private fun centerAttachment(attachment: Attachment) {
        val data = attachment.jsonData.safeJson()
        data.put("x", -attachment.width / 2)
        data.put("y", -attachment.height / 2)
        attachment.jsonData = data.toString()
    }

    /**
     * Appends a slot named after the layer, with one attachment bound to that layer. The layer's
     * lastEdited is stored so updateSpineFromDrawingEditor can later tell whether the layer
     * changed.
     */
    private fun createSlotFromLayer(spine: Spine, layer: Layer, layeredImage: LayeredImage) {
        val slot = Slot.init(realm, spine.key()).also { spine.slots.add(it) }
        slot.name = layer.name
        val attachment = Attachment.init(realm, slot.key())
        attachment.run {
            name = slot.name
            boundLayer = layer
            boundLayerLastEdited = layer.lastEdited
            slot.attachments.add(this)
            isCropped = false
            updateAttachmentFromLayer(this, layer, layeredImage)
            centerAttachment(this)
        }
    }

    /**
     * Moves an attachment and its image file to another slot. ownerKey is set first, a new
     * ImageFile is created under attachment.key(), and the old file is renamed onto it before the
     * old record is deleted.
     */
    private fun reattachAttachment(attachment: Attachment, oldSlot: Slot, newSlot: Slot) {
        val attachmentImageReq = attachment.imageReq
        attachment.ownerKey = newSlot.key()
        val newImage = ImageFile.init(realm, attachment.key())
        attachmentImageReq.getFile(assetRepo.assetsDir).renameTo(newImage.getFile(assetRepo.assetsDir))
        attachment.image = newImage
        attachmentImageReq.cascadeDelete()
        oldSlot.attachments.remove(attachment)
        newSlot.attachments.add(attachment)
    }

    /**
     * Overwrites the attachment's file with the layer's file. Width and height come from the whole
     * layered image, so every layer-made attachment has the canvas size.
     */
    private fun updateAttachmentFromLayer(attachment: Attachment, layer: Layer, layeredImage: LayeredImage) {
        val uncroppedAttachmentFile = attachment.imageReq.getFile(assetRepo.assetsDir)
        layer.imageReq.getFile(assetRepo.assetsDir).copyTo(uncroppedAttachmentFile, true)
        attachment.width = layeredImage.width
        attachment.height = layeredImage.height
    }

    /**
     * Runs in the spine's transaction with the spine as receiver, hence this.realm and this.slots.
     * The name is made unique among existing slot names from the base "slot".
     */
    fun createSlotFromBitmap(spine: Spine, bitmap: Bitmap): Slot {
        return spine.transaction {
            val slot = Slot.init(this.realm, spine.key())
            slot.name = this.slots.map { it.name }.uniqueName("slot")
            val attachment = Attachment.init(this.realm, slot.key())
            attachment.name = slot.name
            slot.attachments.add(attachment)
            val attachmentImageFile = attachment.imageReq.getFile(assetRepo.assetsDir)
            // PNG is lossless, so the quality value 100 does not affect the output.
            attachmentImageFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            attachment.width = bitmap.width
            attachment.height = bitmap.height
            attachment.isCropped = false
            centerAttachment(attachment)
            slot
        }
    }

    /**
     * Only the first frame is used; an empty frame list fails here. The name is made unique among
     * non-example spines only.
     */
    fun createSpineFromAnim(anim: Animation): Spine {
        val firstFrameImage = anim.frames[0]!!.imageReq
        return createSpineFromLayeredImage(
            firstFrameImage,
            assetRepo.notExampleSpines.map { it.name }.makeNameUnique(anim.name),
            anim.drawConfigReq
        )
    }

    /**
     * The spine object is created outside the transaction. Its layered image is then filled and
     * its slots are built inside it.
     */
    fun createSpineFromLayeredImage(image: LayeredImage, name: String, drawConfig: DrawConfig): Spine {
        val spine = assetRepo.createSpineObject(name)
        spine.transaction {
            // The slots are bound to the spine's own copy of the layers, which
            // updateSpineFromDrawingEditor syncs them with.
            assetRepo.initLayeredImage(this.uncroppedImageReq, 0, 0, image)
            for (layer in this.uncroppedImageReq.layers) {
                // Hidden layers get no slot here.
                if (!layer.isVisible) continue
                createSlotFromLayer(spine, layer, this.uncroppedImageReq)
            }
            this.uncroppedImageDrawConfigReq.copyFromOther(drawConfig)
            // The copied draw config keeps everything from the source except the background, which
            // is forced to transparent.
            this.uncroppedImageDrawConfigReq.backgroundColor = Color.TRANSPARENT
        }
        return spine
    }

    /**
     * The file is deleted before cascadeDelete, while attachment.image can still be read.
     */
    fun deleteAttachment(slot: Slot, attachment: Attachment) {
        attachment.image?.getFile(assetRepo.assetsDir)?.delete()
        slot.attachments.remove(attachment)
        attachment.cascadeDelete()
    }

    fun deleteSlot(spine: Spine, slot: Slot) {
        spine.slots.remove(slot)
        for (attachment in slot.attachments) {
            attachment.image?.getFile(assetRepo.assetsDir)?.delete()
        }
        slot.cascadeDelete()
    }

    /**
     * All attachment, layer and preview files are removed first. The Realm objects are then
     * deleted in their own executeTransaction.
     */
    fun deleteSpine(managedSpine: Spine) {
        for (slot in managedSpine.slots) {
            for (attachment in slot.attachments) {
                attachment.image?.getFile(assetRepo.assetsDir)?.delete()
            }
        }
        managedSpine.uncroppedImage?.deleteAllFiles(assetRepo.assetsDir)
        managedSpine.preview?.getFile(assetRepo.assetsDir)?.delete()
        realm.executeTransaction {
            managedSpine.cascadeDelete()
        }
    }

    /**
     * Gives every attachment after the first its own new slot, inserted right after the original
     * in the same order. With slots [A, B] and A holding a0, a1, a2, the result is [A, a1, a2, B]
     * and the method returns [a1, a2]. A slot with fewer than two attachments is left unchanged
     * and an empty list is returned.
     */
    fun dismantleSlot(spine: Spine, slot: Slot): List<Slot> {
        if (slot.attachments.size < 2) return listOf()
        val slotAfterIndex = spine.slots.indexOf(slot) + 1
        // indexOf returns -1 for a missing slot, so the index plus one is 0.
        if (slotAfterIndex == 0) throw IllegalStateException("Spine doesn't contain the dismantled slot.")
        return realm.transaction {
            // Only the first attachment stays in this slot, so select it.
            slot.selectedAttachmentPosition = 0
            // drop(1) copies the tail into a separate list before the Realm list is cut.
            val removedAttachments = slot.attachments.drop(1)
            slot.attachments.removeAll(removedAttachments)
            val newSlots = removedAttachments.map { attachment ->
                val newSlot = Slot.init(realm, spine.key())
                newSlot.name = attachment.name
                reattachAttachment(attachment, slot, newSlot)
                newSlot
            }
            spine.slots.addAll(slotAfterIndex, newSlots)
            newSlots
        }
    }

    fun findSpineById(id: Long): Spine {
        return realm.where(Spine::class.java)
            .equalTo("id", id)
            .findFirst() ?: throw RealmNotFoundId("Spine", id)
    }

    fun getAllSpines() = realm.where(Spine::class.java).findAll()

    fun getExampleSpines() = realm.where(Spine::class.java)
        .equalTo("isExample", true)
        .findAll()

    fun getNotExampleSpines() = realm.where(Spine::class.java)
        .equalTo("isExample", false)
        .findAll()

    /**
     * Appends all attachments of slotToClear to slotToUpdate, leaving slotToClear empty but not
     * deleted. The selected position is computed before the move so it still points at the
     * previously selected attachment: 3 existing attachments plus a selected position of 1 gives
     * 4.
     */
    fun mergeSlotsWithoutDelete(slotToClear: Slot, slotToUpdate: Slot) {
        realm.transaction {
            if (slotToClear.attachments.isNotEmpty()) {
                slotToUpdate.selectedAttachmentPosition = slotToUpdate.attachments.size + slotToClear.selectedAttachmentPosition
            }
            // toList snapshots the list because reattachAttachment removes from it.
            for (attachment in slotToClear.attachments.toList()) {
                reattachAttachment(attachment, slotToClear, slotToUpdate)
            }
        }
    }

    /**
     * Runs the block with this repo as receiver inside a Realm transaction and returns the block's
     * result.
     */
    fun <T> transaction(block: SpineRepo.() -> T): T {
        return realm.transaction {
            return@transaction block()
        }
    }

    // For any visible, non-ignored layer not already bound to an attachment, make a new slot and attachment.
    // For any layer bound to an attachment, if the bound layer is newer than the attachment,
    // update the image data on the attachment.
    // For any attachment whose bound layer was removed, delete this attachment.
    // Delete any slot left without attachments.
    fun updateSpineFromDrawingEditor(spine: Spine) {
        realm.transaction {
            val uncroppedImage = spine.uncroppedImageReq
            val ignoredLayerIds = spine.ignoredUncroppedLayersForImport.map { it.id }.toSet()
            // Any entry still in this map after the loops below gets a new slot at the end of the
            // spine.
            val unsyncedLayers = uncroppedImage.layers
                .filter { it.isVisible && it.id !in ignoredLayerIds }
                .associateBy { it.id }
                .toMutableMap() // We will remove from this to determine which ones are leftover for adding later
            for (slot in spine.slots) {
                for (attachment in slot.attachments) {
                    // Attachments with no bound layer, such as those made from a bitmap, are never
                    // updated or removed by this sync.
                    val boundLayer = attachment.boundLayer ?: continue
                    unsyncedLayers.remove(boundLayer.id)
                    if (boundLayer.lastEdited > attachment.boundLayerLastEdited) {
                        // Layer has been updated, so update the attachment
                        attachment.isCropped = false
                        updateAttachmentFromLayer(attachment, boundLayer, uncroppedImage)
                        attachment.boundLayerLastEdited = boundLayer.lastEdited
                    }
                }
            }
            // The lists are copied because deleteAttachment and deleteSlot change them while
            // looping. Slots that were already empty are deleted here too.
            for (slot in spine.slots.toList()) {
                for (attachment in slot.attachments.toList()) {
                    if (attachment.boundLayerIsRemoved) {
                        deleteAttachment(slot, attachment)
                    }
                }
                if (slot.attachments.isEmpty()) deleteSlot(spine, slot)
            }
            for (leftoverUnsyncedLayer in unsyncedLayers.values) {
                createSlotFromLayer(spine, leftoverUnsyncedLayer, uncroppedImage)
            }
        }
    }
}
