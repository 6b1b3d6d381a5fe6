/*
 * Exports the current spine animation to a GIF or MP4 file by replaying it frame by frame on a
 * background thread. createGifOrVideo first scans one pass of the animation to find the
 * world-space bounding box of every visible attachment. It scales that box to the preferred size,
 * then steps through time at the frame delay and draws the slots, and optionally a signature, into
 * one reused bitmap. Each frame is handed to an Encoder, which hides either a video FrameBuilder
 * or a BurstLinker GIF writer behind nextFrame and release. The data holder's animation time is
 * changed during export and restored when the frame loop ends, is cancelled or throws.
 */
package com.veltevio.animator.editors.spineEditor.gifEncoder

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.widget.Toast
import com.bilibili.burstlinker.BurstLinker
import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.adapters.spine.TimelineAdapter
import com.veltevio.animator.editors.drawUtils.BorderRect
import com.veltevio.animator.editors.drawUtils.clear
import com.veltevio.animator.editors.spineEditor.SlotDrawer
import com.veltevio.animator.editors.spineEditor.SpineSurfaceView
import com.veltevio.animator.preferences.GifPreferences
import com.homesoft.encoder.FrameBuilder
import com.homesoft.encoder.MuxerConfig
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Exports for one surface view; activity and slotDrawer are read through that view on every access
 * rather than stored.
 */
class SpineGifEncoder(val surfaceView: SpineSurfaceView) {

    private val activity: SpineEditorActivity
        get() = surfaceView.activity
    private val slotDrawer: SlotDrawer
        get() = surfaceView.slotDrawer
    private val border = BorderRect()
    /**
     * Built during construction through the activity getter, so surfaceView.activity must already
     * be set when this class is created; SignatureDrawer reads it as well.
     */
    val gifPreferences = GifPreferences(activity)
    private val signatureDrawer = SignatureDrawer()

    /**
     * Returns silently when there is no current animation and shows a toast when the length is
     * zero. Otherwise it shows a progress dialog and does the work on a daemon thread. onSuccess
     * runs on the UI thread only after a finished export, never after a cancel or an error.
     */
    fun createGifOrVideo(file: File, isVideo: Boolean, onSuccess: () -> Unit) {
        with(surfaceView.animationDataHolder) {
            val animContainer = currentAnimationContainer ?: return
            // Saved so the editor's pose can be restored after export.
            val initialAnimationTime = animationTime

            // One pass lasts until the latest keyframe across all bone timelines, or 0 when there
            // are no timelines.
            val singleAnimDuration = animContainer.boneTimelines.values
                    .map { it.getLastTime() }
                    .maxOrNull() ?: 0

            var animDuration = singleAnimDuration

            // a looped video plays the animation four times
            if (isVideo && gifPreferences.loopVideo) {
                animDuration *= 4
            }

            if (animDuration == 0) {
                Toast.makeText(activity, R.string.toast_empty_animation, Toast.LENGTH_SHORT).show()
                return
            }

            val targetSize = gifPreferences.gifSize
            val fps = gifPreferences.frameRate
            val bitrate = gifPreferences.bitrate
            val useSignature = gifPreferences.useSignature
            val backgroundColor = gifPreferences.backgroundColor
            val pixelMode = gifPreferences.pixelMode

            // Integer milliseconds per frame, e.g. 24 fps gives 41 ms, so the real rate is
            // slightly above the preference.
            val delay = 1000 / fps
            val checkTime = TimelineAdapter.TIMESTAMP_PRECISION
            // Used only as the progress bar maximum.
            val frames = animDuration / delay

            // Set by the dialog's button on the UI thread and checked by the worker at the start
            // of each frame, so a cancel takes effect between frames.
            var wasCancelled = false
            val pd = ProgressDialog(activity)
            pd.apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                val exportTo = if (isVideo) "mp4" else "gif"
                setTitle("Export to $exportTo")
                max = frames
                progress = 0
                // Back and outside touches do not close the dialog; only the button or the
                // worker's dismiss and cancel calls do.
                setCancelable(false)
                setButton(ProgressDialog.BUTTON_POSITIVE, activity.getString(android.R.string.cancel)) { _, _ ->
                    wasCancelled = true
                }
                show()
            }

            // Everything in this block runs off the UI thread; any throwable ends up as a toast.
            runThreadWithTryCatch(pd) {
                // bounding box of all visible attachments over the whole animation
                var minX = Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                // Negative MAX_VALUE is the lowest float, whereas Float.MIN_VALUE is the smallest
                // positive one.
                var maxX = -Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE

                // Only one pass is scanned at timestamp precision, because a looped video repeats
                // the same poses.
                for (time in 0..singleAnimDuration step checkTime) {
                    animationTime = time
                    // Bones must be recomputed after each time change so the absolute matrices
                    // below match that time.
                    updateAllBonesFromTimeline()
                    spineDataHolder.visibleSlotContainers.forEach {
                        val attachment = it.selectedAttachment
                        // The attachment's local rectangle is mapped into world space, so rotated
                        // attachments contribute their rotated corners.
                        border.setFromSize(attachment.width, attachment.height)
                        border.applyMatrix(attachment.absoluteTransformMatrix)

                        minX = minOf(minX, border.getMinX())
                        minY = minOf(minY, border.getMinY())
                        maxX = maxOf(maxX, border.getMaxX())
                        maxY = maxOf(maxY, border.getMaxY())
                    }
                }

                val areaWidth = maxX - minX
                val areaHeight = maxY - minY
                // Fits the longer side to the target size, e.g. an area of 400x200 with a target
                // of 300 gives scale 0.75 and a 300x150 bitmap.
                val scale = targetSize.toFloat() / max(areaWidth, areaHeight)

                var resultHeight = (areaHeight * scale).toInt()
                var resultWidth = (areaWidth * scale).toInt()

                // video encoder needs even dimensions
                if (isVideo) {
                    // Adds one only when odd, e.g. 151 becomes 152, while 150 stays the same.
                    resultWidth += resultWidth % 2
                    resultHeight += resultHeight % 2
                }

                val result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                // This second canvas keeps no scale or translation, so the signature is placed in
                // bitmap pixels.
                val signatureCanvas = Canvas(result)

                // Scale then translate maps world point (minX, minY) to pixel (0, 0), because the
                // translation is applied in scaled units.
                canvas.scale(scale, scale)
                canvas.translate(-minX, -minY)
                signatureDrawer.setup(areaWidth * scale, areaHeight * scale)

                // Creating a VideoEncoder already starts its FrameBuilder.
                val encoder = if (isVideo) VideoEncoder(activity, resultWidth, resultHeight, file, fps, bitrate) else GifEncoder(resultWidth, resultHeight, file, delay)

                try {
                    // Inclusive range, so a frame at exactly animDuration is also encoded.
                    for (time in 0..animDuration step delay) {
                        // Wraps looped time back into one pass, e.g. a pass of 1000 ms at time
                        // 2500 gives 500; singleAnimDuration is nonzero here because animDuration
                        // was checked.
                        val animTime = time % singleAnimDuration
                        if (wasCancelled) {
                            animationTime = initialAnimationTime
                            updateAllBonesFromTimeline()
                            encoder.release()
                            activity.runOnUiThread { pd.dismiss() }
                            return@runThreadWithTryCatch
                        }

                        // The bitmap is reused, so each frame starts from the background colour.
                        canvas.clear(backgroundColor)
                        animationTime = animTime
                        updateAllBonesFromTimeline()
                        spineDataHolder.visibleSlotContainers.forEach {
                            slotDrawer.drawSlot(it, canvas, false, !pixelMode)
                        }

                        if (useSignature) {
                            signatureDrawer.draw(signatureCanvas)
                        }

                        // The same bitmap is redrawn for the next frame after this call returns.
                        encoder.nextFrame(result)

                        pd.progress++
                    }
                } catch (error: Throwable) {
                    // A failed frame releases the encoder and restores the pose too, before the
                    // error is shown.
                    encoder.release()
                    animationTime = initialAnimationTime
                    updateAllBonesFromTimeline()
                    // Rethrown so runThreadWithTryCatch logs it and shows the toast.
                    throw error
                }

                // The finished path releases the encoder before reporting success.
                encoder.release()
                animationTime = initialAnimationTime
                updateAllBonesFromTimeline()

                activity.runOnUiThread {
                    pd.dismiss()
                    onSuccess()
                }
            }
        }
    }

    /**
     * Inline with crossinline because action is called inside the thread lambda, where non-local
     * returns are not allowed. A daemon thread does not keep the process alive. Any throwable
     * cancels the dialog, is logged and shown as a toast, with a fallback text when it has no
     * message.
     */
    private inline fun runThreadWithTryCatch(pd: ProgressDialog, crossinline action: () -> Unit) {
        thread(isDaemon = true) {
            try {
                action()
            } catch (error: Throwable) {
                activity.runOnUiThread {
                    pd.cancel()
                    Log.e(TAG, "Error while encoding: ", error)
                    val errorMessage = error.message ?: "Some error occurred"
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * nextFrame is called once per frame in time order, and release once when encoding stops.
     */
    private interface Encoder {
        fun nextFrame(bitmap: Bitmap)

        fun release()
    }

    private class VideoEncoder(
            context: Context,
            width: Int,
            height: Int,
            file: File,
            fps: Int,
            bitrate: Int
    ) : Encoder {
        val frameBuilder: FrameBuilder

        init {
            val muxerConfig = MuxerConfig(file, width, height, fps = fps, bitRate = bitrate)
            frameBuilder = FrameBuilder(context, muxerConfig, null)
            frameBuilder.start()
        }

        override fun release() {
            // The codec is released before the muxer.
            frameBuilder.releaseVideoCodec()
            frameBuilder.releaseMuxer()
        }

        override fun nextFrame(bitmap: Bitmap) {
            frameBuilder.createFrame(bitmap)
        }
    }

    /**
     * Every frame is shown for the same delay in milliseconds.
     */
    private class GifEncoder(
            width: Int,
            height: Int,
            file: File,
            private val delay: Int
    ) : Encoder {

        val burstLinker = BurstLinker().apply {
            // The GIF writer is opened with BurstLinker.CPU_COUNT worker threads.
            init(width, height, file.absolutePath, BurstLinker.CPU_COUNT)
        }

        override fun nextFrame(bitmap: Bitmap) {
            // 4 is the quantizer mode passed to BurstLinker
            burstLinker.connect(bitmap, 4, 0, delay)
        }

        override fun release() {
            burstLinker.release()
        }
    }

    /**
     * Inner so it can read gifPreferences; setup must run before draw, or empty text is drawn at
     * the origin.
     */
    private inner class SignatureDrawer {
        private val firstLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val secondLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

        private var firstLine = ""
        private var secondLine = ""
        private var firstPosX = 0f
        private var firstPosY = 0f
        private var secondPosX = 0f
        private var secondPosY = 0f

        fun draw(canvas: Canvas) = with(canvas) {
            drawText(firstLine, firstPosX, firstPosY, firstLinePaint)
            drawText(secondLine, secondPosX, secondPosY, secondLinePaint)
        }

        fun setup(width: Float, height: Float) {
            firstLine = gifPreferences.signature.firstLine
            secondLine = gifPreferences.signature.secondLine

            // Size is derived from the truncated output width.
            val fontSize = gifPreferences.signature.getFontSize(width.toInt())

            firstLinePaint.color = gifPreferences.signature.firstColor
            firstLinePaint.typeface = gifPreferences.signature.typeface
            firstLinePaint.textSize = fontSize

            secondLinePaint.color = gifPreferences.signature.secondColor
            secondLinePaint.typeface = gifPreferences.signature.typeface
            secondLinePaint.textSize = fontSize

            // A third of the font size serves as the margin from the side edge.
            val oneThirdFont = fontSize / 3f
            val firstLineWidth = firstLinePaint.measureText(firstLine)
            val secondLineWidth = secondLinePaint.measureText(secondLine)

            when (gifPreferences.signature.position) {
                GifPreferences.SignaturePosition.LEFT_BOTTOM -> {
                    firstPosX = oneThirdFont
                    secondPosX = oneThirdFont
                    // Bottom baselines sit 1.5 and 0.5 font sizes above the bottom, e.g. a height
                    // of 150 and a font of 12 give 132 and 144.
                    firstPosY = height - 1.5f * fontSize
                    secondPosY = height - 0.5f * fontSize
                }
                GifPreferences.SignaturePosition.RIGHT_BOTTOM -> {
                    // Each line is measured separately so both end one margin from the right edge,
                    // e.g. a width of 300, text 80 wide and a font of 12 give x = 216.
                    firstPosX = width - firstLineWidth - oneThirdFont
                    secondPosX = width - secondLineWidth - oneThirdFont
                    firstPosY = height - 1.5f * fontSize
                    secondPosY = height - 0.5f * fontSize
                }
                GifPreferences.SignaturePosition.LEFT_TOP -> {
                    firstPosX = oneThirdFont
                    secondPosX = oneThirdFont
                    // Top baselines sit one and two font sizes below the top edge.
                    firstPosY = fontSize * 1f
                    secondPosY = fontSize * 2f
                }
                GifPreferences.SignaturePosition.RIGHT_TOP -> {
                    firstPosX = width - firstLineWidth - oneThirdFont
                    secondPosX = width - secondLineWidth - oneThirdFont
                    firstPosY = fontSize * 1f
                    secondPosY = fontSize * 2f
                }
            }
        }
    }

    companion object {
        private const val TAG = "SpineGifEncoder"
    }
}
