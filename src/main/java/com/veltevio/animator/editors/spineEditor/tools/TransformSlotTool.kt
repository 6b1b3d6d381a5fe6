/*
 * Turns touch gestures on the spine surface into moves, rotations, deletions or merges of a slot's
 * selected attachment. A press picks a mode from where it lands: the rotate button, the delete
 * button, or anywhere else for translate. It also saves the attachment's matrix. Each move applies
 * the whole drag to that saved matrix, redraws, then restores it, so only a release past the click
 * wait commits. A shorter press just selects the slot under the start point.
 */
package com.veltevio.animator.editors.spineEditor.tools

import android.graphics.Matrix
import android.view.MotionEvent

import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SlotDrawer
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineDataHolder
import com.veltevio.animator.repository.SpineRepo
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.dialogUtils.fastYesNoAlert
import com.veltevio.animator.utils.mathUtils.MathUtils
import com.veltevio.animator.utils.realmUtils.transaction

class TransformSlotTool(val surfaceView: SpineSurfaceView, val mergeSlotMode: Boolean) : Tool {

  internal val activity: SpineEditorActivity
    get() = surfaceView.activity

  /**
   * Maps screen touch coordinates into drawing space, so drag deltas and rotation pivots are in
   * drawing units.
   */
  private val inverseDrawMatrix: Matrix
    get() = surfaceView.scaleHandler.inverseDrawMatrix

  private val slotDrawer: SlotDrawer
    get() = surfaceView.slotDrawer

  private val slotSelector: SlotSelector
    get() = surfaceView.slotToolsContainer.slotSelector

  private val spineDataHolder: SpineDataHolder
    get() = surfaceView.spineDataHolder

  private val spineRepo: SpineRepo
    get() = activity.spineRepo

  private var selectedSlot: SlotContainer? = null
  /**
   * The data holder's selection at press time, put back after every preview frame.
   */
  private var initialSelectedSlot: SlotContainer? = null
  private var secondSelectedSlot: SlotContainer? = null
  private var startX: Float = 0f
  private var startY: Float = 0f
  private var startClickTime: Long = 0
  private val matrix = Matrix()

  /**
   * Merging happens only for translate drags, so rotate and delete presses never pick a merge
   * target even in merge mode.
   */
  private val isMergingNow: Boolean
    get() = mergeSlotMode && mode == Mode.TRANSLATE

  private var mode = Mode.TRANSLATE

  /**
   * Snapshot of the dragged attachment's matrix taken on press; each preview starts from it.
   */
  private val initialAttachmentMatrix = Matrix()

  /**
   * Undoes a preview frame: resets the matrix and selection and clears the merge highlight, so the
   * next move again measures from the press point.
   */
  private fun restoreSlot(slot: SlotContainer) {
    slot.selectedAttachment.apply {
      absoluteTransformMatrix.set(initialAttachmentMatrix)
      updateFromAbsolute()
    }
    spineDataHolder.selectedSlot = initialSelectedSlot
    spineDataHolder.secondSelectedSlot = null
  }

  private fun showDeleteSlotDialog() {
    selectedSlot?.let { slot ->
      val connectedLayers = slot.slot.attachments.mapNotNull { it.boundLayer }
      activity.fastAlert(R.string.alert_delete_this_slot) {
        surfaceView.deleteSlot(slot)
        if (connectedLayers.isNotEmpty()) {
          activity.fastYesNoAlert(
            R.string.alert_message_never_import_slot,
            R.string.alert_title_never_import_slot
          ) {
            activity.spine.transaction {
              ignoredUncroppedLayersForImport.addAll(connectedLayers)
            }
          }
        }
      }
    }
  }

  private fun showMergeSlotsDialog() {
    selectedSlot?.let { selectedSlot ->
      secondSelectedSlot?.let { secondSelectedSlot ->
        activity.fastAlert(R.string.alert_merge_slots) {
          mergeSlots(selectedSlot, secondSelectedSlot)
        }
      }
    }
  }

  private fun updateSlot(selectedSlot: SlotContainer, event: MotionEvent) {
    val selectedAttachment = selectedSlot.selectedAttachment

    // Start and current points share one array: indices 0 and 1 are the start, 2 and 3 the current
    // point.
    val mappedPoint = floatArrayOf(startX, startY, event.x, event.y)
    inverseDrawMatrix.mapPoints(mappedPoint)
    when (mode) {
      Mode.TRANSLATE -> {
        // Because the matrix was restored, this is the total drag, not a step: start (10,10) then
        // moves to (30,10) and (40,10) give shifts of 20 and then 30 from the saved matrix.
        selectedAttachment.absoluteTransformMatrix.postTranslate(mappedPoint[2] - mappedPoint[0], mappedPoint[3] - mappedPoint[1])
      }
      Mode.ROTATE -> {
        //rotate around center of attachment
        val mappedAttachmentCenter = floatArrayOf(selectedSlot.width / 2f, selectedSlot.height / 2f)
        selectedAttachment.absoluteTransformMatrix.mapPoints(mappedAttachmentCenter)
        val angle = MathUtils.calculateAngleFromPoints(mappedPoint, mappedAttachmentCenter[0], mappedAttachmentCenter[1])
        selectedAttachment.absoluteTransformMatrix.postRotate(angle, mappedAttachmentCenter[0], mappedAttachmentCenter[1])
      }
      Mode.DELETE -> {
      }
    }
    selectedAttachment.updateFromAbsolute()
    spineDataHolder.selectedSlot = selectedSlot

    if (isMergingNow) {
      // Hit-tests the current finger position with the dragged slot passed in. The result goes to
      // the holder for drawing and to the field that the release dialog reads.
      val tmpSecondSelectedSlot = slotSelector.findSelectedSlot(event.x, event.y, false, selectedSlot)
      spineDataHolder.secondSelectedSlot = tmpSecondSelectedSlot
      secondSelectedSlot = tmpSecondSelectedSlot
    }
  }

  fun mergeSlots(selectedSlot: SlotContainer, secondSelectedSlot: SlotContainer) {
    spineDataHolder.mergeSlots(selectedSlot, secondSelectedSlot)
    surfaceView.updateScreen()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.x
        startY = event.y
        startClickTime = System.currentTimeMillis()
        // Rotate and delete act on the current selection; only translate replaces it with a fresh
        // hit test below.
        selectedSlot = spineDataHolder.selectedSlot
        // Each drag finds its own merge target.
        secondSelectedSlot = null
        mode =
          if (slotDrawer.isInsideRotateButton(event.x, event.y))
            Mode.ROTATE
          else if (slotDrawer.isInsideDeleteButton(event.x, event.y))
            Mode.DELETE
          else
            Mode.TRANSLATE

        when (mode) {
          Mode.TRANSLATE -> {
            selectedSlot = slotSelector.findSelectedSlot(event.x, event.y, true)
          }
          Mode.DELETE -> {
            showDeleteSlotDialog()
          }
          Mode.ROTATE -> {
          }
        }
        // Nothing is saved when no slot was hit, and later moves then do nothing.
        selectedSlot?.selectedAttachment?.let {
          initialAttachmentMatrix.set(it.absoluteTransformMatrix)
        }
        initialSelectedSlot = spineDataHolder.selectedSlot
      }
      MotionEvent.ACTION_MOVE -> {
        // Moves soon after the press are ignored, so a tap does not nudge the slot.
        if (System.currentTimeMillis() - startClickTime < Tool.CLICK_WAIT_TIME) {
          return true
        }
        selectedSlot?.let { selectedSlot ->
          updateSlot(selectedSlot, event)
          surfaceView.updateScreen()
          restoreSlot(selectedSlot)
        }
      }
      MotionEvent.ACTION_UP -> {
        // A release within the click wait counts as a tap: it selects the slot under the press
        // point and skips any transform.
        if (System.currentTimeMillis() - startClickTime < Tool.CLICK_WAIT_TIME) {
          surfaceView.apply {
            spineDataHolder.selectedSlot = slotSelector.findSelectedSlot(startX, startY, false)
            updateScreen()
          }
          return true
        }
        selectedSlot?.let { selectedSlot ->
          if (isMergingNow) {
            showMergeSlotsDialog()
          } else {
            // This last update is not restored, so it commits the drag.
            updateSlot(selectedSlot, event)
          }
          surfaceView.updateScreen()
        }
      }
    }
    return true
  }

  enum class Mode { TRANSLATE, ROTATE, DELETE }
}
