/*
 * Holds backgrounds sorted by name and matched by id, reporting changes to the given adapter
 * through AssetAdapterCallback.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.veltevio.animator.model.Background

class BackgroundSortedList(adapter: RecyclerView.Adapter<*>) :
    SortedList<Background>(Background::class.java, AssetAdapterCallback(adapter))
