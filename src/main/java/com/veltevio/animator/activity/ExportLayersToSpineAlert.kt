/*
 * Fills a confirm dialog that turns the current layered image into a new spine and opens it in the
 * spine editor. Cancel does nothing. OK saves, creates the spine from the drawing config, adds the
 * "updateSpines" result mark, finishes this activity and then starts the editor with the project
 * name and the new spine's id.
 */
package com.veltevio.animator.activity

import android.content.DialogInterface

import com.veltevio.animator.activity.spine.SpineEditorActivity
import com.veltevio.animator.utils.commonUtils.makeNameUnique

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

internal class ExportLayersToSpineAlert(val activity: DrawingActivity) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.apply {
            title = "Export to spine"
            message = "All visible layers will be exported to spine."

            negativeButton(android.R.string.cancel) {}
            positiveButton(android.R.string.ok) {
                activity.saveAll()
                // Names of the existing non-example spines, so that an image name already in use
                // is made unique before the spine is created.
                val usedSpineNames = activity.assetRepo.getNotExampleSpines().map { it.name }
                val spine = activity.assetRepo.spineRepo.createSpineFromLayeredImage(
                    activity.surfaceView.drawDataHandler.currentImageContainer.layeredImage,
                    usedSpineNames.makeNameUnique(activity.drawingSetup.imageName),
                    activity.drawConfig
                )
                activity.putResultMark("updateSpines")
                activity.finish()
                activity.startActivity<SpineEditorActivity>("projectName" to activity.drawingSetup.projectName, "spineId" to spine.id)
            }
        }
    }
}
