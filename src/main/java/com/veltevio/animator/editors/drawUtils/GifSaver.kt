/*
 * Writes an Animation's frames to a GIF file through BurstLinker, at the animation's size and
 * frame rate. Each frame image is decoded from the asset folder and drawn onto one reused canvas
 * cleared to white. That turns transparent pixels white. The canvas is then handed to the encoder
 * in frame order.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.bilibili.burstlinker.BurstLinker
import com.veltevio.animator.model.Animation
import com.veltevio.animator.repository.AssetRepo
import java.io.File

object GifSaver {
    fun saveGif(anim: Animation, outputFile: File, assetRepo: AssetRepo) {
        val linker = BurstLinker()
        linker.init(
            anim.width,
            anim.height,
            outputFile.absolutePath,
            BurstLinker.CPU_COUNT  // Thread Number
        )
        // Whole milliseconds per frame. Example: fps 12 gives 1000 / 12 = 83 ms.
        val delay = (1000 / anim.fps).toInt()

        val cacheBitmap = Bitmap.createBitmap(
            anim.width,
            anim.height,
            Bitmap.Config.ARGB_8888
        )
        val cacheCanvas = Canvas(cacheBitmap)
        val frameFiles = anim.frames.map {
            it.imageReq.builtImageReq.getFile(assetRepo.assetsDir)
        }
        try {
            for (file in frameFiles) {
                val bitmap = BitmapFactory.decodeFile(file.toString())
                cacheCanvas.clear(Color.WHITE)
                // Each frame is drawn unscaled at the top left, so parts larger than the animation
                // are cut off.
                cacheCanvas.drawBitmap(bitmap)
                linker.connect(
                    cacheBitmap,
                    4,
                    0,
                    delay
                )
            }
        } finally {
            // Runs after every frame in anim.frames has been connected in order, or after an error.
            linker.release()
        }
    }
}
