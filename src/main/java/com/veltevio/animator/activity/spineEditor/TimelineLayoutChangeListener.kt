/*
 * Pads the timeline list again whenever the observed view's width changes, so items can scroll to
 * a pointer placed pointerMargin from the start, and then resets the scroll to the first item.
 */
package com.veltevio.animator.activity.spineEditor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.utils.commonUtils.onShowing

class TimelineLayoutChangeListener(val activity: SpineEditorActivity, val pointerMargin: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (right - left == oldRight - oldLeft) return

        val rvTimeline = activity.findViewById<RecyclerView>(R.id.rvTimeline)

        rvTimeline.clipToPadding = false
        // For example, a width of 1000 and a margin of 100 give a start padding of 100 and an end
        // padding of 899.
        rvTimeline.setPaddingRelative(
            pointerMargin,
            rvTimeline.paddingTop,
            rvTimeline.width - pointerMargin - 1,
            rvTimeline.paddingBottom
        )
        rvTimeline.scrollToPosition(0)

        // The scroll to position 0 is repeated through onShowing.
        rvTimeline.onShowing {
            rvTimeline.scrollToPosition(0)
        }
    }
}
