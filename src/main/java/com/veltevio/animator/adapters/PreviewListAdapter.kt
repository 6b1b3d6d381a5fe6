/*
 * Lists named preview files, each shown as a caption with a file preview image. A tap reports the
 * tapped row's index back through onSelected. The list is fixed at construction, and nothing here
 * notifies the adapter of changes to it.
 */
package com.veltevio.animator.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevio.animator.R
import com.veltevio.animator.utils.commonUtils.setFilePreview

import java.io.File

import kotlin.Pair

class PreviewListAdapter(val previewAssets: List<Pair<String, File>>, val onSelected: (Int) -> Unit) : RecyclerView.Adapter<PreviewListAdapter.MyViewHolder>() {
    override fun getItemCount() = previewAssets.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val (previewName, previewFile) = previewAssets[position]
        holder.tvName.text = previewName
        holder.ivImage.setFilePreview(previewFile, false)
        holder.root.setOnClickListener {
            // The holder's current position is read at click time rather than the bound one, so
            // the reported index follows any later shifts in the list.
            onSelected(holder.adapterPosition)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.preview_list_item, parent, false)
        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvName: TextView = root.findViewById(R.id.tvName)
        val ivImage: ImageView = root.findViewById(R.id.ivImage)

    }
}
