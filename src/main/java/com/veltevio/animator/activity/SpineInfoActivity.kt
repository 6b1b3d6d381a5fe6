/*
 * Shows one spine asset's preview image and name, lets the user rename it, and opens either the
 * drawing editor for its uncropped image or the spine editor. The project name and asset id come
 * from intent extras and are used to build a ProjectRepo, an AssetRepo on top of it, and then to
 * look up the spine and its preview file. Each editor is launched with a result callback that
 * reloads the preview when it returns. In tutorial mode the two editors are chained, drawing first
 * and then rigging, and the activity finishes once rigging succeeds. The Quarobex library wraps
 * the base context, the resources and the menu inflater.
 */
package com.veltevio.animator.activity

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MenuInflater
import android.widget.Toast

import com.veltevio.animator.R
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.drawingEditor.showPictureSizeDialog
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.tutorial.tutorialViewBuilder
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.getBitmapFromDrawable
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.realmUtils.transaction
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import java.io.File

import kotlinx.android.synthetic.main.activity_spine_info.*

import org.jetbrains.anko.internals.AnkoInternals

class SpineInfoActivity : SomeUsefulActivity() {

	//────────── stuff ──────────
	private val isTutorial by lazy { intent.getBooleanExtra("isTutorial", false) }

	//────────── localization ──────────
	private var quarobexResources: Resources? = null
	/**
	 * Hash of the Resources instance the cached wrapper was built from, compared on every
	 * getResources call to decide whether to rebuild the wrapper.
	 */
	private var quarobexResourcesHash = 0

	//────────── Repositories ──────────
	lateinit var projectName  : String
	lateinit var projectRepo  : ProjectRepo
	/**
	 * Lazy so it is built on first use, which must come after onCreate assigns projectRepo;
	 * touching it earlier throws UninitializedPropertyAccessException.
	 */
	val assetRepo: AssetRepo by lazy { AssetRepo(projectRepo) }

	//────────── about object ──────────
	lateinit var spine : Spine
	/**
	 * Set once in onCreate; the editors may rewrite this file's content, so updateImageFile reads
	 * it again after each one returns.
	 */
	lateinit var imageFile: File

	/**
	 * Quarobex is configured and initialised before the base context is attached, so the context
	 * the activity ends up with is the wrapped one.
	 */
	override fun attachBaseContext(context: Context) {
		Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
		Quarobex.init(context, QuarobexImpl.getInstance(), "YOUR_QUAROBEX_APP_ID", "b:release")
		super.attachBaseContext(Quarobex.wrapContext(context, this))
	}

	/**
	 * Every resource lookup goes through the cached Quarobex wrapper instead of the raw instance.
	 */
	override fun getResources(): Resources = quarobexGetResourcesWrapper(super.getResources())

	// Caches the wrapped resources until the underlying instance changes
	private fun quarobexGetResourcesWrapper(resources: Resources): Resources {
		super.getResources()
		// The wrapper is rebuilt when nothing is cached yet or when the underlying instance's hash
		// no longer matches the stored one; otherwise the cached wrapper is returned.
		if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
			quarobexResources = Quarobex.wrapResources(resources)
			quarobexResourcesHash = resources.hashCode()
		}
		return quarobexResources!!
	}

	override fun getMenuInflater(): MenuInflater = Quarobex.wrapMenuInflater(this, super.getMenuInflater())

	//────────── begin ──────────
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_spine_info)
		//────────── get argumnets from intent ──────────
		projectName = intent.getStringExtra("projectName")!!
		projectRepo = ProjectRepo(repo, projectName)
		val spineId = intent.getLongExtra("assetId", -1)
		// A missing extra falls back to -1, which is treated as fatal here so that no lookup runs
		// with an invalid id.
		if (spineId == -1L) throw IllegalStateException("Not received assetId in spine activity.")

		//────────── inflate spine data ──────────
		spine = assetRepo.findSpineById(spineId)
		imageFile = spine.previewReq.getFile(assetRepo.assetsDir)
		// Must run after imageFile is assigned, because it reads that file.
		updateImageFile()
		tvName.text = spine.name
		tvName.setUnderline()

		//────────── listeners ──────────
		tvName.setOnClickListener {
			// The new name is written only if no other asset already uses it. The lambda returns
			// true on success and false after showing a toast, which reports the outcome back to
			// enterNameAlert.
			enterNameAlert(R.string.alert_enter_spine_name, spine.name){ newName ->
				if(assetRepo.isAssetNameUnique(newName)){
					//todo common function for changing name?
					spine.transaction {
						name = newName
					}
					tvName.text = newName
					return@enterNameAlert true
				} else {
					Toast.makeText(this, getString(R.string.toast_name_already_used, newName), Toast.LENGTH_SHORT).show()
					return@enterNameAlert false
				}
			}
		}
		btnBack.setOnClickListener { finish() }
		llRigging.setOnClickListener { openSpineEditor() }
		llDrawing.setOnClickListener { createOrOpenUncroppedImage() }

		//────────── start tutorial ──────────
		startTutorial()
	}

	override fun onDestroy() {
		Quarobex.unregisterReceiver(this)
		// The repository is closed before super.onDestroy, and nothing touches it after this
		// point.
		projectRepo.close()
		super.onDestroy()
	}

	//────────── open activities ──────────
	private fun createOrOpenUncroppedImage(){
		// An empty layer list means the uncropped image was never created. The size dialog then
		// initialises it inside a transaction before the editor opens; otherwise the existing
		// image is opened directly.
		if(spine.uncroppedImageReq.layers.isEmpty()){
			showPictureSizeDialog(this) { width, height, bitmap ->
				assetRepo.transaction {
					initLayeredImage(spine.uncroppedImageReq, width, height, null, bitmap)
				}
				openDrawingEditor()
			}
		} else openDrawingEditor()
	}

	private fun openSpineEditor(forTutorial: Boolean = false) {
		val helper = activityHelper
		// The callback is stored under the current request counter before the launch, and the
		// counter is then incremented so each launch gets its own code. For example, counter 3
		// stores the callback at 3, starts the editor with code 3, and leaves the counter at 4. In
		// tutorial mode, RESULT_OK closes this screen.
		helper._resultsMap[helper._requestCounter] = { code, _ ->
			updateImageFile()
			if(forTutorial && code == Activity.RESULT_OK){
				finish()
			}
		}
		AnkoInternals.internalStartActivityForResult(
			helper.activity, SpineEditorActivity::class.java, helper._requestCounter,
			arrayOf("projectName" to projectName, "spineId" to spine.id, "isTutorial" to forTutorial)
		)
		helper._requestCounter = helper._requestCounter + 1
	}

	internal fun openDrawingEditor(forTutorial: Boolean = false) {
		val helper = activityHelper
		// Same request-code pattern as openSpineEditor; in tutorial mode, a RESULT_OK result
		// advances to the rigging step.
		helper._resultsMap[helper._requestCounter] = { code, _ ->
			updateImageFile()
			if(forTutorial && code == Activity.RESULT_OK) {
				continueTutorial()
			}
		}
		AnkoInternals.internalStartActivityForResult(
			helper.activity, DrawingActivity::class.java, helper._requestCounter,
			arrayOf("drawingSetup" to DrawingSetup(spine.uncroppedImageReq.id, projectName, spine.uncroppedImageDrawConfigReq.id, spine.name, 0L, spine.id, forTutorial))
		)
		helper._requestCounter = helper._requestCounter + 1
	}

	//────────── tutorial ──────────
	private fun startTutorial() {
		if(isTutorial) {
			// The tutorial locks the screen to portrait orientation.
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			tutorialViewBuilder(this)
				.setInfoText(R.string.tutorial_text_part1)
				.setTarget(llDrawing)
				.setListener {
					// The tutorial skips the size dialog and creates a fixed 1000 by 1000 image
					// with no starting bitmap, then opens the editor in tutorial mode.
					assetRepo.transaction {
						initLayeredImage(spine.uncroppedImageReq, 1000, 1000, null, null)
					}
					openDrawingEditor(true)
				}
				.show()
		}
	}

	// Tutorial variant that pre-fills the image with sample layers and skips the drawing step
	@Suppress("unused")
	private fun startTutorialFast() {
		if(isTutorial) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

			val head = getBitmapFromDrawable(this, R.drawable.smile_tutorial_0)
			val body = getBitmapFromDrawable(this, R.drawable.smile_tutorial_1)
			val legs = getBitmapFromDrawable(this, R.drawable.smile_tutorial_2)
			assetRepo.transaction {
				initLayeredImage(spine.uncroppedImageReq, 1000, 1000, null, head)
				addNewLayer(spine.uncroppedImageReq, 1000, 1000, 0, body)
				addNewLayer(spine.uncroppedImageReq, 1000, 1000, 0, legs)
			}
			// Goes straight to the rigging step because the image already has its layers.
			continueTutorial()
		}
	}

	/**
	 * Second tutorial step: it points at the rigging button, and a successful return from the
	 * spine editor ends the activity.
	 */
	private fun continueTutorial() {
		tutorialViewBuilder(this)
			.setInfoText(R.string.tutorial_text_part2)
			.setTarget(llRigging)
			.setListener { openSpineEditor(true) }
			.show()
	}


	//────────── update ──────────

	private fun updateImageFile() {
		// When the preview file does not exist yet, a bundled placeholder drawable is shown
		// instead.
		if(imageFile.exists())
			ivSpine.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
		else ivSpine.setImageDrawable(getDrawable(R.drawable.spine_tutorial))
	}
}
