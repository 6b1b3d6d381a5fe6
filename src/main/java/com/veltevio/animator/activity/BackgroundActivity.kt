/*
 * Shows and edits one background asset of a project: onCreate builds the repositories from the
 * intent's project name, then either creates a new background or loads one by id, and wires up the
 * name label, the draw button and the preview image. Drawing is handed to DrawingActivity, and its
 * result reloads the preview from the image file on disk. finish reports the id of a newly created
 * background to the caller, and onDestroy closes the project repository. Resources, the menu
 * inflater and the base context are routed through Quarobex wrappers.
 */
package com.veltevio.animator.activity

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.MenuInflater

import com.veltevio.animator.R
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.editors.drawingEditor.showPictureSizeDialog
import com.veltevio.animator.model.Background
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.commonUtils.setVisible
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.realmUtils.transaction
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import kotlinx.android.synthetic.main.activity_background.*

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast

class BackgroundActivity : SomeUsefulActivity() {

    lateinit var background: Background
    lateinit var projectRepo: ProjectRepo

    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    /**
     * Built on first use, so it must not be touched before onCreate assigns projectRepo.
     */
    val assetRepo by lazy { AssetRepo(projectRepo) }
    val projectName by lazy {
        // Throws if the launching intent has no projectName extra.
        intent.getStringExtra("projectName")!!
    }
    val isNew by lazy {
        // Defaults to true when the createNew extra is absent, so a caller must pass false to open
        // an existing background.
        intent.getBooleanExtra("createNew", true)
    }

    /**
     * Resolved once, after background is assigned; the path stays cached for the life of the
     * activity.
     */
    val imageFile by lazy {
        background.imageReq.builtImageReq.getFile(assetRepo.assetsDir)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_background)
        projectRepo = ProjectRepo(repo, projectName)

        // A recreated screen opens the background it created before, saved in onSaveInstanceState.
        background = if (isNew && savedInstanceState == null) {
            assetRepo.createBackground()
        } else {
            // A saved id takes precedence over the intent's id; -1 means that neither one held an
            // id.
            val id = savedInstanceState?.getLong("assetId") ?: intent.getLongExtra("assetId", -1)
            if (id != -1L) {
                assetRepo.findBackgroundById(id)
            } else error("Not received assetId in background activity.")
        }

        tvName.text = background.name
        tvName.setUnderline()

        tvName.setOnClickListener {
            enterNameAlert("Enter asset name:", background.name) {
                // Returning false rejects a duplicate name and leaves the current name untouched;
                // true is returned only after the new name is stored and shown.
                if (!assetRepo.isAssetNameUnique(it)) {
                    toast("Name $it is already used.")
                    return@enterNameAlert false
                }
                background.transaction {
                    name = it
                }
                tvName.text = it
                return@enterNameAlert true
            }
        }

        btnDrawNew.setOnClickListener {
            showPictureSizeDialog(this) { width, height, bitmap ->
                if (bitmap != null) {
                    assetRepo.transaction {
                        initLayeredImage(background.imageReq, bitmap.width, bitmap.height, predefinedBitmap = bitmap)
                    }
                } else {
                    assetRepo.transaction {
                        initLayeredImage(background.imageReq, width, height)
                    }
                }
                // Each new drawing starts with a white background color in the draw config.
                background.drawConfigReq.transaction {
                    backgroundColor = Color.WHITE
                }

                openImageEditor()
            }
        }

        ivAsset.setOnClickListener {
            openImageEditor()
        }

        btnBack.setOnClickListener {
            finish()
        }

        // Without an image file on disk, the preview is hidden and the draw button is offered
        // instead.
        if (imageFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            updateImageView(bitmap)
        } else {
            ivAsset.setGone()
            btnDrawNew.setVisible()
        }
    }

    fun openImageEditor() {
        val helper = activityHelper
        val params = arrayOf("drawingSetup" to DrawingSetup(background.imageReq.id, projectName, background.drawConfigReq.id, background.name))
        // Registers the callback under the current counter, starts DrawingActivity with that same
        // value as the request code, then increments the counter so the next call gets a fresh
        // key. For example, with the counter at 3, the callback is stored under 3, the activity
        // starts with code 3, and the counter is left at 4. The callback ignores its first
        // argument, reloads the preview from imageFile and forwards the returned data as the
        // updateSpines result mark.
        helper._resultsMap[helper._requestCounter] = { _, data ->
            //reload image
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            updateImageView(bitmap)
            passResultMark("updateSpines", data)
        }
        AnkoInternals.internalStartActivityForResult(helper.activity, DrawingActivity::class.java, helper._requestCounter, params)
        helper._requestCounter = helper._requestCounter + 1
    }

    private fun updateImageView(bitmap: Bitmap) {
        ivAsset.setImageBitmap(bitmap)
        ivAsset.setVisible()
        btnDrawNew.setGone()
    }


    override fun finish() {
        // Only a newly created background returns RESULT_OK with its createdId plus the
        // accumulated result marks; an opened background sets no result here.
        if (isNew) {
            val data = resultMarks
            data.putExtra("createdId", background.id)
            setResult(Activity.RESULT_OK, data)
        }
        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a recreated screen reopen this same background instead of creating another one.
        outState.putLong("assetId", background.id)
    }

    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        projectRepo.close()
        super.onDestroy()
    }

    override fun getResources(): Resources {
        // Every resource lookup on this activity goes through the cached Quarobex wrapper.
        return quarobexGetResourcesWrapper(super.getResources())
    }

    // Caches the Quarobex-wrapped resources and rewraps them when the underlying instance changes
    private fun quarobexGetResourcesWrapper(resources: Resources): Resources {
        super.getResources()
        // The first call finds a null cache and wraps; later calls reuse the wrapper until
        // resources.hashCode() differs from the stored value.
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        return quarobexResources!!
    }

    override fun getMenuInflater(): MenuInflater {
        // A new wrapper is made on each call; nothing is cached here.
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    override fun attachBaseContext(newBase: Context) {
        // Quarobex is configured and initialized with newBase before the activity's base context
        // is set, and the activity is then attached to the wrapped context instead of newBase.
        Quarobex.preconfigure(24 * 60 * 60 * 1000, 4 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 4 * 60 * 60 * 1000, 0, 5 * 60 * 1000, 2048, 256 * 1024, true, false)
        Quarobex.init(newBase, QuarobexImpl.getInstance(), "QUAROBEX_APP_ID_PLACEHOLDER", "b:release")
        super.attachBaseContext(Quarobex.wrapContext(newBase, this))
    }

}
