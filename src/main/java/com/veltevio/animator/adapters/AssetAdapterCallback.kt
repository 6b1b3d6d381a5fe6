package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.veltevio.animator.model.Asset

/**
 * Shared rules for any asset: identity by id, order by case-sensitive name, changed content only
 * when the name differs.
 */
class AssetAdapterCallback<T: Asset> (adapter: RecyclerView.Adapter<*>) : SortedListAdapterCallback<T>(adapter) {
    override fun areItemsTheSame(asset: T, asset1: T): Boolean {
        return asset.id == asset1.id
    }

    override fun areContentsTheSame(asset: T, asset1: T): Boolean {
        return asset.name == asset1.name
    }

    override fun compare(asset: T, asset1: T): Int {
        return asset.name.compareTo(asset1.name)
    }
}
