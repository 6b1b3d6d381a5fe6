/*
 * Keeps Spine assets sorted, with ordering and identity rules from an AssetAdapterCallback bound
 * to the given adapter.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.veltevio.animator.model.spine.Spine

class SpineSortedList(adapter: RecyclerView.Adapter<*>) : SortedList<Spine>(Spine::class.java, AssetAdapterCallback(adapter))
