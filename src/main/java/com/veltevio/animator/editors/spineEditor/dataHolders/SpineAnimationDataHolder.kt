/*
 * Keeps an in-memory list of animation containers that mirrors the spine's persisted animation
 * list index for index, plus the selected position, and edits per-bone keyframes of the selected
 * animation at the current time rounded down to timestamp precision. Editing methods write move,
 * scale, visibility and attachment-selection keys into the current container's boneTimelines map,
 * keyed by bone id. updateAllBonesFromTimeline reads them back at the exact time and applies them
 * to every bone. The reorder, remove and duplicate methods apply the same index change to both
 * lists, with the persisted change inside a spine transaction, so the two lists stay aligned.
 */
package com.veltevio.animator.editors.spineEditor.dataHolders

import com.veltevio.animator.R
import com.veltevio.animator.adapters.spine.TimelineAdapter
import com.veltevio.animator.model.spine.Bone
import com.veltevio.animator.model.spine.SpineAnimation
import com.veltevio.animator.model.spine.animation.timelines.BoneTimeline
import com.veltevio.animator.model.spine.animation.timelines.MoveTimestamp
import com.veltevio.animator.model.spine.animation.timelines.ScaleTimestamp
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import com.veltevio.animator.utils.commonUtils.move
import com.veltevio.animator.utils.commonUtils.uniqueName
import com.veltevio.animator.utils.realmUtils.transaction

class SpineAnimationDataHolder(val spineDataHolder: SpineDataHolder) {
    /**
     * These getters re-read the holder on every access, so they follow whatever spine, repo or
     * bones container the holder has at that moment.
     */
    private val spine get() = spineDataHolder.spine
    val animationContainers = mutableListOf<SpineAnimationContainer>()
    private val spineRepo get() = spineDataHolder.surfaceView.activity.spineRepo
    var animationTime = 0
    /**
     * Integer division floors to a multiple of the precision: with precision P, any time from 2P
     * to 3P-1 maps to 2P, so every edit made in that range lands on one key.
     */
    val animationTimeTruncated get() = animationTime / TimelineAdapter.TIMESTAMP_PRECISION * TimelineAdapter.TIMESTAMP_PRECISION
    /**
     * Both highlight sets are rebuilt only by updateEditedBonesToHighlight and hold ids of bones
     * that have a key at the current truncated time.
     */
    val movedBoneIdsToHighlight = mutableSetOf<Int>()
    val scaledBoneIdsToHighlight = mutableSetOf<Int>()
    /**
     * Nothing here bounds-checks this value; when it is out of range currentAnimationContainer is
     * null, and the editing methods return without doing anything.
     */
    var currentAnimationContainerPosition = 0; private set
    val currentAnimationContainer get() = animationContainers.getOrNull(currentAnimationContainerPosition)
    private val bonesContainer get() = spineDataHolder.bonesContainer

    init {
        animationContainers.addAll(spine.animations.map { SpineAnimationContainer(it) })
        // Ensures at least one animation exists; removeAnimation then refuses to drop the last
        // one, so the list is never empty after init.
        if (animationContainers.isEmpty()) {
            addAnimation(spine.animations.map { it.name }.uniqueName(spineDataHolder.activity.getString(R.string.default_spine_anim_name)))
        }
    }

    fun addAnimation(name: String) {
        // The transaction's receiver is the spine, so animations here is the spine's persisted
        // list; the container is appended right after it to keep indices matched.
        spine.transaction {
            val newAnimation = SpineAnimation.init(realm)
            newAnimation.name = name
            animations.add(newAnimation)
            animationContainers.add(SpineAnimationContainer(newAnimation))
        }
    }

    private fun findTimeline(bone: Bone) = currentAnimationContainer?.boneTimelines?.get(bone.id)

    /**
     * Creates the key at the truncated time if it is absent, then resets it whether it was new or
     * already there.
     */
    fun addZeroTimestamp(bone: Bone, isScaleMode: Boolean) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        (if (isScaleMode)
            timeline.scaleTimestamps.getOrPut(truncatedAnimationTime) { ScaleTimestamp() }
        else
            timeline.moveTimestamps.getOrPut(truncatedAnimationTime) { MoveTimestamp() })
            .reset()
    }

    fun repeatTimestamp(bone: Bone, isScaleMode: Boolean) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        if (isScaleMode) {
            val timestamp = timeline.scaleTimestamps.getOrPut(truncatedAnimationTime) { ScaleTimestamp() }
            // getOrPut has just inserted the key, so indexOf finds it; subtracting 1 gives the key
            // before it in the map's iteration order, or -1 when it is the first, in which case
            // the timestamp is reset instead of copied.
            val positionInList =
                    timeline.scaleTimestamps.keys.toList().indexOf(truncatedAnimationTime) - 1
            if (positionInList < 0)
                timestamp.reset()
            else
                timestamp.copyFromOther(
                        timeline.scaleTimestamps.getValue(
                                timeline.scaleTimestamps.keys.toList()[positionInList]
                        )
                )
        } else {
            val timestamp = timeline.moveTimestamps.getOrPut(truncatedAnimationTime) { MoveTimestamp() }
            val positionInList =
                    timeline.moveTimestamps.keys.toList().indexOf(truncatedAnimationTime) - 1
            if (positionInList < 0)
                timestamp.reset()
            else
                timestamp.copyFromOther(
                        timeline.moveTimestamps.getValue(
                                timeline.moveTimestamps.keys.toList()[positionInList]
                        )
                )
        }
    }

    /**
     * Stores offsets from the bone's rest pose, e.g. x 10 with timelineX 15 stores 5;
     * updateAllBonesFromTimeline adds them back.
     */
    fun createOrUpdateMoveTimestamp(bone: Bone) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        timeline.moveTimestamps.getOrPut(truncatedAnimationTime) { MoveTimestamp() }.apply {
            this.x = bone.timelineX - bone.x
            this.y = bone.timelineY - bone.y
            this.rotation = bone.timelineRotation - bone.rotation
        }
    }

    /**
     * Stores ratios rather than offsets, e.g. scaleX 2 with timelineScaleX 3 stores 1.5, which is
     * later multiplied back onto scaleX.
     */
    fun createOrUpdateScaleTimestamp(bone: Bone) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        timeline.scaleTimestamps.getOrPut(truncatedAnimationTime) { ScaleTimestamp() }.apply {
            this.scaleX = bone.timelineScaleX / bone.scaleX
            this.scaleY = bone.timelineScaleY / bone.scaleY
        }
    }

    fun moveAnimUp(animationPosition: Int) {
        if (animationPosition == 0) return
        // The selected container is captured before reordering so that the selection follows that
        // object to its new index, not the old slot.
        val selectedAnimation = currentAnimationContainer!!
        move(animationContainers, animationPosition, animationPosition - 1)
        spine.transaction {
            move(animations, animationPosition, animationPosition - 1)
        }
        currentAnimationContainerPosition = animationContainers.indexOf(selectedAnimation)
    }

    fun moveAnimDown(animationPosition: Int) {
        if (animationPosition == (animationContainers.size - 1)) return
        val selectedAnimation = currentAnimationContainer!!
        move(animationContainers, animationPosition, animationPosition + 1)
        spine.transaction {
            move(animations, animationPosition, animationPosition + 1)
        }
        currentAnimationContainerPosition = animationContainers.indexOf(selectedAnimation)
    }

    /**
     * Takes the position as given, with no range check.
     */
    fun updatePosition(animPosition: Int) {
        currentAnimationContainerPosition = animPosition
    }

    /**
     * Removing an entry before the selection shifts the selection down by one; removing the last
     * entry while it is selected moves the selection to the new last one. With a selection of 2 in
     * a list of three, removing 2 leaves the selection at 1.
     */
    fun removeAnimation(animationPosition: Int) {
        if (animationContainers.size == 1) return
        animationContainers.removeAt(animationPosition)
        spine.transaction {
            animations.removeAt(animationPosition)
        }
        if (animationPosition < currentAnimationContainerPosition) currentAnimationContainerPosition--
        if (currentAnimationContainerPosition == animationContainers.size) currentAnimationContainerPosition--
    }

    /**
     * The copy is built from the original's serialized timelines, is inserted directly after the
     * original in both lists, and becomes the selection.
     */
    fun duplicateAnimation(animationPosition: Int) {
        val animationToDuplicate = animationContainers[animationPosition]
        val oldSpineAnimation = animationToDuplicate.spineAnimation
        spine.transaction {
            val newSpineAnimation = SpineAnimation.init(realm)
            newSpineAnimation.name =
                    animationContainers.map { it.spineAnimation.name }.makeNameUnique(oldSpineAnimation.name)
            newSpineAnimation.timelinesJson = animationToDuplicate.toJson().toString()
            animations.add(animationPosition + 1, newSpineAnimation)
            animationContainers.add(animationPosition + 1, SpineAnimationContainer(newSpineAnimation))
        }
        currentAnimationContainerPosition = animationPosition + 1
    }

    fun disableOrEnableSubtree(bone: Bone) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        val timestamps = timeline.visibilityTimestamps
        // Reading at time minus one excludes any key at the current time, so this is the
        // visibility inherited from earlier keys.
        val initialValue = timeline.findVisibilitySelection(truncatedAnimationTime - 1)
        // When no key exists, the stored value becomes !initial. When a key equal to !initial
        // already exists, toggling yields initial again and the key is dropped, so only keys that
        // change the state are kept.
        val newValue = !timestamps.getOrPut(truncatedAnimationTime) { initialValue }
        if (newValue == initialValue) timestamps.remove(truncatedAnimationTime)
        else timestamps[truncatedAnimationTime] = newValue
    }

    fun createOrUpdateSelectedAttachment(bone: Bone) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        val timeline = container.boneTimelines.getOrPut(bone.id) { BoneTimeline() }
        val timestamps = timeline.attachmentSelectionTimestamps
        // Returns early for bones without a slot container, before any key is touched.
        val attachmentCount = bone.slotContainer?.attachmentContainers?.size ?: return
        val initialValue = timeline.findAttachmentSelection(truncatedAnimationTime - 1)
        // Keys are offsets that only increase, compared modulo the count. With 3 attachments and
        // an inherited value of 1, the presses store 2, then 3, then reach 4, and 4 % 3 == 1
        // removes the key.
        val newValue = timestamps.getOrPut(truncatedAnimationTime) { initialValue } + 1
        if (newValue % attachmentCount == initialValue % attachmentCount) timestamps.remove(truncatedAnimationTime)
        else timestamps[truncatedAnimationTime] = newValue
    }

    /**
     * Uses the exact, untruncated time so that interpolation can fall between keys. Missing
     * timelines default to no offset, a scale factor of 1, no attachment shift and visible, and
     * absolutes are recomputed only after all timeline fields are set.
     */
    fun updateAllBonesFromTimeline() {
        bonesContainer.traverseBones().forEach { bone ->
            val timeline = findTimeline(bone)
            bone.timelineX = bone.x + (timeline?.interpolateMove(animationTime) { it.x } ?: 0f)
            bone.timelineY = bone.y + (timeline?.interpolateMove(animationTime) { it.y } ?: 0f)
            bone.timelineRotation =
                    bone.rotation + (timeline?.interpolateMove(animationTime) { it.rotation } ?: 0f)
            bone.timelineScaleX =
                    bone.scaleX * (timeline?.interpolateScale(animationTime) { it.scaleX } ?: 1f)
            bone.timelineScaleY =
                    bone.scaleY * (timeline?.interpolateScale(animationTime) { it.scaleY } ?: 1f)
            bone.slotContainer?.let {
                it.selectedAttachmentPositionTimeline =
                        it.selectedAttachmentPosition + (timeline?.findAttachmentSelection(
                                animationTime
                        ) ?: 0)
            }
            bone.timelineVisible =
                    timeline?.findVisibilitySelection(animationTime) ?: true //true by default
            bone.updateAbsolute(true)
            bone.slotContainer?.updateAbsolute(true)
        }
    }

    fun clearCurrentTimestampForBone(bone: Bone, isScaleMode: Boolean) {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        // Returns without creating a timeline when the bone has none, unlike the editing methods
        // above.
        val boneTimeline = container.boneTimelines[bone.id] ?: return // no timestamps for this bone
        if (isScaleMode) {
            boneTimeline.scaleTimestamps.remove(truncatedAnimationTime)
        } else {
            boneTimeline.moveTimestamps.remove(truncatedAnimationTime)
            boneTimeline.attachmentSelectionTimestamps.remove(truncatedAnimationTime)
            boneTimeline.visibilityTimestamps.remove(truncatedAnimationTime)
        }
    }

    fun updateEditedBonesToHighlight() {
        val container = currentAnimationContainer ?: return
        val truncatedAnimationTime = animationTimeTruncated
        movedBoneIdsToHighlight.clear()
        movedBoneIdsToHighlight.addAll(container.boneTimelines.filter { (_, boneTimeline) ->
            boneTimeline.moveTimestamps.containsKey(truncatedAnimationTime)
        }.keys)
        scaledBoneIdsToHighlight.clear()
        scaledBoneIdsToHighlight.addAll(container.boneTimelines.filter { (_, boneTimeline) ->
            boneTimeline.scaleTimestamps.containsKey(truncatedAnimationTime)
        }.keys)
    }

    /**
     * These counters take an explicit time instead of the truncated current one, and return 0 when
     * no animation is selected.
     */
    fun findMoveTimestampsCount(animationTime: Int): Int =
            currentAnimationContainer?.boneTimelines?.values
                    ?.count { it.moveTimestamps.containsKey(animationTime) } ?: 0

    fun findScaleTimestampsCount(animationTime: Int): Int =
            currentAnimationContainer?.boneTimelines?.values
                    ?.count { it.scaleTimestamps.containsKey(animationTime) } ?: 0

    fun findSubtreeVisibilityTimestampsCount(animationTime: Int): Int =
            currentAnimationContainer?.boneTimelines?.values?.count {
                it.visibilityTimestamps.containsKey(
                        animationTime
                )
            } ?: 0

    fun findAttachmentSelectionTimestampsCount(animationTime: Int): Int =
            currentAnimationContainer?.boneTimelines?.values
                    ?.count { it.attachmentSelectionTimestamps.containsKey(animationTime) } ?: 0

    fun clearInvalidTimestamps(): Boolean {
        var changed = false
        // Builds an id-to-bone map from the current bone tree so that each animation can be
        // checked against the bones that still exist.
        val bones = bonesContainer.traverseBones().map { it.id to it }.toMap()
        animationContainers.forEach { container ->
            val oldBoneIds = container.boneTimelines.keys
            val newBoneIds = bones.keys
            // The subtraction builds a separate set, so the timelines map can be changed while
            // this set is walked.
            val removedBoneIds = oldBoneIds - newBoneIds
            removedBoneIds.forEach { container.boneTimelines.remove(it) }
            if (removedBoneIds.isNotEmpty()) changed = true
            // After the removal above, every remaining key is a current bone id, so getValue
            // cannot fail here.
            container.boneTimelines.forEach { (boneId, boneTimeline) ->
                val bone = bones.getValue(boneId)
                val attachmentCount = bone.slotContainer?.attachmentContainers?.size ?: 0
                if (attachmentCount < 2 && boneTimeline.attachmentSelectionTimestamps.isNotEmpty()) {
                    // attachment selection is meaningless with fewer than two attachments
                    boneTimeline.attachmentSelectionTimestamps.clear()
                    changed = true
                }
            }
        }
        // True when any timeline or attachment key was dropped in any animation.
        return changed
    }

    /**
     * Delegates to each container's own save, in list order.
     */
    fun saveAll() = animationContainers.forEach { it.save() }

}
