/*
 * Lists the project's scenes newest first and lets the user create a new scene from a background
 * picked in a popup list. The constructor sets up the rvScenes list, loads it from
 * activity.sceneRepo and wires the add button. setVisible reloads the list each time the tab is
 * shown, so it matches the repository. A new scene is built inside sceneRepo.transaction and
 * placed at the top of the adapter.
 */
package com.veltevio.animator.activity.projectTabs

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.activity.ProjectActivity
import com.veltevio.animator.adapters.PreviewListAdapter
import com.veltevio.animator.adapters.SceneListAdapter
import com.veltevio.animator.model.Background
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.recyclerview.v7.recyclerView

class ScenesTab(val activity: ProjectActivity) : ProjectActivityTab {
    internal val sceneListAdapter = SceneListAdapter(this)

    init {
        activity.findViewById<RecyclerView>(R.id.rvScenes).apply {
            layoutManager = LinearLayoutManager(activity)
        }
        // The layout manager is set before the adapter so the list can lay out rows as soon as it
        // has data.
        activity.findViewById<RecyclerView>(R.id.rvScenes).adapter = sceneListAdapter
        // Fills the list before the user can press the add button.
        refreshAllScenes()

        /* Establish the listener on the button for creating a new scene */
        activity.findViewById<FloatingActionButton>(R.id.fabAddScene).setOnClickListener {
            selectBackgroundFromList { bg ->
                Toast.makeText(activity, "selected bg ${bg.name}", Toast.LENGTH_SHORT).show()

                /* Create the new scene from the selected background */
                val scene = activity.sceneRepo.transaction {
                    initScene(bg)
                }
                // Index 0 puts the new scene at the top without a full reload.
                sceneListAdapter.scenes.add(0, scene)
                // Tells the adapter about the one inserted row instead of rebinding the whole
                // list.
                sceneListAdapter.notifyItemInserted(0)
            }
        }
    }

    // show all scenes in reverse order of the repository's list
    fun refreshAllScenes() {
        // Clearing first keeps repeated refreshes from duplicating rows.
        sceneListAdapter.scenes.clear()
        // For example, repository order [A, B, C] is shown as C, B, A.
        sceneListAdapter.scenes.addAll(activity.sceneRepo.findAllScenes().reversed())
        sceneListAdapter.notifyDataSetChanged()
    }

    /* Opens a list in a popup dialog */
    internal fun selectBackgroundFromList(onSuccess: (Background) -> Unit) {

        // the item click handler dismisses the dialog, so it is declared before it is shown
        var alert: DialogInterface? = null
        alert = activity.alert {
            title = "Select background"
            customView {
                // The same list backs both the names and the click lookup, so a row position maps
                // straight to its background.
                val backgrounds = activity.assetRepo.allBackgrounds.toList()
                val filesWithNames = backgrounds.map {
                    it.name to it.imageReq.builtImageReq.getFile(activity.assetRepo.assetsDir)
                }
                recyclerView {
                    topPadding = dip(8)
                    // idx is a position in filesWithNames, which lines up with backgrounds because
                    // map keeps the order.
                    adapter = PreviewListAdapter(filesWithNames) { idx ->
                        onSuccess(backgrounds[idx])
                        alert?.dismiss()
                    }
                    layoutManager = LinearLayoutManager(activity)
                }
            }
        }.show()
    }

    /**
     * Passes to the interface default, so this tab ignores selection mode and reports it as off.
     */
    override fun enableSelectionMode(enabled: Boolean) {
        super.enableSelectionMode(enabled)
    }

    override fun getSelectionEnabled(): Boolean {
        return super.getSelectionEnabled()
    }

    override fun setGone() {
        activity.findViewById<LinearLayout>(R.id.llScenes).setGone()
    }

    /**
     * Reloads on every show, so scenes changed elsewhere appear.
     */
    override fun setVisible() {
        activity.findViewById<LinearLayout>(R.id.llScenes).setVisible()
        refreshAllScenes()
    }
}
