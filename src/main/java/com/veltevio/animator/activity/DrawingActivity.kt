/*
 * Hosts the editor for one drawing: onCreate builds a DrawingSurfaceView from the intent's
 * DrawingSetup and wires the toolbar buttons to it (undo and redo, brushes, colors, layers,
 * animation frames, compound-tool submit and cancel). The top-level extension functions build
 * small Anko views that serve as tool popup contents. onStateChanged re-syncs the undo and redo
 * buttons, the layer name and the arrow icons with the surface. A daemon thread crops changed
 * layers every 100 ms and posts preview refreshes to the UI thread. Work is saved in finish or
 * onStop unless the discard menu item cleared shouldSave; for spine drawings, a positive save
 * result also rewrites a scaled PNG preview.
 */
package com.veltevio.animator.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.veltevio.animator.R
import com.veltevio.animator.activity.layerBottomSheetHelper.LayerBottomSheetHelper
import com.veltevio.animator.dialog.AnimSettingsDialog
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import com.veltevio.animator.editors.drawUtils.CropDrawable
import com.veltevio.animator.editors.drawUtils.drawBitmap
import com.veltevio.animator.editors.drawUtils.imageCropper.ImageCropper
import com.veltevio.animator.editors.drawUtils.setRippleBackground
import com.veltevio.animator.editors.drawingEditor.DrawingSurfaceView
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setInvisible
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.commonUtils.vibratePhone

import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_drawing.*

import org.jetbrains.anko.UI
import org.jetbrains.anko.alert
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

/**
 * Builds a vertical layout holding one clickable, elevated label, centered with 8dp bottom
 * padding; with(UI {...}) { view } returns the root view that the Anko context built.
 */
internal fun Context.centeredButton(text: String, onClick: () -> Unit): View {
    return with(UI {
        verticalLayout {
            textView(text) {
                isClickable = true
                setOnClickListener { onClick() }
                elevation = 15f
            }.lparams { gravity = Gravity.CENTER }
            bottomPadding = dip(8)
        }
    }) { view }
}

/**
 * The checked state lives in a local var that the click listener captures. Each click flips it,
 * toggles the underline flag with XOR and reports the new value. Because the underline is applied
 * once up front when checked is true, underline on always means checked.
 */
internal fun Context.checkbox(text: String, checked: Boolean, onCheck: (Boolean) -> Unit): View {
    var isChecked = checked
    return with(UI {
        verticalLayout {
            textView(text) {
                isClickable = true
                // the checked state is shown by underlining the text
                if (checked)
                    paintFlags = paintFlags xor Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener {
                    isChecked = !isChecked
                    paintFlags = paintFlags xor Paint.UNDERLINE_TEXT_FLAG
                    onCheck(isChecked)
                }
            }.lparams { gravity = Gravity.CENTER }
            bottomPadding = dip(8)
        }
    }) { view }
}

/**
 * Converts alpha 0..255 to a percentage and back with integer division. For example, alpha 128
 * shows as 128*100/255 = 50, and choosing 50 stores 50*255/100 = 127. With the default range
 * 1..100, the lowest choice, 1, stores alpha 2.
 */
internal fun Context.transparencySeekBar(paint: Paint): View {
    return seekBarView(paint.alpha * 100 / 255, "Transparency") {
        paint.alpha = it * 255 / 100
    }
}

/**
 * Stroke width is truncated to an int for display and set back as a whole number within the
 * default range 1..100.
 */
internal fun Context.sizeSeekBar(paint: Paint): View {
    return seekBarView(paint.strokeWidth.toInt(), "Size") {
        paint.strokeWidth = it.toFloat()
    }
}

/**
 * SeekBar progress starts at zero, so the range is shifted: progress = initial - range.first and
 * max = range.last - range.first, and the listener adds range.first back. For the eraser's 1..8, a
 * value of 3 is stored as progress 2 with max 7.
 */
internal fun Context.seekBarView(
    initial: Int, text: String, range: IntRange = 1..100, callback: (Int) -> Unit
): View {
    return with(UI {
        verticalLayout {
            padding = dip(8)
            // Declared before the views exist because the arrow-button listeners read them at
            // click time, after the assignments below have run.
            var sb: SeekBar? = null
            var tvSize: TextView? = null
            linearLayout {
                imageButton {
                    setOnClickListener {
                        // The arrows only step progress by one; the label and the callback are
                        // then updated by onProgressChanged.
                        sb?.apply { progress -= 1 }
                    }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_left)
                }.lparams(dip(36), dip(24))
                tvSize = textView("$text: $initial") { gravity = Gravity.CENTER; textAlignment = View.TEXT_ALIGNMENT_CENTER }.lparams(
                    width = wrapContent, height = wrapContent, weight = 1f
                )
                imageButton {
                    setOnClickListener { sb?.apply { progress += 1 } }
                    setRippleBackground()
                    setImageResource(R.drawable.ic_menu_right)
                }.lparams(dip(36), dip(24))
            }.lparams(width = matchParent, height = wrapContent)
            sb = seekBar {
                progress = initial - range.first
                max = range.last - range.first
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    @SuppressLint("SetTextI18n")
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        val number = progress + range.first
                        callback(number)
                        tvSize!!.text = "$text: $number"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
                })
            }.lparams(width = matchParent, height = wrapContent)
        }
    }) { view }
}

class DrawingActivity : SomeUsefulActivity() {
    /**
     * Read from the "drawingSetup" intent extra on first access, which happens in onCreate.
     */
    val drawingSetup by lazy { intent.getSerializableExtra("drawingSetup") as DrawingSetup }
    /**
     * Cleared by the discard menu item, and by finish after it saves, so onStop skips a second
     * save.
     */
    private var shouldSave = true
    lateinit var projectRepo: ProjectRepo
    /**
     * Lazy and built from projectRepo, so it must not be touched before onCreate assigns
     * projectRepo.
     */
    val assetRepo by lazy { AssetRepo(projectRepo) }
    lateinit var drawConfig: DrawConfig
    lateinit var surfaceView: DrawingSurfaceView
    private var imageCropper = ImageCropper()
    /**
     * Shown in btnLayer; it is filled with the selected layer's bitmap and crop rect once that
     * layer has been cropped.
     */
    val layerPreviewDrawable = CropDrawable()
    private val previewCroppingThread = PreviewCroppingThread()
    lateinit var layerBottomSheetHelper: LayerBottomSheetHelper
    lateinit var popupMenu: PopupMenu
    val purchasePreferences by lazy { PurchasePreferences(this) }

    /**
     * Evaluated on every access, so it follows whichever image container the surface currently
     * has.
     */
    private val imageContainer get() = surfaceView.getCurrentImageContainer()

    /**
     * Stops the preview thread before closing the repository.
     */
    override fun onDestroy() {
        previewCroppingThread.interrupt()
        projectRepo.close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_drawing)

        // Must come before the next line, which is the first access of the lazy assetRepo.
        projectRepo = ProjectRepo(repo, drawingSetup.projectName)
        drawConfig = assetRepo.findDrawConfigById(drawingSetup.drawConfigId)

        // popupMenu is assigned inside setupMenu, so it exists before this click listener can run.
        setupMenu()
                .also { btnOptions.setOnClickListener {  popupMenu.show() } }

        // Layer caches are computed before the view is attached to llCanvas.
        surfaceView = DrawingSurfaceView(this, drawingSetup, drawConfig).also {
            it.getImageBuilder().recalculateBackAndFrontLayerCaches()
            llCanvas.addView(it)
        }
        // The cropper cache is sized to the picture before the preview thread starts using it at
        // the end of onCreate.
        imageCropper.setCacheOfSize(surfaceView.getPictureWidth(), surfaceView.getPictureHeight())

        setupUndoAndRedo()
        setupBrushes()
        setupColorPickerButtons()

        // Handles an activity that starts in landscape; later rotations go through
        // onConfigurationChanged.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(true)
        }

        setupLayers()

        tbSpine.setVisible(drawingSetup.isSpine)

        btnOpenInSpine.setOnClickListener(OpenInSpineClickListener(this))

        if (!drawingSetup.isAnimation) {
            tbAnim.setGone()
        } else {
            //init ui buttons and stuff
            tbAnim.setVisible()

            // Asserted non-null only inside the animation branch, where the setup has an animation
            // id.
            val animContainer = surfaceView.getDrawDataHandler().getAnimContainer()!!

            btnAddFrame.setOnClickListener(AddFrameClickListener(this))
            btnNextFrame.setOnClickListener { surfaceView.nextFrame() }
            btnPrevFrame.setOnClickListener { surfaceView.prevFrame() }
            btnPlayAnim.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) surfaceView.startAnim() else surfaceView.stopAnim()
            }

            btnDeleteFrame.setOnClickListener(DeleteFrameClickListener(this, animContainer))

            val animDialog = AnimSettingsDialog(animContainer)
            btnAnimSettings.setOnClickListener { animDialog.show(supportFragmentManager, "dlg_anim") }
        }

        // Both submit and cancel hand the result to the compound tools container, then restore the
        // normal toolbars.
        btnSubmitTool.setOnClickListener {
            surfaceView.getCompoundToolsContainer().submitDrawer()
            setCompoundDrawerMode(false)
        }

        btnCancelTool.setOnClickListener {
            surfaceView.getCompoundToolsContainer().cancelDrawer()
            setCompoundDrawerMode(false)
        }

        // Sets the initial undo, redo and layer UI state before any edits.
        onStateChanged()

        btnLayer.background = CheckerBoard.createCheckeredDrawable()
        btnLayer.setImageDrawable(layerPreviewDrawable)

        // The daemon flag keeps this thread from holding the process alive. It starts last, after
        // the surface and the cropper are ready.
        previewCroppingThread.isDaemon = true
        previewCroppingThread.start()
    }

    private fun setupMenu() {
        popupMenu = PopupMenu(this, btnOptions).also {
            it.menuInflater.inflate(R.menu.drawing_activity_menu, it.menu)
            it.setOnMenuItemClickListener(onMenuItemClickListener)

            // Spine drawings do not get the export-to-spine item; exportLayersToSpine also returns
            // early for them.
            if (drawingSetup.isSpine) {
                it.menu.removeItem(R.id.icon_group)
            }
        }
    }

    /**
     * Lazy because setupMenu reads it while onCreate is running.
     */
    private val onMenuItemClickListener by lazy {
        PopupMenu.OnMenuItemClickListener {
            when (it.itemId) {
                R.id.icon_group -> exportLayersToSpine()
                R.id.ifRoom -> {
                    //rollbackCanvas
                    shouldSave = false
                    finish()
                }
                R.id.info -> saveAll()
                R.id.invisible -> {
                    surfaceView.enterImageShiftMode()
                    // Image shift mode shows submit and cancel but leaves the layer list visible.
                    setCompoundDrawerMode(true, false)
                }
            }

            // Every item is reported as handled, including unknown ids.
            true
        }
    }

    /**
     * Swaps the toolbars for the submit and cancel panel. Disabling always shows llLayers again,
     * whichever hideLayers value was used to enable.
     */
    private fun setCompoundDrawerMode(enabled: Boolean, hideLayers: Boolean = true) {
        if (enabled) {
            flSubmitCancel.setVisible()
            llUpperMainContent.setGone()
            llDownContent.setGone()
            if (hideLayers) {
                llLayers.setGone()
            }
        } else {
            flSubmitCancel.setGone()
            llUpperMainContent.setVisible()
            llDownContent.setVisible()
            llLayers.setVisible()
        }
    }

    private fun setupBrushes() {
        llToolPopup.setOnTouchListener(ToolPopupTouchListener)
        llToolPopup.setInvisible()

        val brushPaint = surfaceView.getBrushContainer().getBrushPaint()
        val filledBrushPaint = surfaceView.getBrushContainer().getFilledBrushPaint()
        val bucketFillPaint = surfaceView.getBrushContainer().getBucketFillPaint()

        val bucketFillDrawer = surfaceView.getBrushContainer().getBucketFillDrawer()
        val eraserDrawer = surfaceView.getBrushContainer().getEraserDrawer()
        val brushDrawer = surfaceView.getBrushContainer().getBrushDrawer()

        // The four tool buttons share one BrushToggleHandler, which is handed to every click
        // listener.
        val toggleButtons = listOf(btnBrush, btnEraser, btnFilledBrush, btnBucketFill)
        val toggleBrushButton = BrushToggleHandler(toggleButtons)

        // Maps each tool button to the popup rows it shows, built once here with the current paint
        // and drawer values.
        val brushPopups = mapOf(
            btnBrush to listOf(
                checkbox(this, "Pressure", brushDrawer.getUsePressure(), PressureToggleListener(brushDrawer)),
                sizeSeekBar(this, brushPaint),
                transparencySeekBar(this, brushPaint)
            ),
            btnFilledBrush to listOf(
                transparencySeekBar(this, filledBrushPaint)
            ),
            btnBucketFill to listOf(
                checkbox(this, "Background eraser", bucketFillDrawer.getBackgroundEraser(), BackgroundEraserToggleListener(bucketFillDrawer)),
                transparencySeekBar(this, bucketFillPaint),
                seekBarView(
                    this,
                    bucketFillDrawer.getTolerance(),
                    "Tolerance",
                    0..100,
                    ToleranceChangeListener(bucketFillDrawer)
                )
            ),
            btnEraser to listOf(
                seekBarView(
                    this,
                    eraserDrawer.getEraserPadDp() / 6,
                    "Size",
                    1..8,
                    EraserSizeChangeListener(eraserDrawer)
                ),
                checkbox(this, "Square", eraserDrawer.isSquare(), EraserSquareToggleListener(eraserDrawer)),
                centeredButton(this, "Clear All") { surfaceView.clearCanvas() }
            )
        )

        // Starts as btnBrush and is passed to each BrushButtonClickListener.
        var enabledButton: ToggleButton? = btnBrush

        toggleButtons
            .forEach { btn ->
                btn.setOnClickListener(
                    BrushButtonClickListener(
                        btn,
                        this,
                        toggleBrushButton,
                        enabledButton,
                        brushPopups
                    )
                )
                // A long press on the eraser clears the whole canvas.
                btnEraser.setOnLongClickListener { surfaceView.clearCanvas(); true }
            }
    }

    private fun setupColorPickerButtons() {
        btnColor.setOnClickListener {
            // An IllegalStateException from showing the color dialog is caught, and the click then
            // does nothing.
            try {
                surfaceView.getColorPicker().show(supportFragmentManager, "dlg_color")
            } catch (_: IllegalStateException) {
            }
        }

        btnColorMini.setOnClickListener {
            // The mini button applies its own stored color to the surface.
            surfaceView.setColor(btnColorMini.getColor())
        }

    }

    private fun setupLayers() {
        layerBottomSheetHelper = LayerBottomSheetHelper(this)

        tvLayerName.text = surfaceView.getCurrentImageContainer().getSelectedLayerContainer().getLayer().name
        btnLayer.setOnClickListener {
            // Every layer button returns early while an animation is playing.
            if (surfaceView.isAnimPlaying()) {
                return@setOnClickListener
            }
            layerBottomSheetHelper.bottomSheetDialog.show()
        }

        btnLayerUp.setOnClickListener {
            if (surfaceView.isAnimPlaying()) {
                return@setOnClickListener
            }

            val prevIdx = imageContainer.indexOfPrevVisibleLayer()
            // -1 means no visible layer in that direction, so the toast points the user to the
            // long-press add.
            if (prevIdx != -1) {
                surfaceView.selectLayer(prevIdx)
            } else {
                Toast.makeText(this, "Long click to add a layer", Toast.LENGTH_SHORT).show()
            }
        }

        btnLayerDown.setOnClickListener {
            if (surfaceView.isAnimPlaying()) {
                return@setOnClickListener
            }

            val nextIdx = imageContainer.indexOfNextVisibleLayer()
            if (nextIdx != -1) {
                surfaceView.selectLayer(nextIdx)
            } else {
                Toast.makeText(this, "Long click to add a layer", Toast.LENGTH_SHORT).show()
            }
        }

        btnLayerUp.setOnLongClickListener {
            if (surfaceView.isAnimPlaying()) {
                return@setOnLongClickListener true
            }

            // The layer limit is checked before adding; after a layer is added, the helper
            // recomputes its limit mode.
            if (layerBottomSheetHelper.getLayerLimitExceeded()) {
                Toast.makeText(this, "Update to pro to add more layers.", Toast.LENGTH_SHORT).show()
                return@setOnLongClickListener true
            }

            // Up inserts at the selected position; down, below, inserts one position after it.
            surfaceView.addLayer(imageContainer.getSelectedLayerPosition())
            layerBottomSheetHelper.updateLayerLimitMode()
            vibratePhone()
            true
        }
        btnLayerDown.setOnLongClickListener {
            if (surfaceView.isAnimPlaying()) {
                return@setOnLongClickListener true
            }

            if (layerBottomSheetHelper.getLayerLimitExceeded()) {
                Toast.makeText(this, "Update to pro to add more layers.", Toast.LENGTH_SHORT).show()
                return@setOnLongClickListener true
            }

            surfaceView.addLayer(imageContainer.getSelectedLayerPosition() + 1)
            layerBottomSheetHelper.updateLayerLimitMode()
            vibratePhone()
            true
        }
    }

    private fun setupUndoAndRedo() {
        btnUndo.setOnClickListener { surfaceView.undo() }
        btnRedo.setOnClickListener { surfaceView.redo() }

        // Long presses undo or redo the whole history, with a toast and a vibration.
        btnUndo.setOnLongClickListener {
            Toast.makeText(this, "Undo everything", Toast.LENGTH_SHORT).show()
            vibratePhone()
            surfaceView.undoEverything()
            true
        }

        btnRedo.setOnLongClickListener {
            Toast.makeText(this, "Redo everything", Toast.LENGTH_SHORT).show()
            vibratePhone()
            surfaceView.redoEverything()
            true
        }

        // A long press on the scale label resets the zoom.
        tvScale.setOnLongClickListener {
            surfaceView.resetScale()
            true
        }
    }

    /**
     * Undo and redo are enabled only when their stacks are non-empty. Each arrow icon is picked by
     * whether a visible layer exists in that direction.
     */
    fun onStateChanged() {
        btnUndo.isEnabled = surfaceView.getCurrentRestorableCanvas().getUndoSize() > 0
        btnRedo.isEnabled = surfaceView.getCurrentRestorableCanvas().getRedoSize() > 0

        tvLayerName.text = surfaceView.getCurrentImageContainer().getSelectedLayerContainer().getLayer().name

        updateLayerPreviewIfReady()

        if (surfaceView.getCurrentImageContainer().hasPrevVisibleLayer()) {
            btnLayerUp.setImageResource(R.drawable.ic_arrow_right_bold)
        } else {
            btnLayerUp.setImageResource(R.drawable.ic_arrow_up_bold)
        }

        if (surfaceView.getCurrentImageContainer().hasNextVisibleLayer()) {
            btnLayerDown.setImageResource(R.drawable.ic_arrow_down_24dp)
        } else {
            btnLayerDown.setImageResource(R.drawable.ic_arrow_down_bold)
        }
    }

    fun updateLayerPreviewIfReady() {
        val layerContainer = surfaceView.getCurrentImageContainer().getSelectedLayerContainer()

        // Returns without changes until the preview thread has cropped the selected layer, so
        // btnLayer keeps its previous image.
        if (!layerContainer.isCropped()) {
            return
        }

        layerPreviewDrawable.setBitmap(layerContainer.getBitmap())
        layerPreviewDrawable.setCropRect(layerContainer.getCropRect())

        btnLayer.invalidate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientations other than landscape and portrait leave the layout as it is.
        layerBottomSheetHelper.updatePeekHeight()
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            reattachBottomAppBar(true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            reattachBottomAppBar(false)
        }
    }

    /**
     * Moves llDownContent between the bottom bar and the upper bar. It is removed before being
     * added because a view can have only one parent, and addView throws if the child still has
     * one.
     */
    private fun reattachBottomAppBar(isLandscape: Boolean) {
        if (isLandscape) {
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

    fun updateScaleText(scale: Float) {
        // Two decimals, so a scale of 1.5 shows as "1.50".
        tvScale.text = "%.2f".format(scale)
    }

    fun updateColorButton(newColor: Int) {
        btnColor.setColor(newColor)
    }

    fun updateMiniColorButton(color: Int) {
        btnColorMini.setColor(color)
    }

    fun onSurfaceTouched() {
        // Any touch on the drawing surface hides the tool popup.
        llToolPopup.setInvisible()
    }

    private fun exportLayersToSpine() {
        if (drawingSetup.isSpine) {
            return
        }

        alert(ExportLayersDialogBuilder(this)).show()
    }

    override fun onStop() {
        // Playback is stopped first, then the drawing is saved unless it was discarded or finish
        // already saved it.
        surfaceView.stopAnim()
        if (shouldSave) {
            saveAll()
        }
        super.onStop()
    }

    /**
     * Loops until interrupted. Each pass takes the uncropped layers (the container resets its
     * list), crops each one, posts a preview refresh when the layer is the selected one, then
     * sleeps 100 ms. interrupted() clears the flag on its check, and an interrupt during sleep is
     * re-raised so the next check ends the loop.
     */
    inner class PreviewCroppingThread : Thread("preview-cropping-thread") {
        override fun run() {
            while (!interrupted()) {
                val uncroppedLayers = imageContainer.getSynchronizedUncroppedAndReset()

                for (layer in uncroppedLayers) {
                    // The crop rect becomes the region that isCropped and the preview drawable
                    // rely on.
                    layer.setCropRect(imageCropper.cropImage(layer.getBitmap(), true))

                    if (layer == imageContainer.getSelectedLayerContainer()) {
                        runOnUiThread(SelectedLayerRunnable(this))
                    }
                }

                try {
                    sleep(100)
                } catch (e: InterruptedException) {
                    currentThread().interrupt()
                }
            }
        }

        /**
         * Runs on the UI thread via runOnUiThread so the preview drawable and btnLayer are touched
         * only there.
         */
        inner class SelectedLayerRunnable(val outer: PreviewCroppingThread) : Runnable {
            override fun run() {
                updateLayerPreviewIfReady()
            }
        }
    }

    override fun finish() {
        // Saves once, then clears shouldSave so the onStop that follows does not save again.
        if (shouldSave) {
            saveAll()
        }
        shouldSave = false
        super.finish()
    }

    override fun onBackPressed() {
        // While a compound tool is active, back cancels the tool instead of leaving the activity.
        if (surfaceView.getCompoundToolsContainer().isCompoundToolEnabled()) {
            btnCancelTool.performClick()
        } else {
            super.onBackPressed()
        }
    }

    fun saveAll() {
        val saveSuccess = surfaceView.saveAll()

        // The spine preview is regenerated only when the surface reports a positive save result.
        if (drawingSetup.isSpine && saveSuccess > 0) {
            updateSpinePreview()
        }
    }

    private fun updateSpinePreview() {
        val spineImage = assetRepo.spineRepo.findSpineById(drawingSetup.spineId).getPreviewReq().getFile(assetRepo.assetsDir)
        val builtImage = surfaceView.getDrawDataHandler().getCurrentImageContainer().getBuiltImage()

        // A null crop means nothing was drawn, so the stale preview file is deleted.
        val drawArea = imageCropper.cropImage(builtImage, true)
        if (drawArea == null) {
            spineImage.delete();
            return
        }

        // The scale makes the longer side equal MAX_PREVIEW_SIZE. For a 400×200 area the factor is
        // MAX_PREVIEW_SIZE/400, so the bitmap is MAX_PREVIEW_SIZE wide and half that tall.
        val maxSize = Spine.MAX_PREVIEW_SIZE.toFloat() / maxOf(drawArea.width(), drawArea.height())
        val outBitmap = Bitmap.createBitmap((drawArea.width()* maxSize).toInt(), (drawArea.height()* maxSize).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(outBitmap).also {
            it.scale(maxSize, maxSize)
            // The translate comes after scale, so it uses unscaled picture coordinates and puts
            // the drawn area's top-left at the bitmap origin.
            it.translate(-drawArea.left.toFloat(), -drawArea.top.toFloat())
        }

        drawBitmap(canvas, builtImage)
        // PNG is lossless; the quality value of 100 does not change the output.
        outBitmap.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(spineImage))
    }
}
