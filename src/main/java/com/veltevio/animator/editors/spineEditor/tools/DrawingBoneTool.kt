package com.veltevio.animator.editors.spineEditor.tools

import android.view.MotionEvent
import android.widget.Toast
import com.veltevio.animator.R
import com.veltevio.animator.editors.drawingEditor.ScaleHandler
import com.veltevio.animator.editors.drawingEditor.tools.Tool
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.BonesContainer
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.model.spine.Bone

class DrawingBoneTool(val surfaceView: SpineSurfaceView) : Tool {
	/**
	 * Read at construction, so surfaceView.slotToolsContainer must already be set when this tool
	 * is built.
	 */
	val slotSelector = surfaceView.slotToolsContainer.slotSelector

	/**
	 * Read on each access, so surfaceView need not hold the bone tools container yet when this
	 * tool is constructed.
	 */
	private val boneSelector: BoneSelector get() = surfaceView.boneToolsContainer.boneSelector
	private val bonesContainer: BonesContainer get() = surfaceView.bonesContainer
	val scaleHandler: ScaleHandler get() = surfaceView.scaleHandler

	var selectedBone: Bone? = null
	var connectedSlotContainer: SlotContainer? = null

	private var startX = 0f
	private var startY = 0f
	private var startTime = 0L
	/**
	 * Reused by every preview and replaced only after ACTION_UP commits it, so later drags never
	 * change a committed bone.
	 */
	private var newBone = Bone()

	private fun connectNewBone(event: MotionEvent, parent: Bone?) {
		// Touch points are in screen coordinates; the inverse draw matrix maps them into model
		// space.
		val start = floatArrayOf(startX, startY)
		val end = floatArrayOf(event.x, event.y)
		listOf(start, end).forEach {
			scaleHandler.inverseDrawMatrix.mapPoints(it)
		}
		newBone.apply {
			// The parent comes first, as the local transform is taken relative to it.
			this.parent = parent
			setAbsoluteByStartEnd(start[0], start[1], end[0], end[1])
			updateFromAbsolute(false)
			parent?.children?.add(this)
			// assign selection and root
			bonesContainer.selectedBone = this
			// The first bone drawn becomes root; a parentless bone only gets here while no root
			// exists.
			if (bonesContainer.root == null) {
				bonesContainer.root = this
			}
		}
		// connect to the slot container found on touch down, if any
		connectWithSlotContainer()
	}

	private fun connectWithSlotContainer() {
		connectedSlotContainer?.run {
			// Only a slot container with no bone yet is linked to the new bone.
			if (bone == null) {
				bone = newBone
				newBone.slotContainer = this
				updateFromAbsolute(false)
			}
		}
	}

	private fun disconnectFromSlotContainer() {
		connectedSlotContainer?.run {
			// Undoes only the link this tool made, leaving a slot's other bone alone.
			if (bone == newBone) {
				bone = null
				newBone.slotContainer = null
				updateFromAbsolute(false)
			}
		}
	}

	private fun removeNewBone(parent: Bone?) {
		// restore state of selected bone
		parent?.children?.remove(newBone)
		bonesContainer.selectedBone = selectedBone
		// if the new bone was set as root then reset it
		if (bonesContainer.root == newBone) {
			bonesContainer.root = null
		}
		disconnectFromSlotContainer()
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				startX = event.x
				startY = event.y
				startTime = System.currentTimeMillis()
				// The parent is captured at touch down, because previews change
				// bonesContainer.selectedBone while dragging.
				selectedBone = bonesContainer.selectedBone
				// try find slot container similar to SlotTool (just by coords) to connect new bone to it
				connectedSlotContainer = slotSelector.findSelectedSlot(event.x, event.y, ignoredSlot = selectedBone?.slotContainer)
			}

			MotionEvent.ACTION_UP -> {
				// if time lower then wait time then assume that click was performed (mostly select bone)
				if (System.currentTimeMillis() - startTime < Tool.CLICK_WAIT_TIME) {
					bonesContainer.selectedBone = boneSelector.findSelectedBone(startX, startY)
					surfaceView.updateScreen()
					return true
				}
				if (selectedBone == null && bonesContainer.root != null) {
					surfaceView.updateScreen()
					Toast.makeText(surfaceView.activity, R.string.toast_select_parent_bone_before_drawing, Toast.LENGTH_SHORT).show()
					return true
				}
				connectNewBone(event, selectedBone)
				newBone = Bone()
				surfaceView.updateScreen()
			}

			MotionEvent.ACTION_MOVE -> {
				// don't move if wait time wasn't passed. It is to ignore small random double clicks
				if (System.currentTimeMillis() - startTime < Tool.CLICK_WAIT_TIME) {
					return true
				}
				// a parent bone must be selected once a root exists
				if (selectedBone == null && bonesContainer.root != null) {
					return true
				}
				// preview the new bone: connect it, draw, then remove it again
				connectNewBone(event, selectedBone)
				surfaceView.updateScreen()
				// Each move rebuilds the preview from the latest point and removes it again. Only
				// ACTION_UP keeps the bone.
				removeNewBone(selectedBone)
			}
		}
		return true
	}
}
