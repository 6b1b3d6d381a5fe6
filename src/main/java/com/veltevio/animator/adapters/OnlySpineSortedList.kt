/*
 * Holds spines sorted by ascending id and reports changes to the given adapter. Spines with equal
 * ids count as the same item, so adding one whose id is present replaces the entry instead of
 * duplicating it.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

import com.veltevio.animator.model.spine.Spine

class OnlySpineSortedList(adapter: RecyclerView.Adapter<*>) : SortedList<Spine>(Spine::class.java, object : SortedListAdapterCallback<Spine>(adapter) {
    override fun areContentsTheSame(a1: Spine, a2: Spine) = a1.id == a2.id

    override fun areItemsTheSame(a1: Spine, a2: Spine) = a1.id == a2.id

    override fun compare(a1: Spine, a2: Spine) = when {
        a1.id < a2.id -> -1
        a1.id == a2.id -> 0
        else -> 1
    }
})
