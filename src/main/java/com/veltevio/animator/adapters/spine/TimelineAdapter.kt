/*
 * Drives a horizontal timeline of 40 cells, one per 250 ms across ten seconds, and keeps the
 * editor's animation time in step with its scroll position. Binding asks the activity's animation
 * data holder how many move, scale, attachment-selection and subtree-visibility timestamps fall in
 * each cell and shows those counts as markers. The scroll listener tracks the first visible cell,
 * moves the single highlight onto it, and turns the scroll fraction into milliseconds for the
 * activity. Taps and outside callers jump by smooth-scrolling one shared scroller, and
 * updateItemOnTime rebinds the one cell that covers an edited time.
 */
package com.veltevio.animator.adapters.spine

import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.activity.spineEditor.SpineEditorActivity
import com.veltevio.animator.editors.spineEditor.dataHolders.SpineAnimationDataHolder
import com.veltevio.animator.utils.commonUtils.colorWithAlpha
import com.veltevio.animator.utils.commonUtils.setVisible

class TimelineAdapter constructor(val activity: SpineEditorActivity) : RecyclerView.Adapter<TimelineAdapter.MyViewHolder>() {
    /**
     * Color int 0 is fully transparent, so un-highlighting clears the cell's background rather
     * than restoring a theme color.
     */
    private var notHighlightColor = 0
    private val highlightColor = colorWithAlpha(activity.getColor(R.color.colorAccent), 68)

    /**
     * Starts at -1 so the first scroll event always counts as a change and highlights a cell.
     */
    private var lastPosition = -1
    private var lastHighlighted : View? = null
    /**
     * Converts a cell index to its start time in milliseconds before querying, e.g. position 3
     * asks about 750 ms.
     */
    private fun findAttachmentSelectionTimestampsCount(position: Int) :Int{
        val actualTimestamp = position * TIMESTAMP_PRECISION
        return animationDataHolder.findAttachmentSelectionTimestampsCount(actualTimestamp)
    }

    private fun findMoveTimestampsCount( position: Int) :Int{
        val actualTimestamp = position * TIMESTAMP_PRECISION
        return animationDataHolder.findMoveTimestampsCount(actualTimestamp)
    }

    private fun findScaleTimestampsCount( position: Int) :Int{
        val actualTimestamp = position * TIMESTAMP_PRECISION
        return animationDataHolder.findScaleTimestampsCount(actualTimestamp)
    }

    private fun findSubtreeVisibilityTimestampsCount( position: Int) :Int{
        val actualTimestamp = position * TIMESTAMP_PRECISION
        return animationDataHolder.findSubtreeVisibilityTimestampsCount(actualTimestamp)
    }

    private val rvTimeline get() = activity.findViewById<RecyclerView>(R.id.rvTimeline)

    /**
     * Only one cell is highlighted at a time: the previous view is reset before the new one is
     * tinted, and a null view just clears the old highlight.
     */
    private fun highlightItem(view: View?) {
        lastHighlighted?.setBackgroundColor(notHighlightColor)
        view?.setBackgroundColor(highlightColor)
        lastHighlighted = view
    }
    private fun updateAnimationTime() {
        val scrollOffset = rvTimeline.computeHorizontalScrollOffset()
        val scrollExtent = rvTimeline.computeHorizontalScrollExtent()
        // The +1 keeps the divisor nonzero when all content fits on screen, so the fraction stays
        // just below 1. Example: offset 500, range 2000, extent 1000 gives 500/1001, about 0.4995,
        // which becomes 4995 ms.
        val scrollValue = scrollOffset.toDouble() / (rvTimeline.computeHorizontalScrollRange() - scrollExtent + 1)
        activity.onAnimationTimeChanged((scrollValue * MILLIS_COUNT).toInt())
    }

    /**
     * Read through the activity's surface view on every access, so it always reflects the holder
     * currently attached there.
     */
    val animationDataHolder: SpineAnimationDataHolder
        get() = activity.surfaceView.animationDataHolder

    override fun getItemCount(): Int {
        return SECONDS_COUNT * TIMESTAMPS_PER_SECOND
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Every fourth cell starts a whole second and shows its number, e.g. position 8 shows "2";
        // the rest show a tick.
        holder.tvTime.text =
            if (position % TIMESTAMPS_PER_SECOND == 0) "${(position / TIMESTAMPS_PER_SECOND)}" else "|"

        // A rebound view may now hold the highlighted position, so the highlight is re-applied to
        // it here.
        if(position == lastPosition) {
            highlightItem(holder.root)
        }

        holder.root.setOnClickListener {
            if(!activity.isTutorial)
                // Uses adapterPosition at click time rather than the bound position, which can be
                // stale after later changes.
                scrollToPosition(holder.adapterPosition)
        }

        val movesTimestampsCount = findMoveTimestampsCount(position)
        val scaleTimestampsCount = findScaleTimestampsCount(position)
        val attachmentSelectionTimestampsCount = findAttachmentSelectionTimestampsCount(position)
        val subtreeVisibilityTimestampsCount = findSubtreeVisibilityTimestampsCount(position)

        // Scale and subtree counts each go in one of two views: the vertical variant is used when
        // the other marker pair is empty. Example: scales 2, attachments 0, subtrees 0 make
        // clearScales true, so only tvMarkScalesVertical shows "2".
        val clearScales = attachmentSelectionTimestampsCount==0 && subtreeVisibilityTimestampsCount==0
        val clearSubtrees = movesTimestampsCount==0 && scaleTimestampsCount==0

        holder.tvMarkMoves.setVisible(movesTimestampsCount > 0)
        holder.tvMarkScales.setVisible(scaleTimestampsCount > 0 && !clearScales)
        holder.tvMarkScalesVertical.setVisible(scaleTimestampsCount > 0 && clearScales)
        holder.tvMarkAttachmentSwaps.setVisible(attachmentSelectionTimestampsCount > 0)
        holder.tvMarkDisabledSubtrees.setVisible(subtreeVisibilityTimestampsCount > 0 && !clearSubtrees)
        holder.tvMarkDisabledSubtreesVertical.setVisible(subtreeVisibilityTimestampsCount > 0 && clearSubtrees)
        holder.tvMarkMoves.text="${movesTimestampsCount}"
        holder.tvMarkScales.text="${scaleTimestampsCount}"
        holder.tvMarkScalesVertical.text="${scaleTimestampsCount}"
        holder.tvMarkAttachmentSwaps.text="${attachmentSelectionTimestampsCount}"
        holder.tvMarkDisabledSubtrees.text="${subtreeVisibilityTimestampsCount}"
        holder.tvMarkDisabledSubtreesVertical.text="${subtreeVisibilityTimestampsCount}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.timeline_item, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * The shared scroller is reconfigured on each call, so its speed and target must be set before
     * startSmoothScroll.
     */
    fun scrollToPosition(position: Int, slow: Boolean=false){
        smoothScroller.slow = slow
        smoothScroller.targetPosition = position
        layoutManager.startSmoothScroll(smoothScroller)
    }
    fun updateItemOnTime(time: Int) {
        // Integer division maps any time inside a cell to that cell, e.g. 1999 ms refreshes
        // position 7.
        val actualPosition = time / TIMESTAMP_PRECISION
        notifyItemChanged(actualPosition)
    }

    val layoutManager =
        LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
    val snapHelper = StartSnapHelper()
    private val smoothScroller = object : LinearSmoothScroller(activity) {
        var slow = false
        override fun getHorizontalSnapPreference() = SNAP_TO_START
        // A larger time per pixel means a slower scroll, so slow mode runs four times slower than
        // the default.
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return super.calculateSpeedPerPixel(displayMetrics) * (if (slow) 16f else 4f)
        }
    }

    /**
     * It has an effect only after the timeline RecyclerView adds it, and the adapter does not add
     * it itself.
     */
    inner class MyScrollListener: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val currentPosition = layoutManager.findFirstVisibleItemPosition()
            if (lastPosition != currentPosition) {
                val currentItem = layoutManager.findViewByPosition(currentPosition)
                highlightItem(currentItem)
                lastPosition = currentPosition
            }
            updateAnimationTime()
        }
    }

    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvTime: TextView = root.findViewById(R.id.tvTime)
        val tvMarkMoves: TextView = root.findViewById(R.id.tvMarkMoves)
        val tvMarkScales: TextView = root.findViewById(R.id.tvMarkScales)
        val tvMarkAttachmentSwaps: TextView = root.findViewById(R.id.tvMarkAttachmentSwaps)
        val tvMarkDisabledSubtrees: TextView = root.findViewById(R.id.tvMarkDisabledSubtrees)
        val tvMarkDisabledSubtreesVertical: TextView = root.findViewById(R.id.tvMarkDisabledSubtreesVertical)
        val tvMarkScalesVertical: TextView = root.findViewById(R.id.tvMarkScalesVertical)
    }

    companion object {
        val SECONDS_COUNT = 10
        val MILLIS_COUNT = SECONDS_COUNT * 1000
        val TIMESTAMP_PRECISION = 250
        val TIMESTAMPS_PER_SECOND = 1000 / TIMESTAMP_PRECISION
    }
}
