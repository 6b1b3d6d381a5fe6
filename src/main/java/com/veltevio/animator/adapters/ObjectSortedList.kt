/*
 * Holds objects sorted by name and matched by id, reporting changes to the given adapter via
 * AssetAdapterCallback.
 */
package com.veltevio.animator.adapters

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.veltevio.animator.model.Object

class ObjectSortedList(adapter: RecyclerView.Adapter<*>):
    SortedList<Object>(Object::class.java, AssetAdapterCallback(adapter))
