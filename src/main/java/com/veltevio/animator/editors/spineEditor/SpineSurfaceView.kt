/*
 * Renders a skeletal animation editor scene (background, axes, slots, then bone and selection
 * overlays) onto a SurfaceView, and sends touches first to the scale handler and then to the
 * selected tool of the current mode. Edit commands change the data holders and then call either
 * updateAnimation, which re-poses every bone from the timeline before redrawing, or updateScreen,
 * which only redraws. The ScaleHandler is created in surfaceCreated, and drawing, touch handling
 * and resetScale all read it through a non-null assertion, so they need the surface to exist
 * first. Playback and image cropping run on worker threads and hand their results back to the UI
 * thread.
 */
package com.veltevio.animator.editors.spineEditor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast

import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.drawUtils.scale
import com.veltevio.animator.editors.drawUtils.x
import com.veltevio.animator.editors.drawUtils.y
import com.veltevio.animator.editors.drawUtils.imageCropper.AttachmentCropper
import com.veltevio.animator.editors.drawingEditor.FitScreenScale
import com.veltevio.animator.editors.drawingEditor.ScaleDetectorCallback
import com.veltevio.animator.editors.drawingEditor.ScaleHandler
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationDataHolder
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineDataHolder
import com.veltevio.animator.editors.spineEditor.gifEncoder.SpineGifEncoder
import com.veltevio.animator.editors.spineEditor.tools.AnimToolsContainer
import com.veltevio.animator.editors.spineEditor.tools.BoneToolsContainer
import com.veltevio.animator.editors.spineEditor.tools.SlotToolsContainer
import com.veltevio.animator.utils.commonUtils.toInt
import com.veltevio.animator.utils.realmUtils.transaction

import java.util.concurrent.Semaphore

import kotlin.concurrent.thread

import org.jetbrains.anko.dip
import org.jetbrains.anko.progressDialog
import org.jetbrains.anko.sp

/**
 * Implements ScaleDetectorCallback so the ScaleHandler built in surfaceCreated, which receives
 * this view, can report scale changes back through onScaleUpdate.
 */
class SpineSurfaceView(val activity: SpineEditorActivity) : SurfaceView(activity),
    ScaleDetectorCallback {
    /**
     * Resolved once at construction; every redraw starts by filling the canvas with it.
     */
    private val backgroundColor = activity.getColor(R.color.backgroundLightGray)

    val spineDataHolder = SpineDataHolder(this)
    val slotToolsContainer = SlotToolsContainer(this)
    val boneToolsContainer = BoneToolsContainer(this)
    val animToolsContainer = AnimToolsContainer(this)

    val slotDrawer = SlotDrawer(this)
    val boneDrawer = BoneDrawer(this)
    val spineGifEncoder = SpineGifEncoder(this)

    val animationDataHolder: SpineAnimationDataHolder
        get() = spineDataHolder.animationDataHolder
    val assetRepo
        get() = activity.assetRepo
    val bonesContainer
        get() = spineDataHolder.bonesContainer
    val inAnimationMode
        get() = activity.inAnimationMode
    val inBonesMode
        get() = activity.inBonesMode

    /**
     * Null until surfaceCreated runs; the scaleHandler getter below uses !!, so reading it earlier
     * throws a NullPointerException.
     */
    private var scaleHandlerOpt: ScaleHandler? = null
    val scaleHandler
        get() = scaleHandlerOpt!!
    val spine
        get() = activity.spine
    val isAnimationPlaying
        get() = activity.isAnimationPlaying

    /**
     * Shared by every axis line and label in drawAxes; the text size is converted from sp so
     * labels follow the user's font scaling.
     */
    private val axesPaint = Paint().apply {
        color = Color.DKGRAY
        strokeWidth = 3f
        textSize = sp(10).toFloat()
    }

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Refits the same FitScreenScale instance that was handed to the ScaleHandler, so
                // a resize updates the handler's fit without rebuilding it.
                updateFitScreenScale(scaleHandler.fitScreenScale)
                updateScreen()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                // The fit is computed before the ScaleHandler is built, because the handler
                // receives it along with the current view size.
                val fitScreenScale = FitScreenScale()
                updateFitScreenScale(fitScreenScale)
                scaleHandlerOpt = ScaleHandler(this@SpineSurfaceView, activity, fitScreenScale, width, height)
                // updateScreen is called here only when importCameraState reports that no camera
                // state was applied.
                if (!importCameraState(activity.spineDrawConfig))
                    updateScreen()
                // Uses the default forceCropped = false, so only attachments not yet marked as
                // cropped are processed, and nothing happens if there are none.
                cropAllSlots()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    /**
     * Acts only on the selected bone if there is one, otherwise on every bone from traverseBones;
     * scaling mode sets editWholeTree. Afterwards the highlights are refreshed and the timeline is
     * reapplied, so the new keyframe shows up. clearCurrentTimestamp and repeatTimestamp follow
     * the same pattern.
     */
    fun addZeroTimestamp() {
        val editWholeTree = animToolsContainer.inScalingMode
        val selectedBone = bonesContainer.selectedBone
        val boneList = if (selectedBone == null)
            bonesContainer.traverseBones().toList()
        else
            listOf(selectedBone)
        for (bone in boneList)
            animationDataHolder.addZeroTimestamp(bone, editWholeTree)
        animationDataHolder.updateEditedBonesToHighlight()
        updateAnimation()
    }

    fun changeAnimationTimeAndUpdate(time: Int) {
        val prevTime = animationDataHolder.animationTimeTruncated
        animationDataHolder.animationTime = time
        // animationTime is always stored and reapplied, but the highlight sets are recomputed only
        // when the truncated time differs from the previous one.
        if (animationDataHolder.animationTimeTruncated != prevTime) // trigger update highlight only when time changes
            animationDataHolder.updateEditedBonesToHighlight()
        updateAnimation()
    }

    fun clearCurrentTimestamp() {
        val editWholeTree = animToolsContainer.inScalingMode
        val selectedBone = bonesContainer.selectedBone
        val boneList = if (selectedBone == null)
            bonesContainer.traverseBones().toList()
        else
            listOf(selectedBone)
        for (bone in boneList)
            animationDataHolder.clearCurrentTimestampForBone(bone, editWholeTree)
        animationDataHolder.updateEditedBonesToHighlight()
        updateAnimation()
    }

    /**
     * With forceCropped true, already-cropped attachments are cropped again. The worker thread
     * sums cropAttachment results through toInt: with 5 attachments where 3 return true,
     * totalCropped is 3 and the toast is built from 3 and 5. finishCroppingInUIThread then runs
     * for all 5, in a single realm transaction on the UI thread.
     */
    fun cropAllSlots(forceCropped: Boolean = false) {
        val attachmentList =
            spineDataHolder.slotContainers
                .flatMap { it.attachmentContainers }
                .let { assetContainers -> if (forceCropped) assetContainers else assetContainers.filter { !it.attachment.isCropped } }
        // Returning here means no dialog, no toast and no redraw when the list is empty.
        if (attachmentList.isEmpty()) return
        val progress = activity.progressDialog("Cropping images")
        progress.max = attachmentList.size
        progress.progress = 0
        progress.setCancelable(false)
        progress.show()
        thread {
            val totalCropped = attachmentList.sumBy { attachmentContainer ->
                val isReallyCropped = AttachmentCropper.cropAttachment(attachmentContainer)
                ++progress.progress
                isReallyCropped.toInt()
            }
            activity.runOnUiThread {
                assetRepo.realm.transaction {
                    for (attachmentContainer in attachmentList)
                        AttachmentCropper.finishCroppingInUIThread(attachmentContainer)
                }
                progress.dismiss()
                Toast.makeText(activity, activity.getString(R.string.toast_cropped_count, totalCropped, attachmentList.size), Toast.LENGTH_SHORT).show()
                updateScreen()
            }
        }
    }

    fun deleteSelectedBone() {
        bonesContainer.removeSelectedBone()
        updateScreen()
    }

    fun deleteSlot(slotContainer: SlotContainer) {
        spineDataHolder.deleteSlot(slotContainer)
        updateScreen()
    }

    /**
     * Changes the subtree through the bones container and only redraws, while
     * disableOrEnableSubtreeOnTimeline below changes it on the animation data and reapplies the
     * timeline.
     */
    fun disableOrEnableSubtreeForSelectedBone() {
        val selectedBone = bonesContainer.selectedBone ?: return
        bonesContainer.disableOrEnableSubtree(selectedBone)
        updateScreen()
    }

    fun disableOrEnableSubtreeOnTimeline() {
        val selectedBone = bonesContainer.selectedBone ?: return
        animationDataHolder.disableOrEnableSubtree(selectedBone)
        updateAnimation()
    }

    fun dismantleSelectedSlot() {
        val selectedSlot = spineDataHolder.selectedSlot ?: return
        spineDataHolder.dismantleSlot(selectedSlot)
        updateScreen()
    }

    /**
     * Enabling refreshes the highlights and poses the bones from the timeline. Disabling calls
     * updateAbsolute(false) on each bone and on its slot container if it has one, then redraws.
     */
    fun enableAnimationMode(enable: Boolean) {
        if (enable) {
            animationDataHolder.updateEditedBonesToHighlight()
            updateAnimation()
        } else {
            for (bone in bonesContainer.traverseBones()) {
                bone.updateAbsolute(false)
                bone.slotContainer?.updateAbsolute(false)
            }
            updateScreen()
        }
    }

    /**
     * Does nothing before the surface has created the ScaleHandler; otherwise copies the draw
     * matrix's scale and translation into the config.
     */
    fun exportCameraState(config: SpineEditorConfig) {
        if (scaleHandlerOpt != null) {
            config.camera.scale = scaleHandler.drawMatrix.scale
            config.camera.translateX = scaleHandler.drawMatrix.x
            config.camera.translateY = scaleHandler.drawMatrix.y
        }
    }

    /**
     * Returns true when it has set the camera. Tutorial mode always uses fixed values. Otherwise a
     * translateX of exactly 0f counts as no saved state, so the camera is left as the ScaleHandler
     * built it and false is returned.
     */
    private fun importCameraState(drawConfig: SpineEditorConfig): Boolean {
        if (activity.isTutorial) { // tutorial items must be in the frame
            scaleHandler.setForAnyScreen(1.36f, -200f, -200f)
            return true
        }
        if (drawConfig.camera.translateX == 0f) //if no exported translates - do nothing
            return false
        scaleHandler.set(drawConfig.camera.scale, drawConfig.camera.translateX, drawConfig.camera.translateY)
        return true
    }

    /**
     * Fits to the uncropped image size, and each zero dimension falls back to the view's own. For
     * example, a 0 x 800 image on a 1080 x 1920 view is fitted as 1080 x 800.
     */
    private fun updateFitScreenScale(fitScreenScale: FitScreenScale) {
        val imageWidthCropAware = spine.uncroppedImageReq.width
        val imageHeightCropAware = spine.uncroppedImageReq.height
        val w = if (imageWidthCropAware == 0) width else imageWidthCropAware
        val h = if (imageHeightCropAware == 0) height else imageHeightCropAware
        fitScreenScale.updateFitCanvas(width, height, w, h, true)
    }

    /**
     * Moves the stored slot to index 0 inside a transaction and moves its container to index 0 of
     * slotContainers, so both orders stay aligned.
     */
    fun moveSelectedSlotToBack() {
        val selectedSlot = spineDataHolder.selectedSlot ?: return
        val slot = selectedSlot.slot
        spineDataHolder.spine.transaction {
            slots.remove(slot)
            slots.add(0, slot)
        }
        spineDataHolder.slotContainers.remove(selectedSlot)
        spineDataHolder.slotContainers.add(0, selectedSlot)
        updateScreen()
    }

    /**
     * Same as moveSelectedSlotToBack, except both the slot and its container are appended at the
     * end of their lists.
     */
    fun moveSelectedSlotToFront() {
        val selectedSlot = spineDataHolder.selectedSlot ?: return
        val slot = selectedSlot.slot
        spineDataHolder.spine.transaction {
            slots.remove(slot)
            slots.add(slot)
        }
        spineDataHolder.slotContainers.remove(selectedSlot)
        spineDataHolder.slotContainers.add(selectedSlot)
        updateScreen()
    }

    fun onBoneSelectionChanged() {
        activity.onBoneSelectionChanged()
    }

    override fun onScaleStart() { }

    /**
     * Redraws on every scale step and passes the new scale to the activity's scale text.
     */
    override fun onScaleUpdate(scale: Float) {
        updateScreen()
        activity.updateScaleText(scale)
    }

    fun onSlotSelectionChanged() {
        activity.onSlotSelectionChanged()
    }

    /**
     * Scaling gets the event first. While an animation is playing every other touch is swallowed.
     * Otherwise the tool is chosen by mode priority: animation, then bones, then slots.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventConsumedByScaling = scaleHandler.onTouchEvent(event)
        if (eventConsumedByScaling)
            return true // consume the event first for scale

        if(isAnimationPlaying) // not allow edit under playing animation
            return true

        val tool = if (inAnimationMode) animToolsContainer.selectedTool else
            if (inBonesMode) boneToolsContainer.selectedTool else
                slotToolsContainer.selectedTool
        // return true even if tool not selected (consume event by default)
        return tool?.onTouchEvent(event) ?: true
    }

    fun repeatTimestamp() {
        val editWholeTree = animToolsContainer.inScalingMode
        val selectedBone = bonesContainer.selectedBone
        val boneList = if (selectedBone == null)
            bonesContainer.traverseBones().toList()
        else
            listOf(selectedBone)
        for (bone in boneList)
            animationDataHolder.repeatTimestamp(bone, editWholeTree)
        animationDataHolder.updateEditedBonesToHighlight()
        updateAnimation()
    }

    fun resetScale() {
        scaleHandler.reset(width, height)
    }

    fun saveAll() {
        spineDataHolder.saveAll()
    }

    /**
     * The duration is the largest getLastTime across the current animation's bone timelines, or 0
     * if there is no animation or no timelines. Playback starts from time 0, not from the current
     * time, and the current time is restored once isAnimationPlaying turns false.
     */
    fun startPlayingAnimation() {
        val initialAnimationTime = animationDataHolder.animationTime
        var lastAnimationTime = 0
        val animation = animationDataHolder.currentAnimationContainer
        val animationDuration =
                animation?.boneTimelines?.values
                    ?.map { it.getLastTime() }
                    ?.maxOrNull()
                ?:
                0
        var lastTime = System.currentTimeMillis()
        val lock = Semaphore(0)
        thread(isDaemon = true) {
            while (isAnimationPlaying) {
                // Elapsed milliseconds since the previous tick; lastTime advances by the same
                // amount to measure the next interval.
                val timeDiff = (System.currentTimeMillis() - lastTime).toInt()
                lastTime += timeDiff
                // With a zero duration the loop keeps spinning without posting frames, which also
                // avoids a modulo by zero.
                if (animationDuration == 0) continue
                // Wraps around the duration: with duration 1000, time 950 and timeDiff 100, the
                // next time is 50.
                lastAnimationTime = (lastAnimationTime + timeDiff) % animationDuration
                activity.runOnUiThread {
                    animationDataHolder.animationTime = lastAnimationTime
                    updateAnimation()
                    lock.release()
                }
                // Blocks until the UI thread has applied and drawn this frame, so at most one
                // frame is ever queued.
                lock.acquire()
            }
            activity.runOnUiThread {
                animationDataHolder.animationTime = initialAnimationTime
                updateAnimation()
            }
        }
    }

    fun swapAttachmentForSelectedBone() {
        spineDataHolder.bonesContainer.selectedBone?.slotContainer?.swapAttachment()
        updateScreen()
    }

    fun swapAttachmentForSelectedSlot() {
        spineDataHolder.selectedSlot?.swapAttachment()
        updateScreen()
    }

    /**
     * Bones without a slot container have no attachment to record, so the method returns without
     * changes.
     */
    fun swapAttachmentOnTimeline() {
        val selectedBone = bonesContainer.selectedBone ?: return
        if (selectedBone.slotContainer == null)
            return
        animationDataHolder.createOrUpdateSelectedAttachment(selectedBone)
        updateAnimation()
    }

    fun updateAnimation() {
        // Applies the timeline to every bone before redrawing; any change to animation time or
        // keyframes needs this step to become visible.
        animationDataHolder.updateAllBonesFromTimeline()
        updateScreen()
    }

    fun updateScreen() {
        // lockCanvas can return null, for example when the surface is not ready, and then nothing
        // is drawn.
        var canvas = holder.lockCanvas()
        if (canvas != null) {
            canvas.drawColor(backgroundColor)
            drawAxes(canvas)
            for (slotContainer in spineDataHolder.visibleSlotContainers) {
                slotDrawer.drawSlot(slotContainer, canvas)
            }
            // During playback only ghost bones from getVisibleBones are drawn, with no selection.
            if (isAnimationPlaying) {
                for (bone in bonesContainer.getVisibleBones()) {
                    boneDrawer.drawBone(canvas, bone, ghostMode = true)
                }
            } else if (!inBonesMode && !inAnimationMode) {
                val selectedSlot = spineDataHolder.selectedSlot
                val secondSelectedSlot = spineDataHolder.secondSelectedSlot
                // The second selection is drawn before the primary one, so the primary outline
                // ends up on top where they overlap.
                if (secondSelectedSlot != null && secondSelectedSlot.isVisible)
                    slotDrawer.drawSlotSelection(secondSelectedSlot, canvas, SlotDrawer.SECOND_SELECTION_COLOR)
                if (selectedSlot != null && selectedSlot.isVisible)
                    slotDrawer.drawSlotSelection(selectedSlot, canvas, SlotDrawer.SELECTION_COLOR, true)
                for (bone in bonesContainer.getVisuallyVisibleBones())
                    boneDrawer.drawBone(canvas, bone, ghostMode = true)
            } else {
                // In bone or animation mode the selected bone's slot gets a highlight. Each bone
                // gets flags for selection, moved or scaled keyframe highlights (animation mode
                // only), the preferred highlight in scaling mode, and a dashed outline where it
                // starts an invisible branch.
                val selectedBone = bonesContainer.selectedBone
                val selectedSlotContainer = selectedBone?.slotContainer
                if (selectedSlotContainer != null && selectedSlotContainer.isVisible)
                    slotDrawer.drawSlotSelection(selectedSlotContainer, canvas, SlotDrawer.HIGHLIGHT_COLOR)
                for (bone in bonesContainer.getVisuallyVisibleBones()) {
                    val renderAsDashedLine = bone.isInvisibleBranchStart
                    boneDrawer.drawBone(canvas, bone,
                            selected = bonesContainer.selectedBone == bone,
                            timestampMoved = inAnimationMode && animationDataHolder.movedBoneIdsToHighlight.contains(bone.id),
                            timestampScaled = inAnimationMode && animationDataHolder.scaledBoneIdsToHighlight.contains(bone.id),
                            preferTimestampScaled = animToolsContainer.inScalingMode,
                            outline = renderAsDashedLine,
                            highlightEndPoint = inAnimationMode && animToolsContainer.inScalingMode)
                }
            }
            holder.unlockCanvasAndPost(canvas)
        }
    }

    /**
     * Maps the spine origin to the screen to place the axes, and puts their end marks 32dp from
     * the right and 16dp from the bottom. It then maps (zeroX, maxY) and (maxX, zeroY) back to
     * spine coordinates for the labels. With an identity matrix, density 1 and a 1080 x 1920
     * canvas, the labels read 1904 and 1048.
     */
    private fun drawAxes(canvas: Canvas) {
        val rawCoords = floatArrayOf(0f, 0f)
        scaleHandler.drawMatrix.mapPoints(rawCoords)
        val zeroX = rawCoords[0]
        val zeroY = rawCoords[1]

        val maxX = canvas.width.toFloat() - dip(32)
        val maxY = canvas.height.toFloat() - dip(16)

        val spineCoords = floatArrayOf(zeroX, maxY, maxX, zeroY)
        scaleHandler.inverseDrawMatrix.mapPoints(spineCoords)
        // Index 2 is the x of the second mapped pair and index 1 is the y of the first pair; both
        // are truncated to Int for the labels.
        val maxSpineX = spineCoords[2].toInt()
        val maxSpineY = spineCoords[1].toInt()

        // draw main axes
        canvas.drawLine(zeroX, 0f, zeroX, canvas.height.toFloat(), axesPaint)
        canvas.drawLine(0f, zeroY, canvas.width.toFloat(), zeroY, axesPaint)

        // draw numbers
        canvas.drawText(maxSpineY.toString(), zeroX + dip(16), maxY, axesPaint)
        canvas.drawText(maxSpineX.toString(), maxX, zeroY + dip(16), axesPaint)

        // draw end of line marks
        canvas.drawLine(zeroX - dip(8), maxY, zeroX + dip(8), maxY, axesPaint)
        canvas.drawLine(maxX, zeroY - dip(8), maxX, zeroY + dip(8), axesPaint)
    }

}
