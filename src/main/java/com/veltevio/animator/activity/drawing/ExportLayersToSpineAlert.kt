/*
 * Builds the confirmation dialog that turns the drawing's layers into a new spine. Cancel only
 * closes it. OK saves everything and creates the spine from the current layered image. It then
 * marks the result so the caller reloads its spines, closes this screen and opens the spine editor
 * on the new spine.
 */
package com.veltevio.animator.activity.drawing

import android.content.DialogInterface
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.utils.commonUtils.makeNameUnique
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.startActivity

internal class ExportLayersToSpineAlert(private val activity: DrawingActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Export to spine"
        builder.message = "All visible layers will be exported to spine."
        builder.negativeButton(android.R.string.cancel){
        }
        builder.positiveButton(android.R.string.ok){
                activity.saveAll()
                // The image name is kept when free among the non-example spines; otherwise, e.g.,
                // Sky becomes Sky 2 or the next free number.
                val spine = activity.assetRepo.spineRepo.createSpineFromLayeredImage(
                        activity.surfaceView.drawDataHandler.getCurrentImageContainer().layeredImage,
                        activity.assetRepo.notExampleSpines.map{it.name}
                                .makeNameUnique(activity.drawingSetup.imageName),
                        activity.drawConfig
                )

                activity.putResultMark("updateSpines")
                activity.finish()
                activity.startActivity<SpineEditorActivity>(
                        "projectName" to activity.drawingSetup.projectName,
                        "spineId" to spine.id
                )
            }
        }
    }
