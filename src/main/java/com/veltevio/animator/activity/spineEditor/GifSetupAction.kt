/*
 * Exports the current animation as a GIF or MP4. It stops playback, builds a title and picks a
 * cache file, then has the encoder write the file and opens the matching export dialog in its
 * callback.
 */
package com.veltevio.animator.activity.spineEditor

import com.veltevio.animator.dialog.showExportGifDialog
import com.veltevio.animator.dialog.showExportVideoDialog
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationContainer
import java.io.File

internal class GifSetupAction(
    private val activity: SpineEditorActivity
) : (Boolean) -> Unit {

    override operator fun invoke(isVideo: Boolean) {
        // A current animation container is required; the non-null assertion throws if none is set.
        val container: SpineAnimationContainer = activity.surfaceView.animationDataHolder.currentAnimationContainer!!
        activity.isAnimationPlaying = false

        // With exactly one animation the title is the spine name alone, e.g. "Hero"; with more it
        // becomes "Hero - Walk".
        val title: String = if (activity.surfaceView.animationDataHolder.animationContainers.size == 1) {
            activity.spine.name
        } else {
            activity.spine.name + " - " + container.spineAnimation.name
        }
        // Fixed names mean every export of the same kind reuses one cache path.
        val fileName = if (isVideo) "temp.mp4" else "temp.gif"
        val gifFile: File = activity.assetRepo.repo.getCacheDir().resolve(fileName)

        // The dialog opens only from the encoder's callback, so it receives the file after the
        // encoder has run.
        activity.surfaceView.spineGifEncoder.createGifOrVideo(gifFile, isVideo) {
            if (isVideo) {
                activity.showExportVideoDialog(gifFile, title)
            } else {
                activity.showExportGifDialog(gifFile, title)
            }
        }
    }
}
