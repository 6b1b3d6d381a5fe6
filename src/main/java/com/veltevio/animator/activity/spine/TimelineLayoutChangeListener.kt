/*
 * Pads the timeline RecyclerView whenever the width of the watched view changes, so that any item
 * can be scrolled under a pointer sitting pointerMargin from the start. Layout changes that keep
 * the width the same are ignored. After re-padding, the list jumps back to its first item, and
 * TimelineShowingAction is handed to onShowing.
 */
package com.veltevio.animator.activity.spine

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.utils.commonUtils.onShowing

internal class TimelineLayoutChangeListener(
    private val activity: SpineEditorActivity, private val pointerMargin: Int
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only a change in width alters the padding, so moves and height-only changes return
        // early.
        if ((right - left) == (oldRight - oldLeft)) {
            return
        }
        activity.findViewById<RecyclerView>(R.id.rvTimeline).apply {
            // Items must still be drawn inside the padding, since most of the list lies there.
            clipToPadding = false
            // For example, with width 1000 and pointerMargin 200, the padding is 200 at the start
            // and 799 at the end, which leaves 1 px of content at x=200, where the pointer sits.
            setPaddingRelative(
                pointerMargin,
                paddingTop,
                width - pointerMargin - 1,
                paddingBottom
            )
            scrollToPosition(
                0
            )
            onShowing(
                TimelineShowingAction(
                    this@TimelineLayoutChangeListener
                )
            )

        }
    }
}
