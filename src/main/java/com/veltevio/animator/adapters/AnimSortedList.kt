/*
 * Keeps animations in a SortedList ordered by name, and its callback reports each insert, move,
 * change or removal to the given adapter so the RecyclerView redraws only the affected rows.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.veltevio.animator.model.Animation

class AnimSortedList(adapter: RecyclerView.Adapter<*>) :
    SortedList<Animation>(Animation::class.java, object: SortedListAdapterCallback<Animation>(adapter) {
        /**
         * Rows match by id, so a renamed animation counts as the same row, moved and redrawn.
         */
        override fun areItemsTheSame(item1: Animation, item2: Animation): Boolean {
            return item1.id == item2.id
        }

        override fun areContentsTheSame(oldItem: Animation, newItem: Animation): Boolean {
            return oldItem.name == newItem.name
        }

        override fun compare(o1: Animation, o2: Animation): Int {
            return o1.name.compareTo(o2.name)
        }
    }
)
