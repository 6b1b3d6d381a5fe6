/*
 * Shows spines in a grid. The column count and cell size are set once the activity's content view
 * is shown. Each cell shows the spine's name and a preview image from Glide, cached by the file's
 * modification time. A long click in a non-example list switches the activity into selection mode
 * and selects that spine. While selection is on, clicks toggle the cell's checkbox, and its
 * listener keeps selectedSpines in step. Otherwise a click opens SpineInfoActivity for a result,
 * and the result callback refreshes the cell.
 */
package com.veltevio.animator.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.veltevio.animator.R
import com.veltevio.animator.activity.SpineInfoActivity
import com.veltevio.animator.activity.SpinesMainActivity
import com.veltevio.animator.model.spine.Spine
import com.veltevio.animator.repository.AssetRepo
import com.veltevio.animator.utils.commonUtils.onShowing

import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals

class OnlySpineListAdapter(val activity: SpinesMainActivity, val areExamples: Boolean) : RecyclerView.Adapter<OnlySpineListAdapter.MyViewHolder>() {
    val spines = OnlySpineSortedList(this)

    var selectionEnabled = false
        private set
    val selectedSpines = mutableSetOf<Spine>()

    /**
     * Used only when a cell is created, so cells created before the content view is shown keep
     * this default size.
     */
    var cellWidth = dip(100)

    init {
        initRecycleView()
    }

    private fun initRecycleView() {
        // The first child of the activity's content frame is measured for the grid. If it is
        // missing, the layout manager is never set here.
        val contentView = (activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        if (contentView != null) {
            contentView.onShowing {
                val totalWidth = contentView.width - dip(24)
                // At least two columns, one per dip(180) of usable width. For example, at 3px per
                // dip a 1080px view gives 1008 / 540 = 1, raised to 2, and cellWidth = 504 - 24 =
                // 480.
                val columnsCount = Math.max(2, totalWidth / dip(180))
                cellWidth = totalWidth / columnsCount - dip(8)
                val recyclerView = getRecyclerView()
                recyclerView.layoutManager = GridLayoutManager(activity, columnsCount)
            }
        }
    }

    fun dip(x: Int): Int = activity.dip(x)

    fun enableSelectionMode(enable: Boolean) {
        // Calling this with the current mode does nothing, so the selection is kept. A real switch
        // clears the selection both on and off.
        if (selectionEnabled == enable) return
        selectedSpines.clear()
        selectionEnabled = enable
        notifyDataSetChanged()
    }

    val assetRepo: AssetRepo
        get() = activity.assetRepo

    override fun getItemCount() = spines.size()

    fun getRecyclerView(): RecyclerView = activity.findViewById<RecyclerView>(if (areExamples) R.id.rvSpineExamples else R.id.rvSpines)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val spine = this@OnlySpineListAdapter.spines[position]!!
        holder.tvName.text = spine.name
        //spine preview image
        spine.previewReq.getFile(assetRepo.assetsDir).let {  previewImage ->
            Glide.with(activity)
                    .load(previewImage)
                    .signature(ObjectKey(previewImage.lastModified()))
                    .into(holder.ivPreview)
        }

        holder.root.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                if (!selectionEnabled && !areExamples) {
                    // The holder's current position is read at click time, because the position
                    // bound earlier can be stale after list changes.
                    val position = holder.adapterPosition
                    activity.enableSelectionMode(true)
                    // The spine is added after the mode switch, because switching this adapter's
                    // mode clears selectedSpines. The cell is then rebound so its checkbox shows
                    // as checked.
                    selectedSpines += spine
                    notifyItemChanged(position)
                }
                // Returning true consumes the long click, so the click listener does not also
                // fire.
                return true
            }
        })

        holder.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (selectionEnabled) {
                    // Toggling the checkbox runs its change listener, which adds the spine to
                    // selectedSpines or removes it.
                    holder.chbSelected.performClick()
                } else {
                    onSpineClick(spine, holder)
                }
            }
        })


        // The listener is replaced before isChecked is set below. The callback caused by a
        // recycled checkbox then acts on this cell's own spine and only repeats what the set
        // already holds.
        holder.chbSelected.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    selectedSpines += spine
                } else {
                    selectedSpines -= spine
                }
            }
        })
        holder.chbSelected.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        holder.chbSelected.isChecked = selectionEnabled && spine in selectedSpines

    }

    private fun onSpineClick(asset: Spine, holder: MyViewHolder) {
        // The position is captured at click time and used later by the result callback.
        val position = holder.adapterPosition
        val activityHelper = activity.activityHelper
        val params = arrayOf<Pair<String, Any?>>("projectName" to "SPINE_PROJECT", "assetId" to asset.id)
        // the callback is looked up by request code when the result arrives
        activityHelper._resultsMap[activityHelper._requestCounter] = { _, _ ->
            updateSpine(position)
            activity.showAds(0.4)
        }
        // The request code is the current counter, which is the same key the callback was just
        // stored under. The counter is raised only afterwards, so the next launch gets a new code.
        AnkoInternals.internalStartActivityForResult(activityHelper.activity, SpineInfoActivity::class.java,
                activityHelper._requestCounter, params)
        activityHelper._requestCounter++
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.spine_cell_item, parent, false)
        val lp = itemView.layoutParams
        // The cell is made square at the computed width.
        lp.width = cellWidth
        lp.height = cellWidth

        return MyViewHolder(itemView)
    }

    inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvName: TextView = root.findViewById(R.id.tvName)
        val chbSelected: CheckBox = root.findViewById(R.id.chbSelected)
        val ivPreview = root.findViewById<ImageView>(R.id.ivImage)

    }

    /**
     * Passing the same instance counts as changed in SortedList, so the cell is rebound and its
     * preview reloaded.
     */
    fun updateSpine(position: Int) = spines.updateItemAt(position, spines[position])


}
