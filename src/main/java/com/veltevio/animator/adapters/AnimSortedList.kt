package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback
import com.veltevio.animator.model.Animation

/**
 * Animations sort by name and match by id. Only a name change counts as changed content, so edits
 * to other fields trigger no rebind.
 */
class AnimSortedList(adapter: RecyclerView.Adapter<*>) :
    SortedList<Animation>(Animation::class.java, object: SortedListAdapterCallback<Animation>(adapter) {
        override fun areItemsTheSame(animation: Animation, animation1: Animation): Boolean {
            return animation.id == animation1.id
        }

        override fun areContentsTheSame(animation: Animation, animation1: Animation): Boolean {
            return animation.name == animation1.name
        }

        override fun compare(animation: Animation, animation1: Animation): Int {
            // Case-sensitive, so "Zebra" sorts before "apple".
            return animation.name.compareTo(animation1.name)
        }
    }
)
