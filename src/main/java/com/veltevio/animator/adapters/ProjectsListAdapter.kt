/*
 * Lists project names from a StringSortedList and routes taps to the activity, which opens the
 * project. A long click asks for confirmation, then deletes the project's directory through the
 * repository and removes the name from the list. updateProject lets callers rename an entry in
 * place, or add it when the old name is not listed.
 */
package com.veltevio.animator.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.activity.MainActivity
import com.veltevio.animator.repository.Repository

import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class ProjectsListAdapter(private val activity: MainActivity) : androidx.recyclerview.widget.RecyclerView.Adapter<ProjectsListAdapter.MyViewHolder>() {
    val repo: Repository = activity.repo
    /**
     * The sorted list reports inserts and removals to this adapter, so changes to it update the
     * rows.
     */
    val projects = StringSortedList(this)

    override fun getItemCount() = projects.size()

    override fun onBindViewHolder(holder: ProjectsListAdapter.MyViewHolder, position: Int) {
        val tvName = holder.tvName
        val projectName = projects[position]
        tvName.text = projectName
        holder.root.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val context = tvName.context
                context.alert {
                    title = "Delete $projectName"
                    message = "Are you sure?"
                    negativeButton(android.R.string.cancel) {}
                    positiveButton(android.R.string.yes) {
                        val projectDir = repo.getProjectDir(projectName)
                        // A failed deletion only shows a toast. The name is still removed from the
                        // list below, even if files remain on disk.
                        if (!projectDir.deleteRecursively()) {
                            context.toast("Directory ${projectDir.name} was not deleted.")
                        }

                        projects.remove(projectName)
                    }
                }.show()
                return true
            }
        })
        holder.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity.openProject(projectName)
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.project_item, parent, false)
        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvName: TextView = root.findViewById<TextView>(R.id.tvName)

    }

    fun updateProject(oldName: String, newName: String) {
        // The list is copied and searched one by one for the old name. For example, an oldName
        // that is not present gives -1, so newName is added as a new entry.
        val idx = projects.toList().indexOf(oldName)
        if (idx == -1) {
            projects.add(newName)
        } else {
            // The entry at the found index is replaced with the new name.
            projects.updateItemAt(idx, newName)
        }

    }
}
