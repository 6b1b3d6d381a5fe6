/*
 * Lets the user edit one object of a project: the object is created or loaded by id, shown with a
 * renamable name, and its animations are listed. New animations are sized from the object, a size
 * dialog or an imported bitmap, created in a repository transaction, then opened in
 * DrawingActivity, and each one joins the list when its result comes back. Resources, the menu
 * inflater and the base context go through Quarobex wrappers. On finish a newly created object's
 * id is returned to the caller, and onDestroy closes the project repository that the asset
 * repository and realm are built on.
 */
package com.veltevio.animator.activity

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuInflater
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltevio.animator.R
import com.veltevio.animator.activity.drawing.DrawingActivity
import com.veltevio.animator.activity.drawing.DrawingSetup
import com.veltevio.animator.adapters.AnimListAdapter
import com.veltevio.animator.editors.drawingEditor.showPictureSizeDialog
import com.veltevio.animator.model.Animation
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.repository.SpineRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.importUtils.importImage
import com.veltevio.animator.utils.realmUtils.transaction
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_object.*

import org.jetbrains.anko.internals.AnkoInternals

class ObjectActivity : SomeUsefulActivity() {

    /**
     * Set early in onCreate; assetRepo, realm and spineRepo all build on it, so none of them may
     * be touched before then.
     */
    lateinit var projectRepo: ProjectRepo

    private var quarobexResources : android.content.res.Resources? = null
    /**
     * Hash of the platform Resources last wrapped, compared on each call to decide whether the
     * cached wrapper is still current.
     */
    private var quarobexResourcesHash : Int = 0
    override fun getResources(): android.content.res.Resources? {
        return quarobexGetResourcesWrapper(super.getResources())
    }

    private fun quarobexGetResourcesWrapper(original: android.content.res.Resources): android.content.res.Resources? {
        super.getResources()
        // Wraps on the first call or when the platform object's hash changes, so repeated
        // getResources calls reuse one wrapper.
        if (this.quarobexResources == null || this.quarobexResourcesHash != original.hashCode())
        {
            this.quarobexResources = Quarobex.wrapResources(original)
            this.quarobexResourcesHash = original.hashCode()
        }
        return this.quarobexResources
    }

    override fun attachBaseContext(newBase: Context?)
    {
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false);
        // newBase is forced non-null here, so a null base context throws before
        // super.attachBaseContext runs.
        Quarobex.init(newBase!!, QuarobexImpl.getInstance(), "YOUR_QUAROBEX_APP_KEY", "b:release")

        // Quarobex is configured and initialised before the base context is wrapped; the activity
        // then runs on the wrapped context.
        super.attachBaseContext(Quarobex.wrapContext(newBase, this))
    }


    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    /**
     * Throws on first access if the launching intent carries no projectName.
     */
    val projectName: String by lazy { intent.getStringExtra("projectName")!! }
    /**
     * Defaults to true, so an intent without createNew creates a fresh object.
     */
    val isNew: Boolean by lazy { intent.getBooleanExtra("createNew", true) }
    val assetRepo: AssetRepo by lazy { AssetRepo(projectRepo) }
    private val realm: Realm get() = assetRepo.realm

    lateinit var obj : com.veltevio.animator.model.Object
    val animListAdapter by lazy { AnimListAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_object)

        projectRepo = ProjectRepo(repo, projectName)

        // A recreated screen opens the object it created before, saved in onSaveInstanceState.
        obj = if(isNew && savedInstanceState == null) {
            assetRepo.createObject()
        }
        else {
            // A saved id takes precedence over the intent's, and -1 marks that neither supplied
            // one.
            val assetId = savedInstanceState?.getLong("assetId") ?: intent.getLongExtra("assetId", -1)
            if(assetId == -1L)
                throw IllegalStateException("Not received assetId in background activity.")

            assetRepo.findObjectById(assetId)
        }

        // UI
        tvName.text = obj.name
        tvName.setUnderline()

        tvName.setOnClickListener {
            // The callback's Boolean tells enterNameAlert whether the name was accepted; a
            // duplicate gets a toast and false, leaving the stored name unchanged.
            enterNameAlert("Enter asset name:", obj.name) { name ->
                if(!assetRepo.isAssetNameUnique(name)) {
                    Toast.makeText(this, "Name $name is already used.", Toast.LENGTH_SHORT).show()
                    return@enterNameAlert false
                }

                // The name is written inside a realm transaction before the label is updated.
                obj.transaction { this.name = name }
                tvName.text = name
                true
            }
        }

        fabAddAnim.setOnClickListener {
            askPictureSizeIfNeed { width, height ->
                fabAdd.close(false)
                createAnim(width, height)
            }
        }

        fabImportImage.setOnClickListener {
            importImage { bitmap ->
                fabAdd.close(false)
                createAnimFromImage(bitmap)
            }
        }

        btnBack.setOnClickListener { finish() }

        rvAnimations.layoutManager = LinearLayoutManager(this)
        rvAnimations.adapter = animListAdapter

        // Fills the adapter from the object's animations once, after it is attached; later
        // additions come from openAnim's result callback.
        animListAdapter.anims.addAll(obj.animations)
    }

    val spineRepo : SpineRepo get() = assetRepo.spineRepo

    public fun askPictureSizeIfNeed(doAfter : (width:Int, height:Int)-> Unit) {
        // Uses the stored size only when both sides are nonzero; for example width 640 with height
        // 0 still shows the dialog, whose third value is ignored.
        if(obj.width != 0 && obj.height != 0) {
            doAfter(obj.width, obj.height)
        }
        else {
            showPictureSizeDialog(this) {
                width, height, _ -> doAfter(width, height)
            }
        }
    }

    fun createAnimFromImage(bitmap: Bitmap) {
        // The bitmap's own dimensions size the animation, and the bitmap itself is also handed to
        // initAnim.
        val anim = assetRepo.transaction { initAnim(obj, bitmap.width, bitmap.height, null, bitmap) }
        openAnim(anim)
    }

    fun createAnim(width : Int, height : Int) {
        val anim = assetRepo.transaction{ initAnim(obj, width, height, null) }
        openAnim(anim)
    }

    private fun openAnim(anim: Animation) {
        val helper = activityHelper
        // register the result callback under the current request code, then start the drawing screen with it
        helper._resultsMap.put(helper._requestCounter, { _, intent ->
            animListAdapter.anims.add(anim)
            // The animation is added to the list only when this callback runs, and the drawing
            // screen's intent is passed on under the updateSpines mark.
            passResultMark("updateSpines", intent)
        })
        AnkoInternals.internalStartActivityForResult(helper.activity, DrawingActivity::class.java, helper._requestCounter,
                arrayOf("drawingSetup" to DrawingSetup(0, projectName, anim.drawConfigReq.id, anim.name, anim.id))
        )
        // Incremented after the start, so each launch has its own request code; with the counter
        // at 3, the callback and start both use 3 and the counter becomes 4.
        helper._requestCounter = helper._requestCounter + 1
    }

    override fun finish() {
        // Only a newly created object reports back, with the gathered result marks plus createdId
        // under RESULT_OK.
        if(isNew) {
            val intent = resultMarks
            intent.putExtra("createdId", obj.id)
            setResult(Activity.RESULT_OK, intent)
        }

        super.finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate reload this same object after recreation instead of creating another.
        outState.putLong("assetId", obj.id)
    }

    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        // Closing the project repository ends the source that assetRepo and realm depend on, so
        // neither should be used afterwards.
        projectRepo.close()
        super.onDestroy()
    }

}
