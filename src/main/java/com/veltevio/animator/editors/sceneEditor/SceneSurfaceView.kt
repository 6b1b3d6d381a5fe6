/*
 * Displays a scene's background picture on a SurfaceView with pinch zoom and pan. The bitmap is
 * decoded once, from the built image file, when the view is constructed. The ScaleHandler is
 * created only in surfaceCreated, where the view's size is known, and it is refitted on each
 * surfaceChanged. Every touch goes to the handler, and its onScaleUpdate callback redraws the
 * frame and reports the scale to the activity.
 */
package com.veltevio.animator.editors.sceneEditor

import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.veltevio.animator.R
import com.veltevio.animator.activity.SceneActivity
import com.veltevio.animator.editors.drawingEditor.FitScreenScale
import com.veltevio.animator.editors.drawingEditor.ScaleDetectorCallback
import com.veltevio.animator.editors.drawingEditor.ScaleHandler

/**
 * Shows the scene: its background's built image at the scene's background scale, with pinch zoom
 * and pan.
 */
class SceneSurfaceView(val activity: SceneActivity) : SurfaceView(activity), ScaleDetectorCallback {
    private val backgroundColor = activity.getColor(R.color.backgroundLightGray)
    private val backgroundScale = activity.scene.backgroundScale.toFloat()
    private val backgroundImage = activity.scene.getBackgroundReq().imageReq
    private val backgroundBitmap = BitmapFactory.decodeFile(
            backgroundImage.builtImageReq.getFile(activity.assetRepo.assetsDir).absolutePath)
    /**
     * The scene size is the background image size times its scale, kept at least 1 even when a
     * tiny image or scale would round down to 0. For example, 800 wide at scale 0.5 gives 400.
     */
    private val sceneWidth get() = (backgroundImage.width * backgroundScale).toInt().coerceAtLeast(1)
    private val sceneHeight get() = (backgroundImage.height * backgroundScale).toInt().coerceAtLeast(1)

    private var scaleHandler: ScaleHandler? = null

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val fitScreenScale = FitScreenScale.fitCanvas(width, height, sceneWidth, sceneHeight)
                scaleHandler = ScaleHandler(this@SceneSurfaceView, activity, fitScreenScale, width, height)
                updateScreen()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                val scaleHandler = scaleHandler ?: return
                scaleHandler.fitScreenScale.updateFitCanvas(width, height, sceneWidth, sceneHeight)
                scaleHandler.reset(width, height)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })
    }

    fun resetScale() {
        scaleHandler?.reset(width, height)
    }

    override fun onScaleStart() {}

    override fun onScaleUpdate(scale: Float) {
        updateScreen()
        activity.updateScaleText(scale)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The view returns true for every event, so it keeps receiving the whole gesture even
        // before the handler exists.
        scaleHandler?.onTouchEvent(event)
        return true
    }

    fun updateScreen() {
        val scaleHandler = scaleHandler ?: return
        // lockCanvas returns null when the surface is unavailable, and then nothing is drawn.
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(backgroundColor)
        // decodeFile gives null when the file cannot be decoded; only the background colour is
        // shown then.
        if (backgroundBitmap != null) {
            canvas.save()
            // The camera matrix is concatenated before the background scale, so the bitmap is
            // first scaled into scene units and then mapped to the screen.
            canvas.concat(scaleHandler.drawMatrix)
            canvas.scale(backgroundScale, backgroundScale)
            canvas.drawBitmap(backgroundBitmap, 0f, 0f, null)
            canvas.restore()
        }
        holder.unlockCanvasAndPost(canvas)
    }
}
