/*
 * Displays an editable picture on a SurfaceView and ties the editor's parts together. Touches go
 * first to the scale handler and then to either the active compound tool or the brush container.
 * Undo, redo, layer and frame commands change data through the draw data handler and then redraw
 * through updateState or updateScreen. Playback runs a daemon thread that posts frame draws to the
 * UI thread while touch and frame edits stay blocked. scaleHandler and fitScreenScale are only
 * assigned in surfaceCreated, so any drawing or matrix access before the surface exists fails.
 */
package com.veltevio.animator.editors.drawingEditor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.veltevio.animator.R
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.dialog.ColorPickerDialog
import com.veltevio.animator.editors.drawUtils.CheckerBoard
import com.veltevio.animator.editors.drawUtils.drawBitmap
import com.veltevio.animator.editors.drawUtils.expand
import com.veltevio.animator.editors.drawUtils.isNotStylus
import com.veltevio.animator.editors.drawUtils.pressurePath.PressurePoint
import com.veltevio.animator.editors.drawingEditor.dataHolders.DrawDataHandler
import com.veltevio.animator.editors.drawingEditor.dataHolders.ColorAction
import com.veltevio.animator.editors.drawingEditor.tools.BrushContainer
import com.veltevio.animator.editors.drawingEditor.tools.CompoundToolsContainer
import com.veltevio.animator.model.DrawConfig
import com.veltevio.animator.utils.realmUtils.transaction

import kotlin.concurrent.thread

class DrawingSurfaceView(val activity: DrawingActivity, val drawingSetup: DrawingSetup, val drawConfig: DrawConfig) : SurfaceView(activity), ScaleDetectorCallback {
    /**
     * Assigned in surfaceCreated and recomputed in surfaceChanged; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var fitScreenScale: FitScreenScale

    /**
     * Volatile because the UI thread writes it and the playback thread reads it in its loop
     * condition.
     */
    @Volatile
    var isAnimPlaying = false
    /**
     * Advanced on the playback thread and read on the UI thread by updatePlayingAnim.
     */
    @Volatile
    private var playingAnimFrameIndex = 0
    /**
     * Counts the starts of playback, so a thread of an earlier start ends even when playback is
     * started again before it wakes.
     */
    @Volatile
    private var animPlaybackCount = 0

    /**
     * Read once at construction; saveAll writes this same value back to the config.
     */
    val backgroundColor = drawConfig.backgroundColor
    private val backgroundSurfaceColor = activity.getColor(R.color.backgroundLightGray)
    /**
     * Shown behind the picture only during playback, through drawBackWithCheckers with darker set.
     */
    private val backgroundSurfaceColorDarker = Color.parseColor("#D6D6D6")
    /**
     * Colors chosen in the picker go through setColor, so the brush and the activity buttons
     * update together.
     */
    val colorPicker = ColorPickerDialog(this, { setColor(it) })

    lateinit var scaleHandler: ScaleHandler
    val drawDataHandler = DrawDataHandler(drawingSetup, this)
    val brushContainer = BrushContainer(this)
    val compoundToolsContainer = CompoundToolsContainer(this)

    /**
     * Read once; the shadow, checkerboard and fit calculations all use these fixed picture
     * dimensions.
     */
    val pictureWidth = drawDataHandler.getWidth()
    val pictureHeight = drawDataHandler.getHeight()

    /**
     * loadLatestColors must run before setColor, which reads latestColors at indexes 0 and 1.
     */
    init {
        colorPicker.loadLatestColors(drawConfig.latestColors.toIntArray())
        setColor(colorPicker.latestColors[0])
        brushContainer.importBrushes(drawConfig.brushStateJson)

        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Each size change recomputes the fit and resets the scale handler, so any zoom or
                // pan in effect is discarded.
                fitScreenScale.updateFitCanvas(width, height, pictureWidth, pictureHeight)
                scaleHandler.reset(width, height)

                imageBuilder.updateScreenSize(width, height)
                val currentDrawer = compoundToolsContainer.getCurrentDrawer()
                // An active compound tool redraws through its own drawer, so its overlay stays
                // visible after the resize.
                if (currentDrawer != null) currentDrawer.updateScreen()
                else updateScreen()
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                // Uses the view's own width and height, not sizes from the holder, to build the
                // first fit and scale handler.
                fitScreenScale = FitScreenScale.fitCanvas(this@DrawingSurfaceView.width, this@DrawingSurfaceView.height, pictureWidth, pictureHeight)
                scaleHandler = ScaleHandler(this@DrawingSurfaceView, activity, fitScreenScale, this@DrawingSurfaceView.width, this@DrawingSurfaceView.height)

                imageBuilder.updateScreenSize(this@DrawingSurfaceView.width, this@DrawingSurfaceView.height)
                updateScreen()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    fun getCurrentColor() = brushContainer.getCurrentColor()

    private val shadowPaint = Paint().apply {
        color = Color.GRAY
        strokeWidth = 6f
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val checkeredPaint = CheckerBoard.createCheckeredPaint()

    private val shadowRect = RectF()
    private val backgroundColorPaint = Paint().apply {
        style = Paint.Style.FILL
        color = backgroundColor
    }

    /**
     * Layers the surface fill, then the picture's background fill and outline, then the
     * checkerboard on top.
     */
    private fun drawBackWithCheckers(canvas: Canvas, darker: Boolean = false) {
        canvas.drawColor(if (darker) backgroundSurfaceColorDarker else backgroundSurfaceColor)
        drawShadow(canvas)
        drawCheckerboard(canvas)
    }

    private fun drawCheckerboard(canvas: Canvas) {
        // A fully opaque background skips the checkers; with alpha 128, drawShadow paints the fill
        // first and the checkers are then drawn over it in picture coordinates.
        if (Color.alpha(backgroundColor) == 255) return
        val rect = RectF(0f, 0f, pictureWidth.toFloat(), pictureHeight.toFloat())
        drawMatrix.mapRect(rect)
        canvas.drawRect(rect, checkeredPaint)
    }

    private fun drawShadow(canvas: Canvas) {
        shadowRect.set(0f, 0f, pictureWidth.toFloat(), pictureHeight.toFloat())
        drawMatrix.mapRect(shadowRect)
        if (backgroundColor != Color.TRANSPARENT) canvas.drawRect(shadowRect, backgroundColorPaint)
        // Passes half the 6 px stroke width, 3 px, to expand before the gray outline is drawn.
        shadowRect.expand(shadowPaint.strokeWidth/2)
        canvas.drawRect(shadowRect, shadowPaint)
    }

    // region stateGettersAndSetters:
    fun getCurrentImageContainer() = drawDataHandler.getCurrentImageContainer()
    fun getCurrentRestorableCanvas() = drawDataHandler.getCurrentRestorableCanvas()
    /**
     * Maps picture coordinates to screen coordinates; throws before surfaceCreated has set
     * scaleHandler.
     */
    val drawMatrix: Matrix get() = scaleHandler.drawMatrix
    fun getInverseDrawMatrix(): Matrix = scaleHandler.inverseDrawMatrix
    val imageBuilder get() = drawDataHandler.imageBuilder
    // endregion

    // region callbacks:
    override fun onScaleStart() {}

    /**
     * Picks the same redraw path as the rest of the view: the playback frame, the compound tool's
     * screen, or the plain screen.
     */
    override fun onScaleUpdate(scale: Float) {
        if (isAnimPlaying) updatePlayingAnim()
        else if (compoundToolsContainer.isCompoundToolEnabled) compoundToolsContainer.getCurrentDrawer()?.updateScreen()
        else updateScreen()
        activity.updateScaleText(scale)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        activity.onSurfaceTouched()
        // Only non-stylus events reach the scale handler; once it consumes an event, no tool sees
        // it.
        if (event.isNotStylus && scaleHandler.onTouchEvent(event)) return true
        if (isAnimPlaying) return true

        // The compound tool's drawer takes the event when one is set; otherwise the brush
        // container handles it.
        return compoundToolsContainer.getCurrentDrawer()?.onTouchEvent(event) ?: brushContainer.handleEvent(event)
    }

    // endregion
    // region animationHandling:
    internal fun updatePlayingAnim() {
        // lockCanvas can return null when the surface is not ready, in which case this frame is
        // skipped.
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            drawBackWithCheckers(canvas, darker = true)

            val animContainer = drawDataHandler.getAnimContainer()
            // An index with no matching frame yields null, and then only the darker background is
            // drawn.
            val image = animContainer
                    ?.imageContainers
                    ?.getOrNull(playingAnimFrameIndex)
                    ?.builtImage

            image?.let { canvas.drawBitmap(it, drawMatrix, null) }
            holder.unlockCanvasAndPost(canvas)
        }
    }

    // area for tools:
    fun enterImageShiftMode() {
        compoundToolsContainer.setImageShifter()
        compoundToolsContainer.getCurrentDrawer()?.updateScreen()
    }

    // endregion

    // region frameContainerUtils:
    fun startAnim() {
        // Synchronized so two calls cannot both pass the isAnimPlaying check and start two loops.
        synchronized(this) {
            if (isAnimPlaying) return
            val animContainer = drawDataHandler.getAnimContainer() ?: return
            isAnimPlaying = true
            playingAnimFrameIndex = 0
            // Each thread keeps its own playback number and exits once the shared counter moves
            // past it.
            val playback = ++animPlaybackCount

            // At 12 fps the delay is 1000 / 12 = 83 ms; any result above 2000 ms is capped at
            // 2000.
            var delay = (1000 / animContainer.animation.fps).toLong()
            if (delay > 2000) delay = 2000 // just to prevent delays > 2 seconds.
            // The frame count is captured once, which holds because addFrame and deleteCurrFrame
            // do nothing during playback.
            val size = animContainer.animation.frames.size

            // A daemon thread, so it does not keep the process alive on its own.
            thread(isDaemon = true) {
                while (isAnimPlaying && playback == animPlaybackCount) {
                    activity.runOnUiThread { updatePlayingAnim() }
                    Thread.sleep(delay)
                    // With 3 frames the index runs 0, 1, 2, 0; a thread whose playback number is
                    // stale leaves it unchanged.
                    if (playback == animPlaybackCount) playingAnimFrameIndex = (playingAnimFrameIndex + 1) % size
                }
                // Posts the normal editing screen back once the loop ends.
                activity.runOnUiThread { updateScreen() }
                // within one GUI thread we guarantee that updateScreen is called after the most recent updatePlayingAnim()
            }
        }
    }

    /**
     * Only clears the flag; the thread notices after its current sleep, up to one delay later.
     */
    fun stopAnim() {
        isAnimPlaying = false
    }

    /**
     * Writes the config fields in one realm transaction, then saves the images and returns how
     * many were saved.
     */
    fun saveAll(): Int {
        val realm = drawConfig.realm
        realm.transaction {
            drawConfig.backgroundColor = backgroundColor
            drawConfig.setLatestColors(colorPicker.latestColors)
            drawConfig.brushStateJson = brushContainer.exportBrushes()
            // With no animation container the stored frame is 0.
            drawConfig.latestFrame = drawDataHandler.getAnimContainer()?.currentFramePosition ?: 0
            drawConfig.latestLayer = drawDataHandler.getCurrentImageContainer().selectedLayerPosition
        }

        val updatedImages = drawDataHandler.saveAll()
        Log.d(TAG, "$updatedImages images were saved.")
        return updatedImages
    }

    fun addFrame(duplicate: Boolean) {
        // Edits to the frame list are refused during playback because the playback thread holds a
        // fixed frame count.
        if (isAnimPlaying) return
        drawDataHandler.getAnimContainer()?.addFrame(duplicate)
        // Frame caches are invalidated after each change to the frame list or to the current
        // frame.
        drawDataHandler.invalidateAnimCaches()
        updateStateNoChanges()
    }

    fun deleteCurrFrame() {
        if (isAnimPlaying) return
        val animContainer = drawDataHandler.getAnimContainer() ?: return
        animContainer.deleteCurrFrame()
        drawDataHandler.invalidateAnimCaches()
        updateStateNoChanges()
    }

    fun prevFrame() {
        drawDataHandler.getAnimContainer()?.prevFrame()
        drawDataHandler.invalidateAnimCaches()
        updateStateNoChanges()
    }

    fun nextFrame() {
        drawDataHandler.getAnimContainer()?.nextFrame()
        drawDataHandler.invalidateAnimCaches()
        updateStateNoChanges()
    }
    // endregion

    // region layers:
    fun addLayer(position: Int = getCurrentImageContainer().layerContainers.size) {
        getCurrentImageContainer().addLayer(position)
        // Caches of the layers around the selected one are rebuilt because the layer list changed.
        imageBuilder.recalculateBackAndFrontLayerCaches()
        updateStateNoChanges()
    }
    // endregion

    // region undoRedo:
    fun undo() {
        // updateState with its defaults invalidates the built image and clears isCropped after
        // each history step.
        getCurrentRestorableCanvas().undo()
        updateState()
    }

    fun undoEverything() {
        getCurrentRestorableCanvas().undoEverything()
        updateState()
    }

    fun clearCanvas() {
        val lastAction = getCurrentRestorableCanvas().lastAction
        // A clear right after another clear adds no new action to the history.
        if (lastAction is ColorAction && lastAction.color == Color.TRANSPARENT) return
        getCurrentRestorableCanvas().performAction(ColorAction(Color.TRANSPARENT))
        updateState()
    }

    fun redo() {
        getCurrentRestorableCanvas().redo()
        updateState()
    }

    fun redoEverything() {
        getCurrentRestorableCanvas().redoEverything()
        updateState()
    }
    // endregion

    // region updateScreenFunctions:
    fun resetScale() {
        scaleHandler.reset(this.width, this.height)
    }

    /**
     * The screen-back cache holds the background and the layers up to the current one; it is
     * rebuilt unless drawDirtyChanges is set, or just has the dirty bitmap stamped onto it when
     * updateScreenBackWithDirtyChanges is set.
     */
    fun updateScreen(drawBackAndFrontLayers: Boolean = true,
                     drawCurrentLayer: Boolean = true,
                     drawDirtyChanges: Boolean = false,
                     updateScreenBackWithDirtyChanges: Boolean = false,
                     additionalDraw: (Canvas) -> Unit = {}) {
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            val screenBackCanvas = imageBuilder.screenBackCanvas
            if (!drawDirtyChanges) {
                if (updateScreenBackWithDirtyChanges) screenBackCanvas.drawBitmap(
                        imageBuilder.dirtyChangesBitmap,
                        drawMatrix)
                else {
                    drawBackWithCheckers(screenBackCanvas)
                    imageBuilder.drawUntilCurrentLayer(screenBackCanvas)
                }
            }

            // With both layer flags on, the cached bitmap is copied; otherwise the background is
            // redrawn and lower layers are added only when drawBackAndFrontLayers is set.
            if (drawBackAndFrontLayers && drawCurrentLayer) canvas.drawBitmap(imageBuilder.screenBackBitmap)
            else {
                drawBackWithCheckers(canvas)
                if (drawBackAndFrontLayers) imageBuilder.drawUntilCurrentLayer(canvas, false)
            }

            // Dirty changes are drawn above the lower layers and below the later layers.
            if (drawDirtyChanges) canvas.drawBitmap(imageBuilder.dirtyChangesBitmap, drawMatrix)
            if (drawBackAndFrontLayers) imageBuilder.drawAfterCurrentLayer(canvas)
            // Runs last, so tool overlays appear above every layer.
            additionalDraw(canvas)
            holder.unlockCanvasAndPost(canvas)
        }
    }

    fun updateState(updateScreenBackWithDirtyChanges: Boolean = false,
                    invalidateBuiltImage: Boolean = true,
                    invalidatePreview: Boolean = true) {
        if (invalidateBuiltImage) getCurrentImageContainer().invalidateBuiltImageCache()
        // Clears isCropped on the selected layer container unless invalidatePreview is false.
        if (invalidatePreview) getCurrentImageContainer().selectedLayerContainer.isCropped = false

        val currentDrawer = compoundToolsContainer.getCurrentDrawer()
        if (currentDrawer != null) currentDrawer.updateScreen()
        else updateScreen(updateScreenBackWithDirtyChanges = updateScreenBackWithDirtyChanges)

        // The activity is notified only after the screen has been redrawn.
        activity.onStateChanged()
    }


    /**
     * Used after navigation and layer changes that keep pixels, so neither cache is invalidated.
     */
    fun updateStateNoChanges() {
        updateState(invalidateBuiltImage = false, invalidatePreview = false)
    }

    fun selectLayer(position: Int) {
        val layerContainer = getCurrentImageContainer().layerContainers[position]
        val layer = layerContainer.layer
        val hasToBeMadeVisible = !layer.isVisible
        // A hidden layer is made visible in a realm transaction before it is selected.
        if (hasToBeMadeVisible) layer.transaction { isVisible = true }

        getCurrentImageContainer().selectLayer(position)
        imageBuilder.recalculateBackAndFrontLayerCaches()
        // The built image is invalidated only when visibility changed, since only then does the
        // composed picture differ.
        updateState(invalidateBuiltImage = hasToBeMadeVisible, invalidatePreview = false)
    }
    // endregion

    fun setBrush(brushType: BrushType) = brushContainer.setDrawer(brushType)

    /**
     * latestColors[1] is read after addLatestColor has recorded the new color, and that entry is
     * shown on the mini button.
     */
    fun setColor(newColor: Int) {
        colorPicker.addLatestColor(newColor)
        brushContainer.setColor(newColor)
        activity.updateColorButton(newColor)
        activity.updateMiniColorButton(colorPicker.latestColors[1])
    }

    /**
     * With a 2x scale and no translation, screen point (100, 50) maps to picture point (50, 25).
     */
    fun getScaledCoord(x: Float, y: Float): PointF {
        val arr = floatArrayOf(x, y)
        getInverseDrawMatrix().mapPoints(arr)
        return PointF(arr[0], arr[1])
    }

    /**
     * Same mapping as getScaledCoord; the pressure is passed through unchanged.
     */
    fun getScaledCoordPressured(x: Float, y: Float, pressure: Float): PressurePoint {
        val arr = floatArrayOf(x, y)
        getInverseDrawMatrix().mapPoints(arr)
        return PressurePoint(arr[0], arr[1], pressure)
    }

    companion object {
        private const val TAG = "DrawingSurfaceView"
    }
}
