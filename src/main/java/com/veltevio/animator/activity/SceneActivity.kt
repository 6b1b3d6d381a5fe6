/*
 * Opens one scene of a project for editing. The intent supplies the project name and scene id, the
 * scene is looked up through a lazily built SceneRepo, and a SceneSurfaceView is added to the
 * canvas layout. The scale label is updated through updateScaleText and resets the surface's scale
 * on a long press. Quarobex wraps resources, menus and the base context the same way as on the
 * project screen, and onDestroy closes the project repo.
 */
package com.veltevio.animator.activity

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.veltevio.animator.R
import com.veltevio.animator.editors.sceneEditor.SceneSurfaceView
import com.veltevio.animator.model.Scene
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.repository.SceneRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

class SceneActivity : SomeUsefulActivity() {
    lateinit var projectRepo: ProjectRepo
    /**
     * The lazy repos are built on first use, which must come after projectRepo is assigned in
     * onCreate; touching them earlier throws for the uninitialized lateinit.
     */
    val sceneRepo by lazy { SceneRepo(projectRepo) }
    val assetRepo by lazy { AssetRepo(projectRepo) }

    lateinit var scene: Scene
    lateinit var surfaceView: SceneSurfaceView

    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0

    // Re-wraps the resources only when the underlying Resources object changes
    private fun quarobexGetResourcesWrapper(resources: Resources): Resources {
        super.getResources()
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        return quarobexResources!!
    }

    override fun attachBaseContext(context: Context) {
        // Quarobex is configured and initialized before the base context is wrapped, in the same
        // order as the project screen.
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
        Quarobex.init(context, QuarobexImpl.getInstance(), "QUAROBEX_APP_KEY", "b:release")
        super.attachBaseContext(Quarobex.wrapContext(context, this))
    }

    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    override fun getResources(): Resources {
        return quarobexGetResourcesWrapper(super.getResources())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene)
        supportActionBar?.hide()

        // A missing projectName extra makes the !! throw.
        projectRepo = ProjectRepo(repo, intent.getStringExtra("projectName")!!)
        // This is the first access to sceneRepo, so its lazy initializer sees the projectRepo
        // assigned on the line above. A missing sceneId extra falls back to 0.
        scene = sceneRepo.findSceneById(intent.getLongExtra("sceneId", 0L))

        surfaceView = SceneSurfaceView(this)
        findViewById<LinearLayout>(R.id.llCanvas).addView(surfaceView)

        findViewById<TextView>(R.id.tvName).text = scene.name

        // A long press resets the scale, and returning true consumes the press.
        findViewById<TextView>(R.id.tvScale).setOnLongClickListener {
            surfaceView.resetScale()
            true
        }
    }

    override fun onDestroy() {
        // Here super.onDestroy runs before unregistering from Quarobex and closing the repo.
        super.onDestroy()
        Quarobex.unregisterReceiver(this)
        projectRepo.close()
    }

    /**
     * Formats with two decimals; for example, 1.5f shows as 1.50. String.format without a locale
     * uses the default locale, which decides the decimal separator.
     */
    fun updateScaleText(scale: Float) {
        findViewById<TextView>(R.id.tvScale).text = String.format("%.2f", scale)
    }
}
