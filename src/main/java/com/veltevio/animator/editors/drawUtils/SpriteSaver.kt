/*
 * Builds a horizontal sprite strip from an animation's frames by decoding each frame's image file
 * and drawing it side by side. It then writes the strip as PNG to the sprite file and marks the
 * animation saved.
 */
package com.veltevio.animator.editors.drawUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.veltevio.animator.model.Animation
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.realmUtils.transaction

object SpriteSaver {

    fun saveSprite(anim: Animation, assetRepo: AssetRepo) {
        val frSize = anim.width
        val resBitmap = Bitmap.createBitmap(anim.frames.size * frSize, anim.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resBitmap)
        canvas.clear()

        anim.frames.map { it.imageReq.builtImageReq.getFile(assetRepo.assetsDir) }
            .forEachIndexed { i, file ->
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                // Frame i starts at x = i * width, so width 64 puts frame 2 at x 128.
                canvas.drawBitmap(bitmap, (frSize * i).toFloat(), 0f, null)
            }
        val resFile = anim.spriteImageReq.getFile(assetRepo.assetsDir)
        resFile.outputStream().use { resBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        anim.transaction {
            spriteSaved = true
        }
    }
}
