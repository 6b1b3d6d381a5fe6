/*
 * Keeps the editing state shared with the surface view: one SlotContainer per slot of the spine,
 * the bones, the animation data and the selected slot. On construction the slots are wrapped, the
 * bones are loaded, and each slot is linked with the bone whose id matches its stored bone id. The
 * slot operations keep the container list, the bone links and the repository in step, and saveAll
 * writes bones, slots and animations back.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.SpineRepo
import com.veltevio.animator.utils.realmUtils.transaction

/**
 * this holds the shared data used / modified by the surface view
 */
class SpineDataHolder(val surfaceView: SpineSurfaceView) {

    val activity: SpineEditorActivity
        get() = surfaceView.activity

    val spineRepo: SpineRepo get() = activity.spineRepo

    val spine: Spine get() = surfaceView.spine

    var selectedSlot: SlotContainer? = null
        set(value) {
            field = value
            surfaceView.onSlotSelectionChanged()
        }

    // the second selected slot
    var secondSelectedSlot: SlotContainer? = null

    val assetRepo: AssetRepo = surfaceView.activity.assetRepo
    val animationDataHolder = SpineAnimationDataHolder(this)
    val slotContainers = spine.slots.map { slot ->
        SlotContainer(
            slot,
            this
        )
    }.toMutableList()
    val bonesContainer = BonesContainer(surfaceView)

    val visibleSlotContainers: Sequence<SlotContainer>
        get() {
            return slotContainers.asSequence().filter {
                it.isVisible
            }
        }

    /**
     * Runs after the properties above are set, so both the bones and the slot containers exist
     * before they are linked.
     */
    init {
        bonesContainer.loadBones()
        loadBoneAndSlotMappings()
    }

    private fun loadBoneAndSlotMappings() {
        // Bones are looked up by id; if two share an id, the last one traversed wins.
        val boneMap = bonesContainer.traverseBones().map { it.id to it }.toMap()
        // attach bones to slots
        slotContainers.forEach { slotContainer ->
            val bone = boneMap[slotContainer.boneIdOnLoad]
            slotContainer.bone = bone
            bone?.slotContainer = slotContainer
            // Makes the shown attachment follow the editor selection rather than the timeline.
            slotContainer.updateAbsolute(false)
        }
    }

    fun deleteSlot(slotContainer: SlotContainer) {
        slotContainers.remove(slotContainer)
        slotContainer.bone?.slotContainer = null
        slotContainer.bone = null
        spineRepo.transaction {
            this.deleteSlot(this@SpineDataHolder.spine, slotContainer.slot)
        }
        if (slotContainer == selectedSlot) {
            // Cleared through the setter, so the surface view is notified.
            selectedSlot = null
        }
    }

    fun dismantleSlot(slotContainer: SlotContainer) {
        // using slot, meaning bone will stay with first attachment
        val position = slotContainers.indexOf(slotContainer) + 1
        if (position == 0)
            return
        if (slotContainer.attachmentContainers.size < 2)
            return
        val newSlots = spineRepo.dismantleSlot(spine, slotContainer.slot)

        // The slot keeps its first attachment and every other one becomes its own slot; e.g. a
        // slot at index 2 with 3 attachments yields new slots at indexes 3 and 4, and the last of
        // them is selected.
        val attachmentsToRemoveFromFirstSlot = slotContainer.attachmentContainers.drop(1)
        slotContainer.attachmentContainers.removeAll(attachmentsToRemoveFromFirstSlot)
        slotContainer.updateSelectedAttachmentPositionWithAbsolute(0)

        val newSlotContainers = newSlots.zip(attachmentsToRemoveFromFirstSlot).map { (slot, attachmentContainer) ->
            SlotContainer(
                slot = slot,
                spineDataHolder = this,
                cachedAttachmentContainers = listOf(
                    attachmentContainer
                )
            )
        }

        attachmentsToRemoveFromFirstSlot.forEach { ac ->
            ac.updateFromAbsolute()
        }
        slotContainers.addAll(position, newSlotContainers)
        selectedSlot = newSlotContainers.last()
    }

    fun mergeSlots(slotToDelete: SlotContainer, slotToUpdate: SlotContainer) {
        if (slotToDelete.attachmentContainers.isEmpty()) {
            return
        }

        spineRepo.mergeSlotsWithoutDelete(slotToDelete.slot, slotToUpdate.slot)
        // Computed before the lists change: the source's attachments go after the target's, so
        // with 2 target attachments and source position 1 the same attachment ends up at position
        // 3.
        val newSelectedAttachmentPosition =
            slotToUpdate.attachmentContainers.size + slotToDelete.selectedAttachmentPosition
        val movedAttachmentContainers = slotToDelete.attachmentContainers.toList()
        slotToUpdate.attachmentContainers.addAll(movedAttachmentContainers)
        slotToDelete.attachmentContainers.clear()

        movedAttachmentContainers.forEach {
            it.updateCachedImageFile()
            it.parent = slotToUpdate
            it.updateFromAbsolute()
        }

        // Removes the source from the list, unlinks its bone, deletes its Slot in the repository
        // and clears the selection if it was selected.
        deleteSlot(slotToDelete)
        slotToUpdate.updateSelectedAttachmentPositionWithAbsolute(newSelectedAttachmentPosition)
        selectedSlot = slotToUpdate
    }

    // save all related data
    fun saveAll() {
        bonesContainer.saveBones()
        // All slot saves run inside one transaction on the asset repository's realm.
        assetRepo.realm.transaction {
            slotContainers.forEach { it.save() }
        }
        animationDataHolder.saveAll()
    }
}
