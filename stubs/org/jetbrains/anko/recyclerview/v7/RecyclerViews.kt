// Stand-in for Anko's RecyclerView builder (org.jetbrains.anko.recyclerview.v7), on androidx RecyclerView.
package org.jetbrains.anko.recyclerview.v7

import android.view.ViewManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.ankoView

inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit): RecyclerView = ankoView(::RecyclerView, init)
