package com.veltevio.animator.adapters.spine

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * When a scroll comes to rest, brings the first visible item to the list's start edge, or the next
 * one when less than half of the first still shows.
 */
class StartSnapHelper : LinearSnapHelper() {
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val distance = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            distance[0] = layoutManager.getDecoratedLeft(targetView) - layoutManager.paddingLeft
        }
        if (layoutManager.canScrollVertically()) {
            distance[1] = layoutManager.getDecoratedTop(targetView) - layoutManager.paddingTop
        }
        return distance
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) return super.findSnapView(layoutManager)
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val first = layoutManager.findViewByPosition(firstPosition) ?: return null
        val hidden = -calculateDistanceToFinalSnap(layoutManager, first).sum()
        val size = if (layoutManager.canScrollHorizontally()) first.width else first.height
        return if (hidden * 2 <= size) first else layoutManager.findViewByPosition(firstPosition + 1) ?: first
    }
}
