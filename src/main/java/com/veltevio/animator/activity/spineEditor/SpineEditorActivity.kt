/*
 * Runs a three-stage rigging editor: slots built from imported images, then bones, then animation.
 * The observable properties inBonesMode and inAnimationMode select the stage, and their observers
 * relabel the prev/next controls and swap which toolbars are shown. onCreate opens the project
 * from intent extras, loads the spine, adds a SpineSurfaceView and wires the tool buttons,
 * restoring tool choices and modes from a SpineEditorConfig parsed from the spine's stored JSON.
 * Public callbacks such as onBoneSelectionChanged enable buttons from the surface view's current
 * selection. onStop saves edits and writes camera, mode and tool state back into that JSON, and
 * finish also stores a PNG preview. Resources, the base context and menu inflaters all pass
 * through Quarobex wrappers.
 */
package com.veltevio.animator.activity.spineEditor

import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuInflater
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
import com.veltevio.animator.preferences.Preferences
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
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl
import org.jetbrains.anko.dip
import kotlin.properties.Delegates

class SpineEditorActivity : SomeUsefulActivity() {
    /**
     * Cached Quarobex wrapper, paired with the hash code of the Resources object it was built
     * from.
     */
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    /**
     * Lazy, but it reads projectRepo, which is lateinit, so the first access must come after
     * onCreate assigns projectRepo.
     */
    val assetRepo: AssetRepo by lazy { AssetRepo(projectRepo) }
    /**
     * Recomputed on every read, so the first read also forces assetRepo's lazy initialisation.
     */
    val spineRepo: SpineRepo
        get() = assetRepo.spineRepo
    lateinit var projectRepo: ProjectRepo
    val timelineAdapter: TimelineAdapter by lazy { TimelineAdapter(this) }
    lateinit var spine: Spine
    /**
     * Cleared by finish so that the onStop that follows does not save a second time.
     */
    internal var shouldSave = true

    /**
     * Parsed once, on first access, which must come after spine is assigned; exportConfigs writes
     * changes back into the spine's JSON.
     */
    val spineDrawConfig: SpineEditorConfig by lazy { SpineEditorConfig(spine.riggingDrawConfigJson.safeJson()) }
    val statsPreferences by lazy { Preferences(this) }
    val isTutorial: Boolean by lazy { intent.getBooleanExtra("isTutorial", false) }

    lateinit var surfaceView: SpineSurfaceView
    lateinit var popupMenu: PopupMenu

    /**
     * Enabled only while a slot is selected. These lazy lists look up views, so they must not be
     * read before setContentView.
     */
    private val slotSelectionButtons: List<ImageButton> by lazy {
        listOf(
            findViewById(R.id.btnSlotToBack),
            findViewById(R.id.btnSlotToFront)
        )
    }
    /**
     * Enabled only when the selected slot holds more than one attachment, since swapping or
     * dismantling needs at least two.
     */
    private val richSlotButtons: List<ImageButton> by lazy {
        listOf(
            findViewById(R.id.btnDismantleSlot),
            findViewById(R.id.btnSwapAttachment)
        )
    }

    /**
     * btnDisableSubtreeAnim is also in animationToolButtons, so its state depends on both
     * selection and playback.
     */
    private val boneSelectionButtons: List<ImageButton> by lazy {
        listOf(
            findViewById(R.id.btnDeleteBone),
            findViewById(R.id.btnDisableSubtree),
            findViewById(R.id.btnDisableSubtreeAnim)
        )
    }

    /**
     * btnSwapAttachmentAnim is also in animationToolButtons; onBoneSelectionChanged re-applies
     * this rule after playback stops.
     */
    private val boneWithRichSlotButtons: List<ImageButton> by lazy {
        listOf(
            findViewById(R.id.btnSwapAttachmentBones),
            findViewById(R.id.btnSwapAttachmentAnim)
        )
    }

    /**
     * All of these are disabled while an animation is playing and re-enabled when it stops.
     */
    val animationToolButtons: List<View> by lazy {
        listOf(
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
     * The observer fires on every assignment, even when the value does not change, and it calls
     * surfaceView, so it must not be assigned before onCreate creates the surface view.
     */
    var inBonesMode by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            // bone mode
            findViewById<TextView>(R.id.tvPrevMode).setText(R.string.arrow_mode_slots)
            findViewById<TextView>(R.id.tvNextMode).setText(R.string.arrow_mode_anim)
            findViewById<Button>(R.id.btnPrevMode).setVisible()
            findViewById<Button>(R.id.btnNextMode).isEnabled = true
            findViewById<Button>(R.id.btnClose).setGone()
        } else {
            // slot mode
            findViewById<TextView>(R.id.tvPrevMode).text = ""
            findViewById<TextView>(R.id.tvNextMode).setText(R.string.arrow_mode_bones)
            findViewById<Button>(R.id.btnPrevMode).setGone()
            findViewById<Button>(R.id.btnNextMode).isEnabled = true
            findViewById<Button>(R.id.btnClose).setVisible()
        }
        // The bone and slot toolbars are complementary; exactly one is visible.
        findViewById<View>(R.id.tbBoneTools).setVisible(newValue)
        findViewById<View>(R.id.tbSlotTools).setVisible(!newValue)
        surfaceView.updateScreen()
    }

    /**
     * Leaving animation mode restores the bones-mode labels, so this assumes inBonesMode is still
     * true. The visibility of the prev and close buttons is left to inBonesMode.
     */
    var inAnimationMode by Delegates.observable(false) { _, _, newValue ->
        if (newValue) {
            // animation mode
            findViewById<TextView>(R.id.tvPrevMode).setText(R.string.arrow_mode_bones)
            findViewById<TextView>(R.id.tvNextMode).text = ""
            findViewById<Button>(R.id.btnPrevMode).isEnabled = true
            findViewById<Button>(R.id.btnNextMode).isEnabled = false
        } else {
            // pose mode
            findViewById<TextView>(R.id.tvPrevMode).setText(R.string.arrow_mode_slots)
            findViewById<TextView>(R.id.tvNextMode).setText(R.string.arrow_mode_anim)
            findViewById<Button>(R.id.btnPrevMode).isEnabled = true
            findViewById<Button>(R.id.btnNextMode).isEnabled = true
        }

        // Playback is stopped and the mode is switched on the surface view before the
        // animation-only panels are shown or hidden.
        enableAnimationMode(newValue)
        findViewById<FrameLayout>(R.id.llTimelinePanel).setVisible(newValue)
        findViewById<ImageButton>(R.id.btnPlayAnim).setVisible(newValue)
        findViewById<LinearLayout>(R.id.llAnimHeader).setVisible(newValue)
        findViewById<ImageButton>(R.id.btnExportGif).setVisible(newValue)
        findViewById<LinearLayout>(R.id.llPoseHeader).setVisible(!newValue)
        findViewById<LinearLayout>(R.id.llPoseSetupTools).setVisible(!newValue)
        findViewById<View>(R.id.tbAnimTools).setVisible(newValue)
    }

    // Quarobex-wrapped resources, recreated when the underlying resources change
    private fun quarobexGetResourcesWrapper(resources: Resources): Resources {
        super.getResources()
        // A wrapper is built on the first call and again whenever the incoming Resources has a
        // different hash code; otherwise the cached one is reused.
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        // Non-null here, because the branch above assigns it whenever it was null.
        return quarobexResources!!
    }

    /**
     * Called for every new activity instance before onCreate, so Quarobex is configured and
     * initialised each time the activity is created.
     */
    override fun attachBaseContext(context: Context) {
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
        Quarobex.init(context, QuarobexImpl.getInstance(), "QUAROBEX_APP_KEY", "b:release")
        // Quarobex is configured and initialised before the context is wrapped, and the base
        // activity only ever receives the wrapped context.
        super.attachBaseContext(Quarobex.wrapContext(context, this))
    }

    /**
     * Every resources lookup in this class goes through the wrapper, including getQuantityString
     * in deleteSelectedBone and configuration reads in onCreate.
     */
    override fun getResources(): Resources {
        return quarobexGetResourcesWrapper(super.getResources())
    }

    /**
     * The popup menu in onCreate does not use this method; it gets its inflater from
     * Quarobex.createMenuInflater.
     */
    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    /**
     * Example: a selected bone whose slot has 2 attachments enables all five buttons. A bone with
     * no slot counts 0 attachments, so only the three selection buttons are enabled. With no
     * selection, all five are disabled.
     */
    fun onBoneSelectionChanged() {
        val selectedBone = surfaceView.bonesContainer.selectedBone
        for (it in boneSelectionButtons) {
            it.isEnabled = selectedBone != null
        }
        val attachmentsCount = selectedBone?.slotContainer?.attachmentContainers?.size ?: 0
        for (it in boneWithRichSlotButtons) {
            it.isEnabled = attachmentsCount > 1
        }
    }

    /**
     * Same scheme as for bones: a selection enables the two ordering buttons, and more than one
     * attachment enables the dismantle and swap buttons.
     */
    fun onSlotSelectionChanged() {
        val slot = surfaceView.spineDataHolder.selectedSlot
        val attachmentsCount = slot?.attachmentContainers?.size ?: 0
        for (it in slotSelectionButtons) {
            it.isEnabled = slot != null
        }
        for (it in richSlotButtons) {
            it.isEnabled = attachmentsCount > 1
        }
    }

    /**
     * The label shows the raw millisecond value, for example "250ms", before the surface view
     * moves to that time and redraws.
     */
    fun onAnimationTimeChanged(animationTime: Int) {
        findViewById<TextView>(R.id.tvAnimationTime).text = "${animationTime}ms"
        surfaceView.changeAnimationTimeAndUpdate(animationTime)
    }

    /**
     * Playback is stopped and the whole timeline is refreshed, because the new animation's
     * timestamps replace every item. Bone highlights are recomputed before the surface view
     * updates.
     */
    fun onAnimationSwapped() {
        isAnimationPlaying = false
        timelineAdapter.notifyDataSetChanged()
        surfaceView.animationDataHolder.updateEditedBonesToHighlight()
        surfaceView.updateAnimation()
    }

    /**
     * Playback stops on both entering and leaving. On entry, invalid timestamps are pruned first,
     * and the timeline is refreshed only if pruning changed something.
     */
    private fun enableAnimationMode(enable: Boolean) {
        isAnimationPlaying = false
        if (enable) {
            val timestampsChanged = surfaceView.animationDataHolder.clearInvalidTimestamps()
            if (timestampsChanged) {
                timelineAdapter.notifyDataSetChanged()
            }
        }
        surfaceView.enableAnimationMode(enable)
    }

    /**
     * For each imported bitmap, a slot is created and added to the spine inside a transaction,
     * then wrapped in a SlotContainer for the surface view.
     */
    fun addSlot() {
        importMultipleImages { bitmapSequence ->
            val iterator = bitmapSequence.iterator()
            // An empty import returns here, skipping the redraw. hasNext does not consume an item,
            // so the loop still sees the first image.
            if (!iterator.hasNext()) return@importMultipleImages
            for (image in iterator) {
                val slot = spineRepo.createSlotFromBitmap(spine, image)
                spine.transaction {
                    slots.add(slot)
                }
                surfaceView.spineDataHolder.slotContainers.add(SlotContainer(slot, surfaceView.spineDataHolder, listOf(image)))
            }
            surfaceView.updateScreen()
        }
    }

    /**
     * Example: a bone with 3 descendants gets the plural confirmation for 3, even if it also
     * carries an image. A leaf bone with an image gets the attached-image confirmation. A leaf
     * with neither is deleted without asking. With no selection, nothing happens.
     */
    private fun deleteSelectedBone() {
        val bone = surfaceView.bonesContainer.selectedBone ?: return
        val descendantsCount = bone.childrenRecursive.size
        if (descendantsCount > 0 || bone.slotContainer != null) {
            val message = if (descendantsCount > 0) resources.getQuantityString(R.plurals.alert_delete_bone_with_children, descendantsCount, descendantsCount)
            else getString(R.string.alert_delete_bone_with_attached_image)
            fastAlert(message, getString(R.string.alert_delete_bone)) {
                surfaceView.deleteSelectedBone()
            }
        } else {
            surfaceView.deleteSelectedBone()
        }
    }

    /**
     * Captures the camera, both mode flags, the animation position and all three tool choices,
     * then serialises them into the spine inside a transaction so the next onCreate can restore
     * them.
     */
    private fun exportConfigs() {
        surfaceView.exportCameraState(spineDrawConfig)
        spineDrawConfig.inBonesMode = inBonesMode
        spineDrawConfig.inAnimationMode = inAnimationMode
        spineDrawConfig.lastAnimPos = surfaceView.animationDataHolder.currentAnimationContainerPosition
        spineDrawConfig.selectedSlotTool = surfaceView.slotToolsContainer.selectedToolType
        spineDrawConfig.selectedBoneTool = surfaceView.boneToolsContainer.selectedToolType
        spineDrawConfig.selectedAnimTool = surfaceView.animToolsContainer.selectedToolType
        spine.transaction {
            riggingDrawConfigJson = spineDrawConfig.toJson().toString()
        }
    }

    private fun exportGif() {
        GifSetupDialog(this, GifSetupAction(this)).show(supportFragmentManager, "gif_setup_dialog")
    }

    /**
     * Moves the shared scrollable content between the bottom bar and the upper bar. In landscape,
     * the bottom bar and its shadow are hidden.
     */
    private fun reattachBottomAppBar(toUpperBar: Boolean) {
        // Looked up once: once removed from its parent, the view is no longer found in the window.
        val llDownContent = findViewById<HorizontalScrollView>(R.id.llDownContent)
        if (toUpperBar) {
            findViewById<LinearLayout>(R.id.appBarLayoutDown).setGone()
            findViewById<View>(R.id.vShadowBottom).setGone()
            // The view is detached from its current parent before being added to the other one,
            // because Android rejects adding a view that still has a parent.
            findViewById<LinearLayout>(R.id.appBarLayoutDown).removeView(llDownContent)
            findViewById<LinearLayout>(R.id.llUpperAdditional).addView(llDownContent)
        } else {
            findViewById<LinearLayout>(R.id.llUpperAdditional).removeView(llDownContent)
            findViewById<LinearLayout>(R.id.appBarLayoutDown).addView(llDownContent)
            findViewById<LinearLayout>(R.id.appBarLayoutDown).setVisible()
            findViewById<View>(R.id.vShadowBottom).setVisible()
        }
    }

    /**
     * Orientations other than landscape and portrait leave the bars as they are.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            ORIENTATION_LANDSCAPE -> {
                reattachBottomAppBar(toUpperBar = true)
            }
            ORIENTATION_PORTRAIT -> {
                reattachBottomAppBar(toUpperBar = false)
            }
        }
    }

    /**
     * The adapter also provides the selection listener, and the last used animation position is
     * restored from the config.
     */
    private fun setupAnimList() {
        val adapter = AnimationListSpinnerAdapter(this)
        findViewById<Spinner>(R.id.spnAnimations).adapter = adapter
        findViewById<Spinner>(R.id.spnAnimations).onItemSelectedListener = adapter.onItemSelectedListener
        findViewById<Spinner>(R.id.spnAnimations).setSelection(spineDrawConfig.lastAnimPos)
    }

    /**
     * The two toggles form one group managed by AnimToolSelector, and the saved tool is restored
     * by invoking the selector as if its button were clicked.
     */
    private fun setupAnimTools() {
        val animToolButtons = listOf(
            findViewById<ToggleButton>(R.id.btnMoveAnimationPose),
            findViewById<ToggleButton>(R.id.btnScaleAnimationBones)
        )
        val animToolSelector = AnimToolSelector(this, animToolButtons)
        for (button in animToolButtons) {
            button.setOnClickListener { animToolSelector(button) }
        }
        // Any other saved value leaves no animation tool pre-selected.
        when (spineDrawConfig.selectedAnimTool) {
            AnimToolType.MOVE_BONE_TREE -> animToolSelector(findViewById(R.id.btnMoveAnimationPose))
            AnimToolType.SCALE_BONE -> animToolSelector(findViewById(R.id.btnScaleAnimationBones))
        }
        // Each timestamp action edits the frame at the current animation time and then refreshes
        // only that timeline item rather than the whole list.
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

    /**
     * Runs the selection check first, so the bone buttons start in the state that matches the
     * current selection.
     */
    private fun setupBoneTools() {
        onBoneSelectionChanged()
        findViewById<ImageButton>(R.id.btnDeleteBone).setOnClickListener {
            deleteSelectedBone()
        }
        findViewById<ImageButton>(R.id.btnSwapAttachmentBones).setOnClickListener {
            surfaceView.swapAttachmentForSelectedBone()
        }
        findViewById<ImageButton>(R.id.btnDisableSubtree).setOnClickListener {
            surfaceView.disableOrEnableSubtreeForSelectedBone()
        }
        val boneToolButtons = listOf(
            findViewById<ToggleButton>(R.id.btnDrawBones),
            findViewById<ToggleButton>(R.id.btnMoveOneBone),
            findViewById<ToggleButton>(R.id.btnMoveBoneTree)
        )
        val toolSelector = BoneToolSelector(this, boneToolButtons)
        for (button in boneToolButtons) {
            button.setOnClickListener { toolSelector(button) }
        }
        when (spineDrawConfig.selectedBoneTool) {
            BoneToolType.DRAW_BONE -> toolSelector(findViewById(R.id.btnDrawBones))
            BoneToolType.MOVE_ONE_BONE -> toolSelector(findViewById(R.id.btnMoveOneBone))
            BoneToolType.MOVE_BONE_TREE -> toolSelector(findViewById(R.id.btnMoveBoneTree))
        }
    }

    /**
     * Animation is checked before bones because both flags are true in animation mode.
     */
    private fun setupHelp() {
        findViewById<ImageButton>(R.id.btnHelp).setOnClickListener {
            when {
                inAnimationMode -> SpineEditorHelpDialog.showAnim(this)
                inBonesMode -> SpineEditorHelpDialog.showBones(this)
                else -> SpineEditorHelpDialog.showSlots(this)
            }
        }
    }

    /**
     * Moving forward needs content: slots to bones needs at least one slot container, and bones to
     * animation needs a root bone plus at least one bone with an attached slot. Otherwise a toast
     * explains what is missing.
     */
    private fun setupModeButtons() {
        findViewById<LinearLayout>(R.id.llNextMode).setOnClickListener {
            when {
                inBonesMode -> {
                    if (surfaceView.bonesContainer.root == null) {
                        Toast.makeText(this, R.string.toast_create_at_least_one_bone, Toast.LENGTH_SHORT).show()
                    } else if (surfaceView.bonesContainer.traverseBones().all { it.slotContainer == null }) {
                        Toast.makeText(this, getString(R.string.toast_attach_at_least_one_bone), Toast.LENGTH_SHORT).show()
                    } else {
                        inAnimationMode = true
                    }
                }
                else -> {
                    if (surfaceView.spineDataHolder.slotContainers.isEmpty()) {
                        Toast.makeText(this, getString(R.string.toast_import_at_least_one_image), Toast.LENGTH_SHORT).show()
                    } else {
                        inBonesMode = true
                    }
                }
            }
        }
        // Leaving animation keeps inBonesMode true, so going back always steps one stage:
        // animation to bones, then bones to slots.
        findViewById<LinearLayout>(R.id.llPrevMode).setOnClickListener {
            when {
                inAnimationMode -> inAnimationMode = false
                else -> inBonesMode = false
            }
        }
    }

    /**
     * Calls onSlotSelectionChanged first so the slot buttons start in the state that matches the
     * current selection.
     */
    private fun setupSlotTools() {
        onSlotSelectionChanged()
        val addSlotButton = findViewById<ImageButton>(R.id.btnAddSlot)
        addSlotButton.setOnClickListener(SlotAddClickListener(this))
        findViewById<ImageButton>(R.id.btnSlotToBack).setOnClickListener {
            surfaceView.moveSelectedSlotToBack()
        }
        findViewById<ImageButton>(R.id.btnSlotToFront).setOnClickListener {
            surfaceView.moveSelectedSlotToFront()
        }
        findViewById<ImageButton>(R.id.btnSwapAttachment).setOnClickListener {
            surfaceView.swapAttachmentForSelectedSlot()
        }
        findViewById<ImageButton>(R.id.btnDismantleSlot).setOnClickListener(SlotSeparateClickListener(this))
        val slotToolButtons = listOf(
            findViewById<ToggleButton>(R.id.btnMoveAttachment),
            findViewById<ToggleButton>(R.id.btnMergeSlots)
        )
        val toolSelector = SlotToolSelector(this, slotToolButtons)
        for (button in slotToolButtons) {
            button.setOnClickListener { toolSelector(button) }
        }
        when (spineDrawConfig.selectedSlotTool) {
            SlotToolType.TRANSFORM_TOOL -> toolSelector(findViewById(R.id.btnMoveAttachment))
            SlotToolType.SLOT_MERGE_TOOL -> toolSelector(findViewById(R.id.btnMergeSlots))
        }
    }

    /**
     * 50dp is converted to pixels for the layout listener. The adapter supplies its own layout
     * manager, snap helper and scroll listener, so they stay consistent with each other.
     */
    private fun setupTimeline() {
        val tlHeight = dip(50)
        findViewById<RecyclerView>(R.id.rvTimeline).adapter = timelineAdapter
        findViewById<RecyclerView>(R.id.rvTimeline).layoutManager = timelineAdapter.layoutManager
        timelineAdapter.snapHelper.attachToRecyclerView(findViewById(R.id.rvTimeline))
        findViewById<RecyclerView>(R.id.rvTimeline).addOnScrollListener(timelineAdapter.MyScrollListener())
        findViewById<RecyclerView>(R.id.rvTimeline).addOnLayoutChangeListener(TimelineLayoutChangeListener(this, tlHeight))
        findViewById<ImageButton>(R.id.btnPlayAnim).setOnClickListener {
            // Toggles playback; the isAnimationPlaying observer performs the actual start or stop.
            isAnimationPlaying = !isAnimationPlaying
        }
    }

    /**
     * Renders only the visible slot containers. When createPreview returns null, the existing
     * preview file is deleted rather than left stale.
     */
    private fun updatePreview() {
        val previewFile = spine.previewReq.getFile(assetRepo.assetsDir)
        val bmp = surfaceView.slotDrawer.createPreview(surfaceView.spineDataHolder.visibleSlotContainers.toList())
        if (bmp == null) {
            previewFile.delete()
        } else {
            previewFile.outputStream().use {
                // PNG is lossless, so the quality value of 100 has no effect. The stream is closed
                // by use.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    /**
     * The order matters: views before any findViewById, projectRepo before assetRepo, spine before
     * spineDrawConfig, and surfaceView before the mode flags, whose observers call it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spine_editor)
        // The projectName extra is required and the !! throws if it is missing. A missing spineId
        // falls back to -1.
        projectRepo = ProjectRepo(repo, intent.getStringExtra("projectName")!!)
        spine = assetRepo.findSpineById(intent.getLongExtra("spineId", -1))
        spineRepo.updateSpineFromDrawingEditor(spine)
        surfaceView = SpineSurfaceView(this)
        findViewById<LinearLayout>(R.id.llCanvas).addView(surfaceView)
        val orientationConfig = resources.configuration.orientation
        // Only landscape is handled here, so in portrait the bars keep the placement the layout
        // inflates.
        if (orientationConfig == ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(toUpperBar = true)
        }
        findViewById<TextView>(R.id.tvScale).setOnLongClickListener {
            surfaceView.resetScale()
            true
        }
        popupMenu = PopupMenu(this, findViewById<ImageButton>(R.id.btnOptions))
        Quarobex.createMenuInflater(popupMenu).inflate(R.menu.spine_editor_activity_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener)
        findViewById<ImageButton>(R.id.btnOptions).setOnClickListener {
            popupMenu.show()
        }
        setupModeButtons()
        setupSlotTools()
        setupBoneTools()
        setupAnimTools()
        setupTimeline()
        setupAnimList()
        // inBonesMode is set first so that inAnimationMode's observer runs last. This leaves the
        // next label empty and btnNextMode disabled; the reverse order would leave the anim label
        // and enable it.
        if (spineDrawConfig.inAnimationMode) {
            inBonesMode = true
            inAnimationMode = true
        } else {
            inAnimationMode = false
            inBonesMode = spineDrawConfig.inBonesMode
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener(ExitClickListener(this))
        setupHelp()
        // Started last, once every button and mode it may rely on has been set up.
        SpineEditorTutorialHelper(this).startTutorial()
    }

    override fun onDestroy() {
        // Quarobex is unregistered before the project repository is closed, and both happen before
        // the base onDestroy.
        Quarobex.unregisterReceiver(this)
        projectRepo.close()
        super.onDestroy()
    }

    /**
     * Saves the preview and all edits once, then clears shouldSave so the onStop that follows
     * skips the save but still exports the configs.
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
     * Same-value assignments are ignored. While playing, the timeline panel is hidden, the
     * animation tools are disabled and scrolling is stopped before playback starts.
     */
    var isAnimationPlaying by Delegates.observable(false) { _, old, newValue ->
        if (old == newValue) return@observable
        findViewById<ImageButton>(R.id.btnPlayAnim).isActivated = newValue
        findViewById<FrameLayout>(R.id.llTimelinePanel).setVisible(!newValue)
        animationToolButtons.forEach {
            it.isEnabled = !newValue
        }
        if (newValue) {
            findViewById<RecyclerView>(R.id.rvTimeline).stopScroll()
            surfaceView.startPlayingAnimation()
        } else {
            // Re-applies the selection rules to btnSwapAttachmentAnim and btnDisableSubtreeAnim,
            // which the loop above re-enabled unconditionally.
            onBoneSelectionChanged()
        }
    }

    /**
     * Edits are saved before the configs are exported, and export runs even after finish has
     * cleared shouldSave. Playback is stopped last.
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
     * Two decimals, for example 1.5 becomes "1.50". Formatting uses the default locale, so the
     * decimal separator may be a comma.
     */
    fun updateScaleText(scale: Float) {
        findViewById<TextView>(R.id.tvScale).text = "%.2f".format(scale)
    }

    /**
     * Initialised during construction, before onCreate, so it is ready when onCreate attaches it
     * to the popup menu.
     */
    private val onMenuItemClickListener = SpineMenuItemClickListener(this)
}
