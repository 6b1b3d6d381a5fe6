/*
 * Shows one spine asset's preview image and name, lets the user rename it, and opens either the
 * spine editor or the drawing editor for it. onCreate must run first: it reads the project name
 * and asset id from the intent, builds projectRepo, and loads the spine that every handler here
 * uses. Both editor launches go through the same pattern, registering a callback that reloads the
 * preview from imageFile once the started activity returns. projectRepo belongs to this activity
 * and is closed in onDestroy.
 */
package com.veltevio.animator.activity.spine

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import com.veltevio.animator.R
import com.veltevio.animator.activity.DrawingActivity
import com.veltevio.animator.activity.DrawingSetup
import com.veltevio.animator.editors.drawingEditor.showPictureSizeDialog
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.realmUtils.transaction
import java.io.File
import kotlinx.android.synthetic.main.activity_spine_info.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast

class SpineInfoActivity : SomeUsefulActivity() {

    lateinit var imageFile: File
    lateinit var projectName: String
    lateinit var projectRepo: ProjectRepo
    lateinit var spine: Spine
    /**
     * The lazy AssetRepo reads projectRepo on first use, so nothing may touch assetRepo before
     * onCreate assigns projectRepo.
     */
    val assetRepo by lazy { AssetRepo(projectRepo) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spine_info)
        projectName = intent.getStringExtra("projectName")
        projectRepo = ProjectRepo(repo, projectName)
        // -1 is the default when the extra is missing, so a caller that omits assetId makes this
        // activity throw instead of loading a wrong spine.
        val spineId = intent.getLongExtra("assetId", -1)
        if (spineId == -1L) throw IllegalStateException("Not received assetId in spine activity.")
        spine = assetRepo.findSpineById(spineId)

        // The file path is resolved once; updateImageFile re-reads this same path, so edits
        // written to it by the editors show up after they return.
        imageFile = spine.previewReq.getFile(assetRepo.assetsDir)
        updateImageFile()

        tvName.text = spine.name
        tvName.setUnderline()
        tvName.setOnClickListener {
            enterNameAlert(
                this, "Enter spine name:", spine.name
            ) { newName ->
                if (!assetRepo.isAssetNameUnique(newName)) {
                    toast("Name $newName is already used.")
                    return@enterNameAlert false
                } else {
                    // The rename is written inside a transaction on the spine, and only then is
                    // the label updated, so the label and the stored name stay in step.
                    spine.transaction { name = newName }
                    tvName.text = newName
                    return@enterNameAlert true
                }
            }
        }
        btnBack.setOnClickListener {
            finish()
        }


        llRigging.setOnClickListener {
            // Register the result callback under the current request code, then advance the counter
            activityHelper.apply {
                val callback: (Int, Intent?) -> Unit = { _, _ ->
                    updateImageFile()
                }
                // The request code passed to the started activity is the same key used in the map,
                // which lets the result reach this callback; incrementing afterwards gives the
                // next launch a fresh key.
                _resultsMap[_requestCounter] = callback
                AnkoInternals.internalStartActivityForResult(
                    activity,
                    SpineEditorActivity::class.java,
                    _requestCounter,
                    arrayOf("projectName" to projectName, "spineId" to spine.id)
                )
                _requestCounter++
            }
        }
        llDrawing.setOnClickListener {
            createOrOpenUncroppedImage()
        }
    }

    private fun updateImageFile() {
        if (imageFile.exists()) {
            ivSpine.setImageBitmap(
                BitmapFactory.decodeFile(imageFile.absolutePath)
            )
        } else {
            ivSpine.setImageDrawable(
                getDrawable(R.drawable.rounded_rectangle)
            )
        }

    }

    private fun createOrOpenUncroppedImage() {
        // With no layers, the uncropped image has never been set up, so the user picks a size (and
        // possibly a bitmap) first.
        if (spine.uncroppedImageReq.layers.isEmpty()) {
            showPictureSizeDialog(this) { drawWidth, drawHeight, bitmap ->
                assetRepo.transaction {
                    initLayeredImage(
                        spine.uncroppedImageReq, drawWidth, drawHeight, bitmap = bitmap
                    )
                }
                openDrawingEditor()
            }
        } else {
            openDrawingEditor()
        }
    }

    private fun openDrawingEditor() {
        val drawingSetup = DrawingSetup(
            imageId = spine.uncroppedImageReq.id,
            projectName = projectName,
            drawConfigId = spine.uncroppedImageDrawConfigReq.id,
            name = spine.name,
            spineId = spine.id
        )
        // Register the result callback under the current request code, then advance the counter
        activityHelper.apply {
            val callback: (Int, Intent?) -> Unit = { _, _ ->
                updateImageFile()
            }
            _resultsMap[_requestCounter] = callback
            AnkoInternals.internalStartActivityForResult(
                activity,
                DrawingActivity::class.java,
                _requestCounter,
                arrayOf("drawingSetup" to drawingSetup)
            )
            _requestCounter++
        }
    }

    override fun onDestroy() {
        // The repository is closed before super.onDestroy, after which no handler here may use it.
        projectRepo.close()
        super.onDestroy()
    }

}
