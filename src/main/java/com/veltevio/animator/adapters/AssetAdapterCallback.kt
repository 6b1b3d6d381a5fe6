/*
 * Orders any asset type by name for a SortedList and passes its changes to the given adapter;
 * items match by id and count as changed only when their name differs.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.veltevio.animator.model.Asset

class AssetAdapterCallback<T: Asset> (adapter: RecyclerView.Adapter<*>) : SortedListAdapterCallback<T>(adapter) {
    override fun areItemsTheSame(item1: T, item2: T): Boolean {
        return item1.id == item2.id
    }

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem.name == newItem.name
    }

    override fun compare(o1: T, o2: T): Int {
        return o1.name.compareTo(o2.name)
    }
}
