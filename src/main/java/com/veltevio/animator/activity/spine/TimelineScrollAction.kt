/*
 * Scrolls the timeline list back to its first item, finding the list through the setup action's
 * activity.
 */
package com.veltevio.animator.activity.spine

import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R

class TimelineScrollAction(private val setup: SetupTimelineAction): () -> Unit {
    override fun invoke() {
        setup.activity.findViewById<RecyclerView>(R.id.rvTimeline).scrollToPosition(0)
    }
}
