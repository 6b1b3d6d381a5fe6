/*
 * Keeps strings in `compareTo` order and notifies the given adapter of changes. Equal strings
 * count as the same item.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

class StringSortedList(adapter: RecyclerView.Adapter<*>)
    : SortedList<String>(String::class.java, object : SortedListAdapterCallback<String>(adapter) {
    override fun areItemsTheSame(item1: String, item2: String) = item1 == item2

    override fun compare(o1: String, o2: String) = o1.compareTo(o2)

    override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
}) {

    // Copies the current elements into a new mutable list in sorted order, and gives an empty list
    // when `size()` is 0.
    fun toList() = (0 until size()).mapTo(mutableListOf()) { get(it) }
}
