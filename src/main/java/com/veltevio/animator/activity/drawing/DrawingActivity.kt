/*
 * Runs a drawing editor screen: it builds a DrawingSurfaceView from the DrawingSetup passed in the
 * intent, then connects the toolbar, brush popups, layer navigation and optional animation or
 * spine controls to that view. Public methods such as onStateChanged, updateScaleText and the
 * color updaters refresh the UI from the surface's current state. A daemon thread polls the
 * current image container for layers whose crop bounds must be computed, and it posts preview
 * updates to the UI thread. Work is saved in finish and onStop unless shouldSave was cleared, and
 * spine drawings also get a cropped PNG preview. The top-level Context extensions build the small
 * Anko views shown in the brush popups.
 */
package com.veltevio.animator.activity.drawing

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import android.widget.ToggleButton
import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.dialog.AnimSettingsDialog
import com.veltevio.animator.dialog.showExportImageDialog
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import com.veltevio.animator.editors.drawUtils.CropDrawable
import com.veltevio.animator.editors.drawUtils.drawBitmap
import com.veltevio.animator.editors.drawUtils.imageCropper.ImageCropper
import com.veltevio.animator.editors.drawingEditor.BrushType
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.editors.drawingEditor.dataHolders.ImageContainer
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.preferences.Preferences
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.tutorial.tutorialViewBuilder
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.commonUtils.vibratePhone
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.android.synthetic.main.activity_drawing.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import android.graphics.Paint
import android.view.Gravity
import android.widget.SeekBar
import android.widget.TextView
import com.veltevio.animator.editors.drawUtils.setRippleBackground
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class DrawingActivity : SomeUsefulActivity() {

    /**
     * Read lazily from the Serializable extra "drawingSetup"; the cast throws if the extra is
     * missing or has another type.
     */
    val drawingSetup: DrawingSetup by lazy { intent.getSerializableExtra("drawingSetup") as DrawingSetup }

    lateinit var projectRepo: ProjectRepo
    /**
     * Lazy because projectRepo is lateinit and assigned only in onCreate, so any use of assetRepo
     * before that throws UninitializedPropertyAccessException.
     */
    val assetRepo: AssetRepo by lazy { AssetRepo(projectRepo) }
    lateinit var layerBottomSheetHelper: LayerBottomSheetHelper
    /**
     * Cleared by the "do not save" menu item and by finish, so a save done in finish is not
     * repeated by the onStop that follows.
     */
    private var shouldSave = true
    lateinit var surfaceView: DrawingSurfaceView
    lateinit var drawConfig: DrawConfig

    private val imageCropper = ImageCropper()
    val layerPreviewDrawable = CropDrawable()
    private val previewCroppingThread = PreviewCroppingThread()

    /**
     * Stays null for non-spine setups; the lookup through assetRepo runs on first access only.
     */
    private val spine: Spine? by lazy {
        if (drawingSetup.isSpine()) assetRepo.spineRepo.findSpineById(drawingSetup.spineId) else null
    }

    val purchasePreferences: PurchasePreferences by lazy { PurchasePreferences(this) }
    val statsPreferences: Preferences by lazy { Preferences(this) }

    /**
     * Cached wrapper, paired with the hashCode of the Resources instance it wraps.
     */
    private var wrappedResources: Resources? = null
    private var wrappedResourcesHash = 0

    override fun getResources(): Resources = wrapResources(super.getResources())

    /**
     * Returns the cached wrapper unless there is none yet or the underlying Resources hash
     * changed, in which case it wraps again and stores the new hash.
     */
    private fun wrapResources(resources: Resources): Resources {
        super.getResources()
        // Re-wrap whenever the underlying resources change
        if (wrappedResources == null || wrappedResourcesHash != resources.hashCode()) {
            wrappedResources = Quarobex.wrapResources(resources)
            wrappedResourcesHash = resources.hashCode()
        }
        return wrappedResources!!
    }

    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    override fun attachBaseContext(newBase: Context) {
        // Quarobex is configured and initialised here, before the wrapped context is created and
        // attached below.
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)

        Quarobex.init(
            newBase, QuarobexImpl.getInstance(),
            "YOUR_QUAROBEX_APP_KEY",
            "b:release"
        )

        // The wrapped context has to reach super.attachBaseContext, or the activity's resources
        // are never routed through Quarobex.
        super.attachBaseContext(Quarobex.wrapContext(newBase, this))
    }

    /**
     * Saves at most once: shouldSave is cleared after the save so that the onStop after finishing
     * skips its own save.
     */
    override fun finish() {
        if (shouldSave) saveAll()
        shouldSave = false
        super.finish()
    }

    lateinit var popupMenu: PopupMenu

    /**
     * Every branch returns true so the click counts as handled; itemNotSave clears shouldSave
     * before finish so that nothing is saved, and itemShiftImage enters compound mode with
     * hideLayers false, keeping the layer strip visible.
     */
    private val onMenuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
        when (item.itemId) {
            R.id.itemSave -> saveAll()
            R.id.itemNotSave -> {
                shouldSave = false
                finish()
            }
            R.id.itemSaveToGallery -> saveToGallery()
            R.id.itemShiftImage -> {
                surfaceView.enterImageShiftMode()
                setCompoundDrawerMode(true, false)
            }
            R.id.itemExportLayersToSpine -> exportLayersToSpine()
        }
        true
    }

    /**
     * Does nothing for spine drawings, which also have this menu item removed in setupMenu.
     */
    private fun exportLayersToSpine() {
        if (drawingSetup.isSpine()) return
        alert(ExportLayersToSpineAlert(this)).show()
    }

    private fun setupMenu() {
        popupMenu = PopupMenu(this, btnOptions)
        popupMenu.menuInflater.inflate(R.menu.drawing_activity_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener)
        if (drawingSetup.isSpine()) popupMenu.menu.removeItem(R.id.itemExportLayersToSpine)
    }

    /**
     * A getter rather than a stored value, so it always follows the surface's current container,
     * for example after a frame change; it needs surfaceView to be initialised.
     */
    private val imageContainer: ImageContainer
        get() = surfaceView.getCurrentImageContainer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_drawing)
        // projectRepo must be assigned before the next line, because drawConfig is read through
        // the lazy assetRepo, which needs it.
        projectRepo = ProjectRepo(repo, drawingSetup.projectName)
        drawConfig = assetRepo.findDrawConfigById(drawingSetup.drawConfigId)

        setupMenu()
        btnOptions.setOnClickListener { popupMenu.show() }

        surfaceView = DrawingSurfaceView(this, drawingSetup, drawConfig)
        surfaceView.imageBuilder.recalculateBackAndFrontLayerCaches()
        llCanvas.addView(surfaceView)
        // The cropper's cache is sized to the picture before the cropping thread starts using it
        // at the end of onCreate.
        imageCropper.setCacheOfSize(
            surfaceView.pictureWidth,
            surfaceView.pictureHeight
        )
        btnUndo.setOnClickListener { surfaceView.undo() }
        btnRedo.setOnClickListener { surfaceView.redo() }

        // A long press undoes the whole history; returning true consumes the press so no ordinary
        // click follows.
        btnUndo.setOnLongClickListener {
            vibratePhone(this)
            surfaceView.undoEverything()

            true
        }

        btnRedo.setOnLongClickListener {
            vibratePhone(this)
            surfaceView.redoEverything()

            true
        }
        tvScale.setOnLongClickListener {
            surfaceView.resetScale()
            true
        }

        setupBrushes()

        btnColor.setOnClickListener {
            try {
                surfaceView.colorPicker.show(supportFragmentManager, "dlg_color")
            } catch (e: IllegalStateException) {
                // The color picker can't be shown in this state
            }
        }
        btnColorMini.setOnClickListener {
            surfaceView.setColor(btnColorMini.color)
        }

        // Covers the orientation at creation; later changes go through onConfigurationChanged.
        if (resources.configuration.orientation== Configuration.ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(true)
        }

        setupLayers()

        tbSpine.setVisible(drawingSetup.isSpine())
        btnClose.setOnClickListener(CloseDrawingClickListener(this))
        btnOpenInSpine.setOnClickListener {
            // Ignored for non-spine drawings; finish saves the drawing before the spine editor
            // opens.
            if (!drawingSetup.isSpine()) return@setOnClickListener
            finish()
            startActivity<SpineEditorActivity>("projectName" to drawingSetup.projectName, "spineId" to drawingSetup.spineId)
        }

        if (!drawingSetup.isAnimation()) {
            tbAnim.setGone()
        } else {
            tbAnim.setVisible()
            // The !! assumes that an animation setup always has an anim container.
            val animContainer = surfaceView.drawDataHandler.getAnimContainer()!!
            btnAddFrame.setOnClickListener(DuplicateFrameClickListener(this))
            btnNextFrame.setOnClickListener { surfaceView.nextFrame() }
            btnPrevFrame.setOnClickListener { surfaceView.prevFrame() }
            // The toggle's checked state drives playback; the layer buttons ignore input while it
            // plays.
            btnPlayAnim.setOnCheckedChangeListener { button, isPlaying ->
                if (isPlaying) surfaceView.startAnim() else surfaceView.stopAnim()
            }
            btnDeleteFrame.setOnClickListener(DeleteFrameClickListener(this, animContainer))
            val animDialog = AnimSettingsDialog(animContainer)
            btnAnimSettings.setOnClickListener { animDialog.show(supportFragmentManager, "dlg_anim") }
        }

        // Both buttons apply or discard the compound tool first, then restore the normal toolbars.
        btnSubmitTool.setOnClickListener {
            surfaceView.compoundToolsContainer.submitDrawer()
            setCompoundDrawerMode(false)
        }
        btnCancelTool.setOnClickListener {
            surfaceView.compoundToolsContainer.cancelDrawer()
            setCompoundDrawerMode(false)
        }

        onStateChanged()
        btnLayer.background = CheckerBoard.createCheckeredDrawable()
        btnLayer.setImageDrawable(layerPreviewDrawable)
        // A daemon thread does not keep the process alive; onDestroy interrupts it to end its
        // loop.
        previewCroppingThread.isDaemon = true
        previewCroppingThread.start()

        DrawingTutorialHelper(this).startTutorial()
    }

    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        // The thread is stopped before the repository is closed.
        previewCroppingThread.interrupt()
        projectRepo.close()
        super.onDestroy()
    }

    /**
     * Only landscape and portrait move the bottom content; any other orientation value leaves the
     * layout unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layerBottomSheetHelper.updatePeekHeight()
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) reattachBottomAppBar(true)
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) reattachBottomAppBar(false)
    }

    /**
     * Polls the current image container for layers that need crop bounds, crops them off the UI
     * thread and posts a preview refresh when the selected layer is affected.
     */
    inner class PreviewCroppingThread : Thread("preview-cropping-thread") {
        /**
         * Exposes the outer activity to UpdateLayerPreviewRunnable, which receives this thread.
         */
        val activity: DrawingActivity
            get() = this@DrawingActivity

        override fun run() {
            while (!Thread.interrupted()) {
                // Takes the pending layers and resets the pending set in one call, so each layer
                // is cropped once per mark.
                val cropped = imageContainer.getSynchronizedUncroppedAndReset()
                cropped.forEach {
                    it.cropRect = imageCropper.cropImage(it.bitmap, true)
                    if (it == imageContainer.selectedLayerContainer) {
                        runOnUiThread(UpdateLayerPreviewRunnable(this))
                    }
                }
                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    // sleep clears the interrupt status when it throws; setting it again lets the
                    // while condition see it and exit.
                    currentThread().interrupt()
                }
            }
        }
    }

    /**
     * While a compound tool is active, Back cancels it through the cancel button's listener;
     * otherwise the default back handling runs.
     */
    override fun onBackPressed() {
        if (surfaceView.compoundToolsContainer.isCompoundToolEnabled) btnCancelTool.performClick()
        else super.onBackPressed()
    }

    /**
     * true moves llDownContent from the bottom bar into llUpperAdditional and hides the bottom bar
     * and its shadow; false reverses this. Each remove comes before the add because a view may
     * have only one parent.
     */
    private fun reattachBottomAppBar(doReattach: Boolean) {
        if (doReattach) {
            appBarLayoutDown.setGone()
            vShadowBottom.setGone()
            appBarLayoutDown.removeView(llDownContent)
            llUpperAdditional.addView(llDownContent)
        } else {
            llUpperAdditional.removeView(llDownContent)
            appBarLayoutDown.addView(llDownContent)
            appBarLayoutDown.setVisible()
            vShadowBottom.setVisible()
        }
    }

    internal fun saveAll() {
        // surfaceView.saveAll returns a count, and the spine preview is rebuilt only when that
        // count is positive.
        val saveAll = surfaceView.saveAll()
        if (drawingSetup.isSpine() && saveAll > 0) updateSpinePreview()
    }

    private fun saveToGallery() {
        // Saves first so that the built image file is current before it is exported; without a
        // spine the name is "image".
        saveAll()
        val file = surfaceView.drawDataHandler.drawingContainer.currentImageContainer.layeredImage.builtImageReq.getFile(assetRepo.assetsDir)
        val name = spine?.name ?: "image"
        showExportImageDialog(file, name)
    }

    /**
     * Enabling hides the main toolbars and, unless hideLayers is false, the layer strip; disabling
     * shows all of them again.
     */
    private fun setCompoundDrawerMode(enabled: Boolean, hideLayers: Boolean = true) {
        if (enabled) {
            flSubmitCancel.setVisible()
            llUpperMainContent.setGone()
            llDownContent.setGone()
            if (hideLayers) llLayers.setGone()
        } else {
            flSubmitCancel.setGone()
            llUpperMainContent.setVisible()
            llDownContent.setVisible()
            llLayers.setVisible()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupBrushes() {
        llToolPopup.setOnTouchListener(BrushTouchBlocker.INSTANCE)

        llToolPopup.setInvisible()

        val brushPaint = surfaceView.brushContainer.brushPaint
        val filledBrushPaint = surfaceView.brushContainer.filledBrushPaint
        val bucketFillPaint = surfaceView.brushContainer.bucketFillPaint
        val bucketFillDrawer = surfaceView.brushContainer.bucketFillDrawer
        val eraserDrawer = surfaceView.brushContainer.eraserDrawer
        val brushDrawer = surfaceView.brushContainer.brushDrawer

        // The four mutually exclusive tool buttons.
        val toggleB = listOf(btnBrush, btnEraser, btnFilledBrush, btnBucketFill)

        // Only the given brush button stays checked
        fun toggleBrushButton(v: ToggleButton) {
            toggleB.forEach { button -> button.isChecked = button === v }
        }

        // Popup views are built once and re-added on each opening, so sliders and toggles keep
        // their positions between openings.
        val brushPopups = mapOf(
            btnBrush to listOf(
                checkbox(getString(R.string.brush_pressure), brushDrawer.usePressure) { isChecked ->
                    brushDrawer.usePressure = isChecked
                },
                sizeSeekBar(brushPaint),
                transparencySeekBar(brushPaint)
            ),
            btnFilledBrush to listOf(
                transparencySeekBar(filledBrushPaint)
            ),
            btnBucketFill to listOf(
                checkbox(getString(R.string.brush_is_background_eraser), bucketFillDrawer.backgroundEraser) { isChecked ->
                    bucketFillDrawer.backgroundEraser = isChecked
                },
                transparencySeekBar(bucketFillPaint),
                seekBarView(bucketFillDrawer.tolerance, getString(R.string.brush_tolerance), 0..100) {
                    bucketFillDrawer.tolerance = it
                }
            ),
            btnEraser to listOf(
                seekBarView(eraserDrawer.eraserPadDp / 6, getString(R.string.brush_size), 1..8) {
                    eraserDrawer.eraserPadDp = it * 6
                },
                checkbox(getString(R.string.brush_is_square_eraser), eraserDrawer.isSquare) { isChecked ->
                    eraserDrawer.isSquare = isChecked
                },
                centeredButton(getString(R.string.brush_clear_all)) {
                    surfaceView.clearCanvas()
                }
            )
        )

        val brushTypes = mapOf(
            btnBrush to BrushType.BRUSH,
            btnFilledBrush to BrushType.FILL_BRUSH,
            btnEraser to BrushType.ERASER,
            btnBucketFill to BrushType.BUCKET_FILL
        )

        // The tool in use; it starts as btnBrush, so the first tap on the brush opens its popup
        // instead of selecting it again.
        var enabledButton = btnBrush
        toggleB.forEach { button ->
            button.setOnClickListener {
                toggleBrushButton(button)
                // A first tap selects the tool and hides the popup; a tap on the already selected
                // tool opens its popup, or closes it when open.
                if (enabledButton !== button) {
                    llToolPopup.setInvisible()
                    enabledButton = button
                    surfaceView.setBrush(brushTypes.getValue(button))
                } else if (llToolPopup.visibility == View.VISIBLE) {
                    llToolPopup.setInvisible()
                } else {
                    llToolPopup.removeAllViews()
                    brushPopups[button]?.forEach { v -> llToolPopup.addView(v) }
                    // The popup is shown only when at least one view was added.
                    if (llToolPopup.childCount != 0) llToolPopup.setVisible()
                }
            }
            // A long press on the eraser clears the whole canvas.
            btnEraser.setOnLongClickListener {
                surfaceView.clearCanvas()
                true
            }
        }
    }

    private fun setupLayers() {
        layerBottomSheetHelper = LayerBottomSheetHelper(this)

        // Initial label; onStateChanged keeps it current afterwards.
        tvLayerName.text = surfaceView.getCurrentImageContainer().selectedLayerContainer.layer.name

        // Ignored during playback. The merge hint appears once, only when there are several layers
        // and the drawing is not an example spine; the flag is set before the hint is shown.
        btnLayer.setOnClickListener {
            if (surfaceView.isAnimPlaying) return@setOnClickListener
            layerBottomSheetHelper.bottomSheetDialog.show()
            if (imageContainer.layerContainers.size > 1 && (spine == null || !spine!!.isExample) && !statsPreferences.explainedMergingLayers) {
                statsPreferences.explainedMergingLayers = true
                tutorialViewBuilder(this).setGif(R.raw.explain_merge_layers).setInfoText(R.string.merge_layers_hint)
                    .enableNextButton(R.string.tutorial_got_it).show()
            }
        }

        btnLayerUp.setOnClickListener {
            if (surfaceView.isAnimPlaying) return@setOnClickListener
            // -1 means there is no visible layer in that direction, so the toast points the user
            // to a long press, which adds one.
            val prevVisibleLayer = imageContainer.indexOfPrevVisibleLayer()
            if (prevVisibleLayer != -1) surfaceView.selectLayer(prevVisibleLayer)
            else Toast.makeText(this, R.string.toast_long_click_to_add_a_layer, Toast.LENGTH_SHORT).show()
        }
        btnLayerDown.setOnClickListener {
            if (surfaceView.isAnimPlaying) return@setOnClickListener
            val prevVisibleLayer = imageContainer.indexOfNextVisibleLayer()
            if (prevVisibleLayer != -1) surfaceView.selectLayer(prevVisibleLayer)
            else Toast.makeText(this, R.string.toast_long_click_to_add_a_layer, Toast.LENGTH_SHORT).show()
        }
        // The layer limit is checked before anything is added. This inserts at the selected
        // position, while addLayerDown inserts one position after it.
        btnLayerUp.setOnLongClickListener {
            if (surfaceView.isAnimPlaying) return@setOnLongClickListener true
            if (layerBottomSheetHelper.layerLimitExceeded) {
                Toast.makeText(this, R.string.toast_update_to_pro_to_add_more_layers, Toast.LENGTH_SHORT).show()
                return@setOnLongClickListener true
            }

            surfaceView.addLayer(imageContainer.selectedLayerPosition)
            layerBottomSheetHelper.updateLayerLimitMode()
            vibratePhone(this)
            true
        }
        btnLayerDown.setOnLongClickListener {
            if (surfaceView.isAnimPlaying) return@setOnLongClickListener true
            if (layerBottomSheetHelper.layerLimitExceeded) {
                Toast.makeText(this, R.string.toast_update_to_pro_to_add_more_layers, Toast.LENGTH_SHORT).show()
                return@setOnLongClickListener true
            }

            addLayerDown()
            true
        }
    }

    /**
     * Inserts a layer just after the selected position, refreshes the limit state in the bottom
     * sheet and gives haptic feedback.
     */
    fun addLayerDown() {
        surfaceView.addLayer(imageContainer.selectedLayerPosition + 1)
        layerBottomSheetHelper.updateLayerLimitMode()
        vibratePhone(this)
    }

    /**
     * Undo and redo are enabled only when their stacks are non-empty. An arrow shows its plus icon
     * when there is no visible layer in its direction, which matches the long press that adds a
     * layer.
     */
    fun onStateChanged() {
        btnUndo.isEnabled = surfaceView.getCurrentRestorableCanvas().undoSize > 0
        btnRedo.isEnabled = surfaceView.getCurrentRestorableCanvas().redoSize > 0
        tvLayerName.text = surfaceView.getCurrentImageContainer().selectedLayerContainer.layer.name
        updateLayerPreviewIfReady()
        if (surfaceView.getCurrentImageContainer().hasPrevVisibleLayer()) btnLayerUp.setImageResource(R.drawable.ic_arrow_up_bold)
        else btnLayerUp.setImageResource(R.drawable.ic_arrow_up_bold_plus)
        if (surfaceView.getCurrentImageContainer().hasNextVisibleLayer()) btnLayerDown.setImageResource(R.drawable.ic_arrow_down_bold)
        else btnLayerDown.setImageResource(R.drawable.ic_arrow_down_bold_plus)
    }

    /**
     * Playback stops before the save, which is skipped when shouldSave was cleared.
     */
    override fun onStop() {
        surfaceView.stopAnim()
        if (shouldSave) saveAll()
        super.onStop()
    }

    fun onSurfaceTouched() {
        llToolPopup.setInvisible()
    }

    fun updateColorButton(colorInt: Int) {
        btnColor.setColor(colorInt)
    }

    /**
     * The preview is updated only once the cropping thread has set crop bounds for the selected
     * layer; until then the old preview stays.
     */
    fun updateLayerPreviewIfReady() {
        val selectedLayerContainer = imageContainer.selectedLayerContainer
        if (!selectedLayerContainer.isCropped) return
        layerPreviewDrawable.bitmap = selectedLayerContainer.bitmap
        layerPreviewDrawable.cropRect = selectedLayerContainer.cropRect
        btnLayer.invalidate()
    }

    fun updateScaleText(scale: Float) {
        // Two decimals in the default locale, for example 1.5 becomes "1.50", or "1,50" where a
        // comma is the decimal separator.
        tvScale.text = "%.2f".format(scale)
    }

    fun updateMiniColorButton(colorInt: Int) {
        btnColorMini.setColor(colorInt)
    }

    /**
     * Crops the built image to its drawn bounds and scales it so that the longer side equals
     * Spine.MAX_PREVIEW_SIZE. For a 200x100 crop the scale is MAX_PREVIEW_SIZE/200, and the bitmap
     * is MAX_PREVIEW_SIZE wide and half as tall.
     */
    private fun updateSpinePreview() {
        spine?.apply {
            val previewFile = previewReq.getFile(assetRepo.assetsDir)
            val build = surfaceView.drawDataHandler.getCurrentImageContainer().builtImage
            imageCropper.cropImage(build, true)?.let { cropRect ->
                val scale = Spine.MAX_PREVIEW_SIZE / max(cropRect.width(), cropRect.height()).toFloat()
                val bitmap = Bitmap.createBitmap((cropRect.width() * scale).toInt(), (cropRect.height() * scale).toInt(), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.scale(scale, scale)
                // Applied after scale, so the offset is in picture pixels and moves the crop's
                // top-left corner to the origin.
                canvas.translate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
                canvas.drawBitmap(build)
                FileOutputStream(previewFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } ?: previewFile.delete() // Nothing drawn, so no preview
        }
    }
}

/**
 * Builds a detached vertical layout holding a clickable, elevated, centred label with 8 dp bottom
 * padding, and returns it for use as a popup button.
 */
fun Context.centeredButton(text: String, onClick: () -> Unit) = AnkoContextImpl(this, this, false).apply {
    verticalLayout {
        textView {
            isClickable = true
            setOnClickListener {
                onClick()
            }
            elevation = 15f
            this.text = text
        }.lparams {
            gravity = Gravity.CENTER
        }
        bottomPadding = dip(8)
    }
}.view

/**
 * A label that shows on/off state through underlining: it starts underlined when checked, each
 * click flips both the local state and the underline using XOR, and onCheck receives the new
 * state.
 */
fun Context.checkbox(text: String, checked: Boolean, onCheck: (Boolean) -> Unit): View {
    return AnkoContextImpl(this, this, false).apply {
        var state = checked
        verticalLayout {
            textView {
                isClickable = true
                if (checked) {
                    paintFlags = paintFlags.xor(Paint.UNDERLINE_TEXT_FLAG)
                }
                setOnClickListener {
                    state = !state
                    paintFlags = paintFlags.xor(Paint.UNDERLINE_TEXT_FLAG)
                    onCheck(state)
                }
                this.text = text
            }.lparams {
                gravity = Gravity.CENTER
            }
            bottomPadding = dip(8)
        }
    }.view
}

/**
 * A SeekBar counts from 0, so values are shifted by range.first. For range 1..8 and initial 4,
 * progress is 3 and max 7, and progress 3 reports 4 to the callback.
 */
fun Context.seekBarView(initial: Int, text: String, range: IntRange = 1..100, callback: (Int) -> Unit): View {
    var sb: SeekBar? = null
    var tvSize: TextView? = null

    return AnkoContextImpl(this, this, false).apply {
        verticalLayout {
            padding = dip(8)

            linearLayout {
                imageButton {
                    setOnClickListener {
                        // sb is read when the click happens, not when the listener is built, so
                        // the buttons work even though sb is assigned further down.
                        sb?.apply { progress -= 1 }
                    }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_left)
                }.lparams(dip(36), dip(24))
                tvSize = textView {
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    this.text = "$text: $initial"
                }.lparams(wrapContent, wrapContent, 1f)
                imageButton {
                    setOnClickListener {
                        sb?.apply { progress += 1 }
                    }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_right)
                }.lparams(dip(36), dip(24))
            }.lparams(matchParent, wrapContent)

            sb = seekBar {
                // Progress is set before the listener is attached, so building the view does not
                // call the callback.
                progress = initial - range.first
                max = range.last - range.first
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        // Arrow clicks and drags both arrive here; SeekBar clamps progress to
                        // 0..max, so the arrows stop at the range ends.
                        val newValue = progress + range.first
                        callback(newValue)
                        tvSize!!.text = "$text: $newValue"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }
                })
            }.lparams(matchParent, wrapContent)
        }
    }.view
}

fun Context.sizeSeekBar(paint: Paint): View {
    // The stroke width is cut to an Int for the default 1..100 range.
    return seekBarView(paint.strokeWidth.toInt(), getString(R.string.brush_size), callback = { paint.strokeWidth = it.toFloat() })
}

fun Context.transparencySeekBar(paint: Paint): View {
    // Maps alpha 0..255 to a percentage and back using integer division: alpha 200 shows 78, and
    // choosing 78 sets alpha 198.
    return seekBarView(paint.alpha * 100 / 255, getString(R.string.brush_transparency), callback = { paint.alpha = it * 255 / 100 })
}
