/*
 * Shows the scenes in the `scenes` list as rows for a ScenesTab, reading the project activity and
 * its scene repository. Each bind sets the row's name and rewires the row's popup menu for
 * removing and renaming the scene. Tapping a row opens SceneActivity, and a long press shows the
 * menu. The adapter itself only removes entries from `scenes`; it never adds them.
 */
package com.veltevio.animator.adapters

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.activity.ProjectActivity
import com.veltevio.animator.activity.SceneActivity
import com.veltevio.animator.activity.projectTabs.ScenesTab
import com.veltevio.animator.model.Scene
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.repository.SceneRepo
import com.veltevio.animator.utils.dialogUtils.enterNameAlert
import com.veltevio.animator.utils.dialogUtils.fastAlert
import com.veltevio.animator.utils.realmUtils.transaction
import org.jetbrains.anko.startActivity

class SceneListAdapter(private val scenesTab: ScenesTab) : RecyclerView.Adapter<SceneListAdapter.MyViewHolder>() {

    internal val activity: ProjectActivity = scenesTab.activity
    /**
     * Read through the activity on every access, so these always return the activity's current
     * repository instances.
     */
    val sceneRepo: SceneRepo get() = activity.sceneRepo
    val assetRepo: AssetRepo get() = activity.assetRepo
    val scenes = mutableListOf<Scene>()

    override fun getItemCount() = scenes.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val tvName = holder.tvName
        val scene = scenes[position]
        tvName.text = scene.name
        // Set again on every bind because holders are recycled, so the closure holds this row's
        // scene and text view.
        holder.menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when {
                    item == holder.menuRemove -> {
                        activity.fastAlert("Delete scene ${scene.name}?") {
                            // `adapterPosition` is used instead of `position` because earlier
                            // removals can leave the bound `position` out of date.
                            scenes.removeAt(holder.adapterPosition)
                            // The list entry is removed before the adapter is notified, so the
                            // RecyclerView sees a list that already matches the change.
                            notifyItemRemoved(holder.adapterPosition)
                            sceneRepo.removeScene(scene)
                        }
                    }
                    item == holder.menuRename -> {
                        activity.enterNameAlert("Enter name", scene.name){
                            // A taken name stops here, and the lambda returns false with nothing
                            // changed.
                            if (!sceneRepo.isSceneNameUnique(it)) {
                                Toast.makeText(activity, "Name $it is already used.", Toast.LENGTH_SHORT).show()
                                return@enterNameAlert false
                            }
                            // The name is saved inside `scene.transaction`, and the row text is
                            // then set directly, with no rebind.
                            scene.transaction { name = it }
                            tvName.text = it
                            return@enterNameAlert true
                        }
                    }
                }
                // Returns true for every menu item, so every click counts as handled.
                return true
            }
        })
        holder.root.setOnClickListener {
            // Passes the project name and scene id as extras so SceneActivity can find the scene.
            activity.startActivity<SceneActivity>("projectName" to activity.projectName, "sceneId" to scene.id)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scene_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * Declared inner so it can use the adapter's activity as the popup's context; each holder
     * builds its menu once and bind compares items by identity.
     */
    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        /**
         * `!!` fails at once if the layout has no `tvSceneName` view.
         */
        val tvName = root.findViewById<TextView>(R.id.tvSceneName)!!
        val menu = PopupMenu(activity, root)
        val menuRemove = menu.menu.add("Remove")
        val menuRename = menu.menu.add("Rename")

        init {
            // Returns true to consume the long press, so the row's click listener is not also
            // triggered.
            root.setOnLongClickListener {
                menu.show()
                return@setOnLongClickListener true
            }
        }
    }
}
