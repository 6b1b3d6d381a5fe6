/*
 * Stops playback, names the GIF after the spine and the current animation, and encodes it into a
 * temp file in the cache folder. When encoding finishes, the export dialog opens.
 */
package com.veltevio.animator.activity.spine

class GifSetupDialogAction(val activity: SpineEditorActivity): () -> Unit {
    override fun invoke() {
        // The !! throws if there is no current animation.
        val container = activity.surfaceView.animationDataHolder.currentAnimationContainer!!
        activity.isAnimationPlaying = false
        val suggestedName = activity.spine.name + "_" + container.spineAnimation.name
        // Every export reuses the same temp file name.
        val file = activity.assetRepo.repo.cacheDir.resolve("temp.gif")
        activity.surfaceView.spineGifEncoder.createGif(file, GifSetupExportAction(this, file, suggestedName))
    }
}
