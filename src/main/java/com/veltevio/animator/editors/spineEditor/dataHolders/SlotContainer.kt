/*
 * Wraps one Slot with an AttachmentContainer per attachment and tracks which one is shown. The
 * containers are adopted from a ready list, built from one cached bitmap per attachment, or built
 * from the slot's attachments alone. Three positions are kept: the editor selection, the timeline
 * position, and the absolute index that selectedAttachment reads. updateAbsolute copies one of the
 * first two into absolute, and updateFromAbsolute copies it back; both pass the call on to every
 * attachment container.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import android.graphics.Bitmap

import com.veltevio.animator.model.spine.Attachment
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.model.spine.Slot

class SlotContainer(
    val slot: Slot,
    val spineDataHolder: SpineDataHolder,
    cachedBitmaps: List<Bitmap>? = null,
    cachedAttachmentContainers: List<AttachmentContainer>? = null
) {
    val attachmentContainers: MutableList<AttachmentContainer> = mutableListOf()

    /**
     * this keeps track of the selected attachment
     */
    var selectedAttachmentPosition: Int = 0
        private set

    /**
     * index of the attachment that is currently shown
     */
    var selectedAttachmentPositionAbsolute: Int = 0
        private set

    /**
     * this is to keep track of attachment positions in timeline
     */
    var selectedAttachmentPositionTimeline: Int = 0

    init {
        if (cachedAttachmentContainers != null) {
            // Reused containers are taken as they are, so their count must equal the slot's
            // attachment count or require throws IllegalArgumentException.
            require(cachedAttachmentContainers.size == slot.attachments.size){"invalid cached attachmentContainers count"}
            cachedAttachmentContainers.forEach { it.parent = this }
            attachmentContainers.addAll(cachedAttachmentContainers)
        } else {
            if (cachedBitmaps != null) {
                require(cachedBitmaps.size == slot.attachments.size) {
                    "cachedBitmaps size ${cachedBitmaps.size} " +
                            "should be the same as the number of attachments: ${slot.attachments.size}."
                }
                cachedBitmaps.zip(slot.attachments).forEach { (bitmap: Bitmap, attachment: Attachment) ->
                    attachmentContainers.add(
                        AttachmentContainer(attachment, spineDataHolder, this, bitmap)
                    )
                }

            } else {
                slot.attachments.forEach { attachment: Attachment ->
                    attachmentContainers.add(
                        AttachmentContainer(attachment, spineDataHolder, this)
                    )
                }
            }
        }

        // Wraps the stored position into range, which needs at least one attachment because modulo
        // by a size of zero throws ArithmeticException; the timeline position stays 0.
        updateSelectedAttachmentPositionWithAbsolute(slot.selectedAttachmentPosition)
    }

    /**
     * Read once at construction; SpineDataHolder uses it to find the matching bone and link the
     * two both ways.
     */
    val boneIdOnLoad: Int = slot.boneId

    var bone: Bone? = null

    val width get() = selectedAttachment.width
    val height get() = selectedAttachment.height

    /**
     * Indexed by the absolute position, so the shown attachment reflects the last updateAbsolute
     * or position update, not the selection alone.
     */
    val selectedAttachment: AttachmentContainer get() = attachmentContainers[selectedAttachmentPositionAbsolute]

    // visible when there is no bone or the bone is absolutely visible
    val isVisible get() = bone?.absoluteVisible ?: true

    fun save() {
        // With no bone the slot is stored with bone id 0; only the editor selection is saved, not
        // the timeline or absolute position.
        slot.boneId = bone?.id ?: 0
        slot.selectedAttachmentPosition = selectedAttachmentPosition
        attachmentContainers.forEach {
            it.save()
        }
    }

    fun swapAttachment() {
        // Steps to the next attachment and wraps around: with 3 attachments and position 2, (2 +
        // 1) % 3 gives 0.
        updateSelectedAttachmentPositionWithAbsolute(selectedAttachmentPosition + 1)
    }

    /**
     * updates absolute from the timeline or the selected position
     */
    fun updateAbsolute(timelineMode: Boolean) {
        selectedAttachmentPositionAbsolute =
            if (timelineMode)
                selectedAttachmentPositionTimeline % attachmentContainers.size
            else
                selectedAttachmentPosition % attachmentContainers.size
        attachmentContainers.forEach { it.updateAbsolute() }
    }

    /**
     * updates the timeline or the selected position from absolute
     */
    fun updateFromAbsolute(timelineMode: Boolean) {

        if(timelineMode)
        selectedAttachmentPositionTimeline = selectedAttachmentPositionAbsolute
        else
        selectedAttachmentPosition = selectedAttachmentPositionAbsolute
        attachmentContainers.forEach { it.updateFromAbsolute() }
    }

    fun updateSelectedAttachmentPositionWithAbsolute(position: Int) {
        // Sets absolute and selected to the same wrapped value, e.g. position 4 with 3 attachments
        // gives 1 for both; the timeline position is left unchanged.
        selectedAttachmentPositionAbsolute = position % attachmentContainers.size
        selectedAttachmentPosition = position % attachmentContainers.size
    }
}
