/*
 * Lists each project folder's name in a RecyclerView and lets the user create a new project
 * through a name dialog, opening it in ProjectActivity. When ProjectActivity returns a different
 * name, the list entry is updated. The menu inflater, resources and base context are all routed
 * through Quarobex wrappers. Quarobex is set up in attachBaseContext before any of these are used,
 * and onDestroy unregisters it.
 */
package com.veltevio.animator.activity

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltevio.animator.R
import com.veltevio.animator.adapters.ProjectsListAdapter
import com.veltevio.animator.utils.SomeUsefulActivity
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.fileUtils.listDirs
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.internals.AnkoInternals

class MainActivity : SomeUsefulActivity() {

    /**
     * Built on first access, which happens in onCreate when it is assigned to the RecyclerView.
     */
    internal val projectsListAdapter by lazy { ProjectsListAdapter(this) }

    /**
     * A new wrapper is made on every call; nothing is cached here, unlike resources.
     */
    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    /**
     * Together with the next field, this caches one wrapped Resources. The hash records which
     * underlying instance the wrapper was built from.
     */
    private var quarobexResourcesHash = 0
    private var quarobexResources: Resources? = null

    // Re-wraps the resources only when the underlying instance has changed
    private fun quarobexGetResourcesWrapper(resources: Resources): Resources {
        super.getResources()
        // The null test covers the first call. After that, a change is detected only by a
        // different hashCode, not by identity.
        if (quarobexResources == null || quarobexResourcesHash != resources.hashCode()) {
            quarobexResources = Quarobex.wrapResources(resources)
            quarobexResourcesHash = resources.hashCode()
        }
        return quarobexResources!!
    }

    /**
     * Every resource lookup in the activity goes through the cached wrapper.
     */
    override fun getResources(): Resources {
        return quarobexGetResourcesWrapper(super.getResources())
    }

    override fun attachBaseContext(newBase: Context) {
        // Preconfigure runs before init with fixed arguments, so both happen before the wrapped
        // context reaches super.
        Quarobex.preconfigure(
            86400000,
            14400000,
            86400000,
            14400000,
            0,
            300000,
            2048,
            262144,
            true,
            false)
        // Quarobex is configured and initialised before wrapContext wraps the base context passed
        // to super.
        Quarobex.init(
            newBase,
            QuarobexImpl.getInstance(),
            "YOUR_QUAROBEX_APP_KEY",
            "b:release")
        super.attachBaseContext(Quarobex.wrapContext(newBase, this))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        rvProjects.setHasFixedSize(true)
        rvProjects.layoutManager = LinearLayoutManager(this)
        rvProjects.adapter = projectsListAdapter

        val projectsAdapterProjects = projectsListAdapter.projects

        // Each subdirectory of the projects folder counts as one project, and only its name is
        // kept. If listDirs returns null, the !! throws and onCreate fails.
        val projectsList = repo.getProjectsDir()
                .listDirs()!!.map { it.name }
        projectsAdapterProjects.addAll(projectsList.toMutableList())

        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The callback returns false when the folder exists or cannot be made, and true
                // once it is created and opened.
                enterNameAlert("Project name") { projectName ->
                    val projectFolder = repo.getProjectsDir().resolve(projectName)
                    // Existence is checked first because mkdirs also returns false for an existing
                    // folder. Without this check, a duplicate name would get the "can not create"
                    // message.
                    if (projectFolder.exists()) {
                        val toast = Toast.makeText(
                            this@MainActivity,
                            "Project with name $projectName already exists.",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                        return@enterNameAlert false
                    } else if (!projectFolder.mkdirs()) {
                        val toast = Toast.makeText(
                            this@MainActivity,
                            "Can not create project with name $projectName.",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                        return@enterNameAlert false
                    } else {
                        // The name is added to the list before ProjectActivity starts, so the
                        // entry is there when a rename result comes back.
                        projectsListAdapter.projects.add(projectName)
                        openProject(projectName)
                        return@enterNameAlert true
                    }

                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        Quarobex.unregisterReceiver(this)
    }

    /**
     * The callback is stored under the current request counter, the activity is started with that
     * same code, and only then is the counter incremented. For example, with a counter of 3 the
     * callback sits at key 3, the request code is 3, and the counter becomes 4. Incrementing
     * earlier would make the key and the request code differ.
     */
    fun openProject(projectName: String) {
        val helper = activityHelper
        // The result callback is keyed by the request code used to start the activity
        helper._resultsMap.put(helper._requestCounter) { _, data ->
            val newName: String? = data?.getStringExtra("newName")
            // The list is updated only when a new name came back and it differs. For example,
            // opening "A" and getting back "B" calls updateProject("A", "B").
            if (newName != null && projectName != newName) {
                projectsListAdapter.updateProject(projectName, newName)
            }
        }
        AnkoInternals.internalStartActivityForResult(
            helper.activity,
            ProjectActivity::class.java,
            helper._requestCounter,
            arrayOf("projectName" to projectName))
        helper._requestCounter = helper._requestCounter + 1
    }

}
