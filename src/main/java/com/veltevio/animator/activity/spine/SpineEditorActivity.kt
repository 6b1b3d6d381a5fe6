/*
 * Runs an editing screen for a rigged image model, with three stacked modes: slots (image layers),
 * bones, and animation. onCreate loads the project and model named by intent extras and adds a
 * SpineSurfaceView that does the drawing and editing. It then wires the toolbar buttons to surface
 * operations and restores the mode, tool choices and animation position from a JSON config stored
 * on the model. The two flags inBonesMode and inAnimationMode together pick the mode, and their
 * setters drive labels, arrow enablement and panel visibility. onStop writes the config back, and
 * finish also saves a PNG preview.
 */
package com.veltevio.animator.activity.spine

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.adapters.spine.AnimationListSpinnerAdapter
import com.veltevio.animator.adapters.spine.TimelineAdapter
import com.veltevio.animator.dialog.GifSetupDialog
import com.veltevio.animator.dialog.SpineEditorHelpDialog
import com.veltevio.animator.editors.spineEditor.SpineEditorConfig
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.editors.spineEditor.dataHolders.SlotContainer
import com.veltevio.animator.editors.spineEditor.tools.AnimToolType
import com.veltevio.animator.editors.spineEditor.tools.BoneToolType
import com.veltevio.animator.editors.spineEditor.tools.SlotToolType
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.repository.SpineRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.safeJson
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.importUtils.importMultipleImages
import com.veltevio.animator.utils.realmUtils.transaction

import org.jetbrains.anko.dip

import java.io.FileOutputStream

class SpineEditorActivity : SomeUsefulActivity() {

    /**
     * Starts true. finish saves and then clears it, so the onStop that follows finishing skips a
     * second saveAll; exportConfigs in onStop still runs either way.
     */
    private var shouldSave = true

    /**
     * Must be assigned before anything touches assetRepo, because assetRepo's lazy initializer
     * reads it; an earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var projectRepo: ProjectRepo
    val assetRepo by lazy {
        AssetRepo(projectRepo)
    }
    /**
     * Re-read through assetRepo on every access rather than stored.
     */
    val spineRepo: SpineRepo
        get() = assetRepo.spineRepo

    /**
     * Loaded in onCreate by the "spineId" extra, with -1 passed when the extra is absent.
     */
    lateinit var spine: Spine

    lateinit var popupMenu: PopupMenu

    lateinit var surfaceView: SpineSurfaceView

    val timelineAdapter by lazy {
        TimelineAdapter(this)
    }

    /**
     * Parsed from the model's stored JSON on first access, so spine must already be set.
     * exportConfigs mutates this same instance and serializes it back onto the model.
     */
    val spineDrawConfig by lazy {
        SpineEditorConfig(spine.riggingDrawConfigJson.safeJson())
    }

    /**
     * Enabled whenever any slot is selected; see onSlotSelectionChanged.
     */
    private val slotSelectionButtons by lazy {
        listOf(
            findViewById<ImageButton>(R.id.btnSlotToBack),
            findViewById<ImageButton>(R.id.btnSlotToFront)
        )
    }

    /**
     * Enabled only when the selected slot holds more than one attachment: 2 attachments enables
     * them, 1 or no selection disables them.
     */
    private val richSlotButtons by lazy {
        listOf(
            findViewById<ImageButton>(R.id.btnDismantleSlot),
            findViewById<ImageButton>(R.id.btnSwapAttachment)
        )
    }

    /**
     * Enabled whenever a bone is selected; btnDisableSubtreeAnim also belongs to
     * animationToolButtons.
     */
    private val boneSelectionButtons by lazy {
        listOf(
            findViewById<ImageButton>(R.id.btnDeleteBone),
            findViewById<ImageButton>(R.id.btnDisableSubtree),
            findViewById<ImageButton>(R.id.btnDisableSubtreeAnim)
        )
    }

    /**
     * btnSwapAttachmentAnim is in this list and in animationToolButtons, so two code paths write
     * its enabled state. After playback stops, onBoneSelectionChanged runs last and reapplies the
     * attachment-count rule.
     */
    private val boneWithRichSlotButtons by lazy {
        listOf(
            findViewById<ImageButton>(R.id.btnSwapAttachmentBones),
            findViewById<ImageButton>(R.id.btnSwapAttachmentAnim)
        )
    }

    /**
     * Every view here is disabled while an animation plays and re-enabled when it stops.
     */
    val animationToolButtons: List<View> by lazy {
        listOf<View>(
            findViewById<ToggleButton>(R.id.btnMoveAnimationPose),
            findViewById<ToggleButton>(R.id.btnScaleAnimationBones),
            findViewById<ImageButton>(R.id.btnSwapAttachmentAnim),
            findViewById<ImageButton>(R.id.btnDisableSubtreeAnim),
            findViewById<Button>(R.id.btnClearTimestamp),
            findViewById<Button>(R.id.btnZeroTimestamp),
            findViewById<Button>(R.id.btnRepeatTimestamp)
        )
    }

    /**
     * True in both bones and animation mode; slots mode is both flags false. The setter uses
     * surfaceView, so it must not run before onCreate creates the view.
     */
    var inBonesMode: Boolean = false
        set(value) {
            field = value

            // The labels name the neighbouring modes: bones mode sits between slots and anim,
            // while slots mode has no previous mode.
            if (value) {
                findViewById<TextView>(R.id.tvPrevMode).text = "slots"
                findViewById<TextView>(R.id.tvNextMode).text = "anim"
                findViewById<Button>(R.id.btnPrevMode).isEnabled = true
                findViewById<Button>(R.id.btnNextMode).isEnabled = true
            } else {
                findViewById<TextView>(R.id.tvPrevMode).text = ""
                findViewById<TextView>(R.id.tvNextMode).text = "bones"
                findViewById<Button>(R.id.btnPrevMode).isEnabled = false
                findViewById<Button>(R.id.btnNextMode).isEnabled = true
            }

            // Bone and slot toolbars are exclusive; the animation toolbar is handled by
            // inAnimationMode.
            setVisible(findViewById<View>(R.id.tbBoneTools), value)
            setVisible(findViewById<View>(R.id.tbSlotTools), !value)

            surfaceView.updateScreen()
        }


    /**
     * Its false branch shows the bones-mode labels, so leaving animation always lands in bones
     * mode with inBonesMode still true. Because the bones setter rewrites the same labels, callers
     * that set both flags must set inBonesMode first and inAnimationMode last.
     */
    var inAnimationMode: Boolean = false
        set(value) {
            field = value

            if (value) {
                findViewById<TextView>(R.id.tvPrevMode).text = "bones"
                findViewById<TextView>(R.id.tvNextMode).text = ""
                findViewById<Button>(R.id.btnPrevMode).isEnabled = true
                findViewById<Button>(R.id.btnNextMode).isEnabled = false
            } else {
                findViewById<TextView>(R.id.tvPrevMode).text = "slots"
                findViewById<TextView>(R.id.tvNextMode).text = "anim"
                findViewById<Button>(R.id.btnPrevMode).isEnabled = true
                findViewById<Button>(R.id.btnNextMode).isEnabled = true
            }

            // Runs before the visibility lines below. If playback was on, stopping it shows
            // llTimelinePanel, and the next line then sets the panel to match the new mode.
            enableAnimationMode(value)

            setVisible(findViewById<FrameLayout>(R.id.llTimelinePanel), value)
            setVisible(findViewById<ImageButton>(R.id.btnPlayAnim), value)
            setVisible(findViewById<LinearLayout>(R.id.llAnimHeader), value)
            setVisible(findViewById<ImageButton>(R.id.btnExportGif), value)

            setVisible(findViewById<LinearLayout>(R.id.llPoseHeader), !value)
            setVisible(findViewById<LinearLayout>(R.id.llPoseSetupTools), !value)

            setVisible(findViewById<View>(R.id.tbAnimTools), value)
        }

    /**
     * Returns early on an unchanged value, so the repeated false assignments from onStop and
     * enableAnimationMode do not toggle panels or recompute button states.
     */
    var isAnimationPlaying = false
        set(value) {
            if (field == value)  {
                return
            }

            field = value

            findViewById<ImageButton>(R.id.btnPlayAnim).isActivated = value

            // The timeline panel is hidden during playback and shown again when playback stops.
            setVisible(findViewById<FrameLayout>(R.id.llTimelinePanel), !value)

            for (button in animationToolButtons) {
                button.isEnabled = !value
            }

            if (value) {
                // Halts any fling in progress on the timeline list before playback starts.
                findViewById<RecyclerView>(R.id.rvTimeline).stopScroll()
                surfaceView.startPlayingAnimation()
            } else {
                // The loop above re-enabled every animation tool regardless of selection; this
                // reapplies the selection and attachment-count rules to the bone-dependent ones.
                onBoneSelectionChanged()
            }
        }

    /**
     * The order matters. The repos and model are loaded first, then the surface view is built,
     * then the buttons are wired, and only then are the mode flags assigned, because their setters
     * need both the views and surfaceView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_spine_editor)

        // The !! throws if the "projectName" extra is missing.
        projectRepo = ProjectRepo(repo, intent.getStringExtra("projectName")!!)
        spine = assetRepo.findSpineById(intent.getLongExtra("spineId", -1))

        // Runs before the surface view is constructed, so the view is built from the updated
        // model.
        spineRepo.updateSpineFromDrawingEditor(spine)

        surfaceView = SpineSurfaceView(this).also {
            findViewById<LinearLayout>(R.id.llCanvas).addView(it)
        }

        // onConfigurationChanged handles later rotations; this covers a screen that starts in
        // landscape.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(true)
        }

        // A long press on the scale label resets the zoom and consumes the event.
        findViewById<TextView>(R.id.tvScale).setOnLongClickListener {
            surfaceView.resetScale()
            true
        }

        popupMenu = PopupMenu(this, findViewById(R.id.btnOptions)).also {
            it.menuInflater.inflate(R.menu.spine_editor_activity_menu, it.menu)
            it.setOnMenuItemClickListener(onMenuItemClickListener)
        }
        findViewById<ImageButton>(R.id.btnOptions).setOnClickListener { popupMenu.show() }

        setupModeButtons()
        setupSlotTools()
        setupBoneTools()
        setupAnimTools()
        setupTimeline()
        setupAnimList()

        // The flags are assigned in the order the setters require. For animation, bones is set
        // first so the animation setter's labels win. Otherwise animation is cleared first so the
        // bones setter's labels win.
        if (spineDrawConfig.inAnimationMode) {
            inBonesMode = true
            inAnimationMode = true
        }
        else {
            inAnimationMode = false
            inBonesMode = spineDrawConfig.inBonesMode
        }

        setupHelp()
    }

    // region setup tools

    private fun setupModeButtons() {
        // Moves one mode forward, but only when the next mode has something to work on; otherwise
        // it shows a toast and stays.
        findViewById<LinearLayout>(R.id.llNextMode).setOnClickListener {
            when {
                inBonesMode -> {
                    // A null root means no bone exists yet.
                    if (surfaceView.bonesContainer.root == null) {
                        Toast.makeText(this, "Create at least one bone first.", Toast.LENGTH_SHORT).show()
                    } else if (surfaceView.bonesContainer.traverseBones().none { it.slotContainer != null }) {
                        Toast.makeText(this, "Attach at least one bone to image first.", Toast.LENGTH_SHORT).show()
                    } else {
                        inAnimationMode = true
                    }

                }
                //inSlotsMode
                else -> {
                    // Bones mode needs at least one slot container to attach bones to.
                    if (surfaceView.spineDataHolder.slotContainers.isEmpty()) {
                        Toast.makeText(this, "Import or draw at least one image first.", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        inBonesMode = true
                    }
                }
            }
        }

        // Moves one mode back. From animation only the animation flag is cleared, leaving bones
        // mode. In slots mode the click reassigns false and reruns the bones setter.
        findViewById<LinearLayout>(R.id.llPrevMode).setOnClickListener {
            when {
                inAnimationMode -> {
                    inAnimationMode = false
                }
                else -> {
                    inBonesMode = false
                }
            }
        }
    }

    /**
     * Sets the initial slot button states, then wires the buttons. The two slot tools behave as a
     * radio group.
     */
    private fun setupSlotTools() {
        onSlotSelectionChanged()

        findViewById<ImageButton>(R.id.btnAddSlot).setOnClickListener { addSlot() }
        findViewById<ImageButton>(R.id.btnSlotToBack).setOnClickListener { surfaceView.moveSelectedSlotToBack() }
        findViewById<ImageButton>(R.id.btnSlotToFront).setOnClickListener { surfaceView.moveSelectedSlotToFront() }
        findViewById<ImageButton>(R.id.btnSwapAttachment).setOnClickListener { surfaceView.swapAttachmentForSelectedSlot() }

        findViewById<ImageButton>(R.id.btnDismantleSlot).setOnClickListener {
            surfaceView.dismantleSelectedSlot()
        }

        val slotToolsButtons = listOf(
            findViewById<ToggleButton>(R.id.btnMoveAttachment),
            findViewById<ToggleButton>(R.id.btnMergeSlots)
        )

        // Passes the tapped button's view id to the surface as the tool choice and unchecks every
        // other button in the group.
        val slotToolButtonClickListener = { toggleButton: ToggleButton ->
            slotToolsButtons.forEach {
                if (it == toggleButton) {
                    surfaceView.setSlotTool(it.id)
                } else {
                    it.isChecked = false
                }
            }
        }

        for (button in slotToolsButtons) {
            button.setOnClickListener {
                slotToolButtonClickListener(button)
            }
        }

        // Restores the saved tool by simulating a tap on its button; any other value leaves the
        // buttons as the layout defines them.
        when (spineDrawConfig.selectedSlotTool) {
            SlotToolType.TRANSFORM_TOOL -> {
                slotToolButtonClickListener(findViewById(R.id.btnMoveAttachment))
            }
            SlotToolType.SLOT_MERGE_TOOL -> {
                slotToolButtonClickListener(findViewById(R.id.btnMergeSlots))
            }
            else -> { }
        }
    }

    /**
     * Mirrors setupSlotTools for the three bone tools, again acting as a radio group keyed by view
     * id.
     */
    private fun setupBoneTools() {
        onBoneSelectionChanged()

        findViewById<ImageButton>(R.id.btnDeleteBone).setOnClickListener { deleteSelectedBone() }
        findViewById<ImageButton>(R.id.btnSwapAttachmentBones).setOnClickListener { surfaceView.swapAttachmentForSelectedBone() }
        findViewById<ImageButton>(R.id.btnDisableSubtree).setOnClickListener { surfaceView.disableOrEnableSubtreeForSelectedBone() }

        val boneToolsButtons = listOf(
            findViewById<ToggleButton>(R.id.btnDrawBones),
            findViewById<ToggleButton>(R.id.btnMoveOneBone),
            findViewById<ToggleButton>(R.id.btnMoveBoneTree)
        )

        val boneToolButtonClickListener = { toggleButton: ToggleButton ->
            boneToolsButtons.forEach {
                if (it == toggleButton) {
                    surfaceView.setBoneTool(it.id)
                } else {
                    it.isChecked = false
                }
            }
        }

        for (button in boneToolsButtons) {
            button.setOnClickListener {
                boneToolButtonClickListener(button)
            }
        }

        // Restores the saved bone tool; an unmatched value selects nothing.
        when (spineDrawConfig.selectedBoneTool) {
            BoneToolType.DRAW_BONE -> {
                boneToolButtonClickListener(findViewById(R.id.btnDrawBones))
            }
            BoneToolType.MOVE_ONE_BONE -> {
                boneToolButtonClickListener(findViewById(R.id.btnMoveOneBone))
            }
            BoneToolType.MOVE_BONE_TREE -> {
                boneToolButtonClickListener(findViewById(R.id.btnMoveBoneTree))
            }
            else -> { }
        }
    }

    /**
     * Does nothing without a selected bone. It deletes at once only when the bone has no entries
     * in childrenRecursive and no attached slot; otherwise it asks first.
     */
    private fun deleteSelectedBone() {
        surfaceView.bonesContainer.selectedBone?.let { bone ->

            val childrenCount = bone.childrenRecursive.size

            when {
                childrenCount > 0 || bone.slotContainer != null -> {
                    // Picks the wording from the count: 3 gives "has 3 children", 1 gives "has 1
                    // child", and 0 means the bone has an attached image.
                    val description = when {
                        childrenCount > 1 -> {
                            "Selected bone has $childrenCount children."
                        }
                        childrenCount == 1 -> {
                            "Selected bone has $childrenCount child."
                        }
                        else -> {
                            "Selected bone has attached image."
                        }
                    }

                    fastAlert(this, description, "Delete bone?") {
                        surfaceView.deleteSelectedBone()
                    }
                }
                else -> {
                    surfaceView.deleteSelectedBone()
                }
            }
        }
    }

    /**
     * Wires the two animation tools as a radio group, restores the saved one, and wires the
     * timestamp edit buttons.
     */
    private fun setupAnimTools() {
        val animToolsButtons = listOf(
            findViewById<ToggleButton>(R.id.btnMoveAnimationPose),
            findViewById<ToggleButton>(R.id.btnScaleAnimationBones)
        )

        val animToolButtonClickListener = { toggleButton: ToggleButton ->
            animToolsButtons.forEach {
                if (it == toggleButton) {
                    surfaceView.setAnimationTool(it.id)
                } else {
                    it.isChecked = false
                }
            }
        }

        for (button in animToolsButtons) {
            button.setOnClickListener {
                animToolButtonClickListener(button)
            }
        }

        when (spineDrawConfig.selectedAnimTool) {
            AnimToolType.MOVE_BONE_TREE -> {
                animToolButtonClickListener(findViewById(R.id.btnMoveAnimationPose))
            }
            AnimToolType.SCALE_BONE -> {
                animToolButtonClickListener(findViewById(R.id.btnScaleAnimationBones))
            }
            else -> { }
        }

        // Each timestamp edit is followed by a refresh of only the timeline item at the current
        // animation time, not the whole list.
        findViewById<Button>(R.id.btnClearTimestamp).setOnClickListener {
            surfaceView.clearCurrentTimestamp()
            timelineAdapter.updateItemOnTime(surfaceView.animationDataHolder.animationTime)
        }

        findViewById<Button>(R.id.btnZeroTimestamp).setOnClickListener {
            surfaceView.addZeroTimestamp()
            timelineAdapter.updateItemOnTime(surfaceView.animationDataHolder.animationTime)
        }

        findViewById<Button>(R.id.btnRepeatTimestamp).setOnClickListener {
            surfaceView.repeatTimestamp()
            timelineAdapter.updateItemOnTime(surfaceView.animationDataHolder.animationTime)
        }

        findViewById<ImageButton>(R.id.btnSwapAttachmentAnim).setOnClickListener {
            surfaceView.swapAttachmentOnTimeline()
            timelineAdapter.updateItemOnTime(surfaceView.animationDataHolder.animationTime)
        }

        findViewById<ImageButton>(R.id.btnDisableSubtreeAnim).setOnClickListener {
            surfaceView.disableOrEnableSubtreeOnTimeline()
            timelineAdapter.updateItemOnTime(surfaceView.animationDataHolder.animationTime)
        }

        findViewById<ImageButton>(R.id.btnExportGif).setOnClickListener {
            exportGif()
        }
    }

    // endregion

    private fun addSlot() {
        // For each picked bitmap it creates a slot, stores it on the model in its own transaction,
        // and adds a matching container to the surface's data holder. The count chooses between
        // the empty-selection toast and a redraw with a count toast.
        importMultipleImages(this) {
            var loaded = 0

            it.forEach { bitmap ->
                val slot = spineRepo.createSlotFromBitmap(spine, bitmap)

                transaction(spine) {
                    spine.slots.add(slot)
                }

                surfaceView.spineDataHolder.slotContainers += SlotContainer(slot, surfaceView.spineDataHolder, listOf(bitmap))
                loaded++
            }

            if (loaded == 0) {
                Toast.makeText(this, "No images selected", Toast.LENGTH_SHORT).show()
            } else {
                surfaceView.updateScreen()

                Toast.makeText(this, "Loaded images: $loaded", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Saves the model unless finish already did, always persists the view config, then stops
     * playback before the activity leaves the foreground.
     */
    override fun onStop() {
        if (shouldSave) {
            surfaceView.saveAll()
        }

        exportConfigs()
        isAnimationPlaying = false

        super.onStop()
    }

    /**
     * Copies the camera, mode flags, selected animation position and the three tool choices into
     * the shared config, then stores its JSON on the model inside a transaction. onCreate and
     * setupAnimList read these back.
     */
    private fun exportConfigs() {
        surfaceView.exportCameraState(spineDrawConfig)
        spineDrawConfig.inBonesMode = inBonesMode
        spineDrawConfig.inAnimationMode = inAnimationMode
        spineDrawConfig.lastAnimPos = surfaceView.animationDataHolder.currentAnimationContainerPosition
        spineDrawConfig.selectedSlotTool = surfaceView.slotToolsContainer.selectedToolType
        spineDrawConfig.selectedBoneTool = surfaceView.boneToolsContainer.selectedToolType
        spineDrawConfig.selectedAnimTool = surfaceView.animToolsContainer.selectedToolType

        transaction(spine) {
            spine.riggingDrawConfigJson = spineDrawConfig.toJson().toString()
        }
    }

    /**
     * The preview is rendered before saveAll. Clearing shouldSave makes the later onStop skip the
     * save, and a repeated finish call skips both steps.
     */
    override fun finish() {
        if (shouldSave) {
            updatePreview()
            surfaceView.saveAll()
        }

        shouldSave = false

        super.finish()
    }

    /**
     * The repo is closed only here, after onStop has already written through it.
     */
    override fun onDestroy() {
        projectRepo.close()

        super.onDestroy()
    }

    /**
     * Renders only the visible slot containers. When createPreview returns null, the old preview
     * file is deleted rather than left stale.
     */
    private fun updatePreview() {
        val previewFile = spine.previewReq.getFile(assetRepo.assetsDir)

        val src = surfaceView.slotDrawer.createPreview(surfaceView.spineDataHolder.visibleSlotContainers.toList())

        if (src == null) {
            previewFile.delete()
        } else {
            // PNG is lossless, so the quality argument of 100 has no effect on the output; use
            // closes the stream even if compress throws.
            FileOutputStream(previewFile).use { src.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Playback is stopped before switching. On entry, the whole timeline is redrawn only if
     * clearInvalidTimestamps reports that it removed something.
     */
    private fun enableAnimationMode(value: Boolean) {

        isAnimationPlaying = false

        if (value && surfaceView.animationDataHolder.clearInvalidTimestamps()) {
            timelineAdapter.notifyDataSetChanged()
        }

        surfaceView.enableAnimationMode(value)
    }

    fun updateScaleText(scaleFactor: Float) {
        // Shows two decimals, so 1.5 displays as "1.50".
        findViewById<TextView>(R.id.tvScale).text = "%.2f".format(scaleFactor)
    }

    /**
     * With no selection the count falls back to 0, which disables both button groups.
     */
    fun onSlotSelectionChanged() {
        val container = surfaceView.spineDataHolder.selectedSlot
        val attachmentsCount = container?.attachmentContainers?.size ?: 0

        slotSelectionButtons.forEach {
            it.isEnabled = container != null
        }

        richSlotButtons.forEach {
            it.isEnabled = attachmentsCount > 1
        }
    }

    fun onBoneSelectionChanged() {
        val container = surfaceView.bonesContainer.selectedBone

        boneSelectionButtons.forEach {
            it.isEnabled = container != null
        }

        // Zero when no bone is selected or the selected bone has no slot, which disables the swap
        // buttons.
        val attachmentsCount = container?.slotContainer?.attachmentContainers?.size ?: 0

        boneWithRichSlotButtons.forEach {
            it.isEnabled = attachmentsCount > 1
        }
    }

    /**
     * Updates the label in milliseconds, for example 250 shows "250ms", then moves the surface to
     * that time.
     */
    fun onAnimationTimeChanged(animationTime: Int) {
        findViewById<TextView>(R.id.tvAnimationTime).text = "${animationTime}ms"
        surfaceView.changeAnimationTimeAndUpdate(animationTime)
    }

    /**
     * Stops playback, redraws the whole timeline for the newly selected animation, recomputes
     * which bones to highlight, and redraws the pose.
     */
    fun onAnimationSwapped() {
        isAnimationPlaying = false
        timelineAdapter.notifyDataSetChanged()
        surfaceView.animationDataHolder.updateEditedBonesToHighlight()
        surfaceView.updateAnimation()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only the landscape and portrait values move the bar; any other orientation value leaves
        // the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(true)
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reattachBottomAppBar(false)
        }
    }

    /**
     * In landscape, the bottom bar's scrolling content moves into the upper bar and the bottom bar
     * and its shadow are hidden. Portrait moves the content back and shows them again.
     */
    private fun reattachBottomAppBar(horizontal: Boolean) {
        // Looked up once: once removed from its parent, the view is no longer found in the window.
        val llDownContent = findViewById<HorizontalScrollView>(R.id.llDownContent)
        if (horizontal) {
            setGone(findViewById<LinearLayout>(R.id.appBarLayoutDown))
            setGone(findViewById<View>(R.id.vShadowBottom))

            findViewById<LinearLayout>(R.id.appBarLayoutDown)
                .removeView(llDownContent)
            findViewById<LinearLayout>(R.id.llUpperAdditional)
                .addView(llDownContent)
        }
        else {
            findViewById<LinearLayout>(R.id.llUpperAdditional)
                .removeView(llDownContent)
            findViewById<LinearLayout>(R.id.appBarLayoutDown)
                .addView(llDownContent)

            setVisible(findViewById<LinearLayout>(R.id.appBarLayoutDown))
            setVisible(findViewById<View>(R.id.vShadowBottom))
        }
    }

    // region timeline

    private fun setupTimeline() {
        // Holds 50dp converted to pixels for the current screen density.
        val mp15 = dip(50)

        findViewById<RecyclerView>(R.id.rvTimeline).adapter = timelineAdapter
        findViewById<RecyclerView>(R.id.rvTimeline).layoutManager = timelineAdapter.layoutManager

        timelineAdapter.snapHelper.attachToRecyclerView(findViewById(R.id.rvTimeline))

        findViewById<RecyclerView>(R.id.rvTimeline).addOnScrollListener(timelineAdapter.MyScrollListener())

        // Pads both sides by half the right edge minus 50dp so the first and last items can sit
        // centred for the snap helper. For example, right 1080px at density 3 gives 540 - 150 =
        // 390px.
        findViewById<RecyclerView>(R.id.rvTimeline).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val paddingNeed = right / 2 - mp15

            // setPadding triggers another layout and so this listener again; the comparison stops
            // that loop once the padding matches.
            if (findViewById<RecyclerView>(R.id.rvTimeline).paddingLeft != paddingNeed) {
                findViewById<RecyclerView>(R.id.rvTimeline).setPadding(
                    paddingNeed,
                    0,
                    paddingNeed,
                    0
                )
            }
        }

        // Each tap flips playback; the setter does the actual start or stop.
        findViewById<ImageButton>(R.id.btnPlayAnim).setOnClickListener {
            isAnimationPlaying = !isAnimationPlaying
        }
    }

    // endregion

    // region animation list

    private fun setupAnimList() {
        // The listener is attached before setSelection, so the restored lastAnimPos selection is
        // reported through the adapter's listener.
        val animSpinnerAdapter = AnimationListSpinnerAdapter(this)
        findViewById<Spinner>(R.id.spnAnimations).adapter = animSpinnerAdapter

        findViewById<Spinner>(R.id.spnAnimations).onItemSelectedListener = animSpinnerAdapter.onItemSelectedListener
        findViewById<Spinner>(R.id.spnAnimations).setSelection(spineDrawConfig.lastAnimPos)
    }

    // endregion

    private fun setupHelp() {
        // Animation is tested first, because inBonesMode is also true in animation mode.
        findViewById<ImageButton>(R.id.btnHelp).setOnClickListener {
            when {
                inAnimationMode -> {
                    SpineEditorHelpDialog.showAnim(this)
                }
                inBonesMode -> {
                    SpineEditorHelpDialog.showBones(this)
                }
                else -> {
                    SpineEditorHelpDialog.showSlots(this)
                }
            }
        }
    }

    // region options menu

    private val onMenuItemClickListener = object : PopupMenu.OnMenuItemClickListener {
        // Returns true for every item, including ids not handled below, so the menu always treats
        // the click as consumed.
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.spineEditorMenuRepositionBones -> {
                    // Repositioning is refused while in animation mode and only allowed in slot or
                    // bones mode.
                    if (inAnimationMode) {
                        Toast.makeText(
                            this@SpineEditorActivity,
                            "Can not reposition bones in animation mode!",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        surfaceView.repositionBones()
                        Toast.makeText(
                            this@SpineEditorActivity,
                            "Bones were repositioned.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                R.id.spineEditorMenuClearTimeline -> {
                    // Only after confirmation does it clear every timestamp, stop playback and
                    // redraw the whole timeline.
                    fastAlert(
                            this@SpineEditorActivity,
                            "All animation data will be cleared!",
                            "Are You Sure?"
                    ) {
                        surfaceView.animationDataHolder.clearAllTimestamps()
                        isAnimationPlaying = false
                        timelineAdapter.notifyDataSetChanged()
                    }
                }

                R.id.spineEditorMenuRebuild -> {
                    val messageString = """
            Use this function to update your model after fatal errors.
            
            Errors may appear if you were importing a bones structure from another model, and model version has changed.
            
            Model will be updated from spine bones structure.
            
             - Bones, bone slots, images and animations should be retained.
             - Ik constraints animations may be broken.
             - Elements which does not belong to bones structure, but were in previous versions of the library, like animation inheritance mode, will be cleared.
        """.trimIndent()

                    // prepareData runs inside a model transaction, and only after the user
                    // confirms.
                    messageDialog("Update model data?", messageString) {
                        transaction(spine) {
                            SpineEditor.prepareData(spine)
                        }

                        Toast.makeText(
                                this@SpineEditorActivity,
                                "Spine model was updated.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }

                R.id.spineEditorMenuHelp -> {
                    SpineEditorHelpDialog.generalInfo(this@SpineEditorActivity)
                }
            }

            return true
        }
    }

    // endregion

    private fun exportGif() {

        // The fragment tag identifies the dialog in supportFragmentManager.
        GifSetupDialog(this) {
        }.show(supportFragmentManager, "gif_setup_dialog")

    }

}
