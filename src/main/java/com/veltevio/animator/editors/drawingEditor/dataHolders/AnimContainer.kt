/*
 * Holds one ImageContainer per animation frame, in frame order, and tracks which frame is being
 * edited. The size, canvas and current image of the DrawingContainer interface all come from that
 * frame's container. Adding or deleting a frame changes the stored frame list inside a transaction
 * and the in-memory list at the same index, so the two stay aligned. Each frame change, and each
 * saveAll that writes anything, sets spriteSaved to false.
 */
package com.veltevio.animator.editors.drawingEditor.dataHolders

import android.graphics.Bitmap
import com.veltevio.animator.model.Animation
import com.veltevio.animator.model.Frame
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.realmUtils.transaction

class AnimContainer(
    val animation: Animation,
    backgroundColor: Int, assetRepo: AssetRepo
) : DrawingContainer {

    val imageContainers: MutableList<ImageContainer> = animation.frames.map {
        ImageContainer(it.imageReq, backgroundColor, assetRepo)
    }.toMutableList()

    /**
     * Editing starts on the last frame, and setFramePosition can move it afterwards.
     */
    var currentFramePosition: Int = imageContainers.lastIndex
        private set

    val assetRepo: AssetRepo = assetRepo

    val backgroundColor: Int = backgroundColor

    fun addFrame(duplicate: Boolean) {
        // The current layered image is taken before saving so it can be passed on as the source
        // for the duplicated frame.
        val previousImage = if (duplicate) getCurrentImage().layeredImage else null

        if (duplicate) {
            // we have to make sure that all changes made to the image
            // are saved before adding a new frame
            // otherwise the new frame and the previous one would not have all changes
            saveAll()
        }

        val frame = assetRepo.transaction {
            // The new frame goes right after the current one. For example, from position 2 it is
            // stored at 3, inserted into the list at 3, and position moves to 3, so editing
            // continues on the new frame.
            addNewFrame(animation, width, height, currentFramePosition + 1, previousImage)
        }

        val imgContainer = ImageContainer(frame.imageReq, backgroundColor, assetRepo)
        imageContainers.add(currentFramePosition + 1, imgContainer)
        currentFramePosition++

        animation.transaction {
            spriteSaved = false
        }
    }

    fun deleteCurrFrame() {
        // The only frame is never deleted, so there is always a current frame to index.
        if (getSize() == 1)
            return

        // The frame is read before it is removed from the list so it can still be handed to
        // removeFrame.
        val frame = getCurrentFrame()
        animation.transaction {
            frames.removeAt(currentFramePosition)
        }
        assetRepo.removeFrame(frame)
        imageContainers.removeAt(currentFramePosition)

        // Deleting in the middle keeps the position, which now points at the next frame. With 3
        // frames, deleting position 2 leaves size 2, so position drops to 1.
        if (currentFramePosition == getSize())
        // if we removed last frame
            currentFramePosition--

        animation.transaction {
            spriteSaved = false
        }
    }

    fun getCurrentFrame(): Frame = animation.frames[currentFramePosition]!!
    fun getCurrentImage(): ImageContainer = imageContainers[currentFramePosition]
    override val currentImageContainer: ImageContainer get() = getCurrentImage()

    override val height: Int get() = getCurrentImage().layeredImage.height

    fun getPreviousFrameImage(): Bitmap? {
        // The first frame has no previous frame.
        return if (currentFramePosition == 0)
            null
        else
            imageContainers[currentFramePosition - 1].builtImage
    }

    override val restorableCanvas: RestorableCanvas get() = getCurrentImage().restorableCanvas

    fun getSize(): Int = imageContainers.size

    override val width: Int get() = getCurrentImage().layeredImage.width

    fun nextFrame() {
        if (currentFramePosition < getSize() - 1)
            currentFramePosition++
    }

    fun prevFrame() {
        if (currentFramePosition > 0)
            currentFramePosition--
    }

    override fun saveAll(): Int {
        // Each image's saved count is summed, and the sprite is marked unsaved only when at least
        // one image wrote something.
        val savedCount = imageContainers.map { it.saveAll() }.sum()
        if (savedCount > 0) {
            animation.transaction {
                spriteSaved = false
            }
        }
        return savedCount
    }

    fun setFramePosition(position: Int) {
        // Out-of-range positions are ignored and leave the current frame unchanged.
        if (position >= getSize() || position < 0)
            return

        currentFramePosition = position
    }
}
