/*
 * Hosts one project's screen: a title view holding the project name, three tabs switched by a
 * bottom navigation bar, and a chain of repositories opened from the name in the launching intent.
 * onCreate assigns ProjectRepo first, then the asset and scene repos built from it, then the tabs.
 * Renaming moves the project directory, closes and rebuilds all three repos, and refreshes the
 * asset and scene tabs. Resources, menu inflation and the base context go through Quarobex, and
 * finish returns the current name to the caller in the newName extra.
 */
package com.veltevio.animator.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuInflater
import android.widget.TextView
import android.widget.Toast
import com.veltevio.animator.R
import com.veltevio.animator.activity.projectTabs.AssetsTab
import com.veltevio.animator.activity.projectTabs.ProjectActivityTab
import com.veltevio.animator.activity.projectTabs.ScenesTab
import com.veltevio.animator.activity.projectTabs.TasksTab
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.ProjectRepo
import com.veltevio.animator.repository.SceneRepo
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.commonUtils.setUnderline
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

class ProjectActivity: SomeUsefulActivity() {
    /**
     * Backed by the tvProjectName view rather than a field, so it works only after setContentView;
     * the rename handler and finish both read the name that is on screen.
     */
    var projectName: String
        get() {
            val tvProjectName = findViewById<TextView>(R.id.tvProjectName)
            return tvProjectName.text.toString()
        }
        set(value) {
            val tvProjectName = findViewById<TextView>(R.id.tvProjectName)
            tvProjectName.text = value
        }

    /**
     * Whenever the project is renamed, this repo is replaced together with assetRepo and
     * sceneRepo. The two derived repos are built from this one, so all three must change in the
     * same step.
     */
    lateinit var projectRepo: ProjectRepo
    lateinit var assetRepo: AssetRepo
    lateinit var sceneRepo: SceneRepo

    lateinit var assetsTab: AssetsTab
    lateinit var scenesTab: ScenesTab
    lateinit var tasksTab: TasksTab

    /**
     * Null only when the navigation listener receives an item id other than the three tabs;
     * onBackPressed uses it to decide whether Back leaves selection mode or the screen.
     */
    var selectedTab: ProjectActivityTab? = null

    private var quarobexResources: Resources? = null
    /**
     * Holds the hashCode of the Resources object last wrapped. The comparison is by hash, not
     * identity.
     */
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
        // Configuration and init run before super.attachBaseContext, so Quarobex is set up before
        // the wrapped context is created.
        Quarobex.preconfigure(86400000, 14400000, 86400000, 14400000, 0, 300000, 2048, 262144, true, false)
        Quarobex.init(context, QuarobexImpl.getInstance(), "QUAROBEX_APP_KEY", "b:release")
        // Wrapping the base context sends this activity's resource lookups through Quarobex.
        super.attachBaseContext(Quarobex.wrapContext(context, this))
    }

    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    override fun getResources(): Resources {
        // Each call hands back the cached wrapper from quarobexGetResourcesWrapper rather than the
        // raw resources.
        return quarobexGetResourcesWrapper(super.getResources())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project)
        supportActionBar?.hide()

        // The launching intent must carry a projectName extra, otherwise the !! throws. Assigning
        // it writes into the title view, and the repo is then opened with the value read back from
        // that view.
        projectName = intent.getStringExtra("projectName")!!
        projectRepo = ProjectRepo(repo, projectName)
        assetRepo = AssetRepo(projectRepo)
        sceneRepo = SceneRepo(projectRepo)

        assetsTab = AssetsTab(this)
        scenesTab = ScenesTab(this)
        tasksTab = TasksTab(this)

        // Assets starts as the selected tab without going through the navigation listener, so no
        // setGone or setVisible call happens here.
        selectedTab = assetsTab

        val tvProjectName = findViewById<TextView>(R.id.tvProjectName)
        tvProjectName.setUnderline()
        findViewById<TextView>(R.id.tvProjectName)
            .setOnClickListener { view ->
                this.enterNameAlert("Project name", projectName) { newName ->
                    val projectNewDir = repo.getProjectsDir().resolve(newName)
                    // The lambda's last expression, false here and true below, is the result
                    // handed back to enterNameAlert.
                    if (projectNewDir.exists()) {
                        Toast.makeText(this, "Project with name $newName already exists.", Toast.LENGTH_SHORT).show()
                        false
                    } else {
                        // The open repo is closed before renameTo moves its directory. A new repo
                        // is always opened afterwards, even when the rename fails.
                        projectRepo.close()
                        val projectDir = repo.getProjectDir(projectName)
                        val renamed = projectDir.renameTo(projectNewDir)
                        // Only a successful rename changes projectName. On failure the name stays,
                        // so the reopened repos use the old one. Example: renaming A to B with no
                        // B directory moves the folder and reopens the repos on B.
                        if (renamed) {
                            projectName = newName
                        } else {
                            Toast.makeText(this, "Project not renamed.", Toast.LENGTH_SHORT).show()
                        }
                        projectRepo = ProjectRepo(repo, projectName)
                        assetRepo = AssetRepo(projectRepo)
                        sceneRepo = SceneRepo(projectRepo)
                        // The tabs are refreshed after the repos are replaced. The tasks tab is
                        // not refreshed here.
                        assetsTab.updateAssetsContent()
                        scenesTab.refreshAllScenes()
                        true
                    }
                }
            }

        findViewById<BottomNavigationView>(R.id.navView)
            .setOnNavigationItemSelectedListener(bottomNavigationListener)

        assetsTab.enableSelectionMode(false)
    }


    /**
     * The result is set just before super.finish, so the caller receives the name in effect at
     * that moment, which after a rename is the new one.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra("newName", projectName)
        setResult(Activity.RESULT_OK, intent)

        super.finish()
    }

    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        // This closes whichever repo is current, which after a rename is the rebuilt one.
        projectRepo.close()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first leaves selection mode on the current tab. Only a Back press made while
        // selection is off finishes the activity.
        if (selectedTab?.getSelectionEnabled() == true) {
            selectedTab?.enableSelectionMode(false)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * onCreate always selects assets, but after the view state is restored the bar may show
     * another item. Replaying the listener for that item brings tab visibility back in line.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        findViewById<BottomNavigationView>(R.id.navView)
            .menu
            .findItem(findViewById<BottomNavigationView>(R.id.navView).selectedItemId)
            ?.let {
                bottomNavigationListener.onNavigationItemSelected(it)
            }
    }

    /**
     * Initialized during construction, before onCreate registers it. Returning true tells the bar
     * to show the item as selected.
     */
    private val bottomNavigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val previousTab = selectedTab

        selectedTab = when (item.itemId) {
            R.id.navigation_assets -> assetsTab
            R.id.navigation_scenes -> scenesTab
            R.id.navigation_tasks -> tasksTab

            else -> null
        }
        // Choosing the tab already shown changes nothing. Switching hides the old tab, turns off
        // its selection mode, and shows the new one.
        if (previousTab != selectedTab) {
            previousTab?.setGone()
            previousTab?.enableSelectionMode(false)
            selectedTab?.setVisible()
        }
        true
    }

}
