/*
 * Shows assets as name rows with a checkbox and adds a selection mode. A long press asks the
 * assets tab to enable selection and picks the pressed asset; while the mode is on, taps toggle
 * checkboxes instead of opening the asset. Subclasses supply the sorted list and what a tap does
 * outside selection. Picked assets live in this adapter, are cleared on every mode switch, and
 * each rebind rebuilds the row's listeners and checkbox state from them.
 */
package com.veltevio.animator.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.veltevio.animator.R
import com.veltevio.animator.activity.ProjectActivity
import com.veltevio.animator.activity.projectTabs.AssetsTab
import com.veltevio.animator.model.Asset
import com.veltevio.animator.repository.AssetRepo

abstract class AssetListAdapter<A: Asset>(val assetsTab: AssetsTab): RecyclerView.Adapter<AssetListAdapter<A>.MyViewHolder>() {

    /**
     * Changed only through enableSelectionMode, which also clears the selection and rebinds every
     * row.
     */
    var selectionEnabled = false
        private set

    protected val activity: ProjectActivity = assetsTab.activity

    val selectedAssets: MutableSet<A> = mutableSetOf()

    /**
     * A call that keeps the current mode returns early, so the current selection survives it.
     */
    fun enableSelectionMode(enable: Boolean) {
        if (this.selectionEnabled == enable)
            return
        selectedAssets.clear()
        selectionEnabled = enable
        notifyDataSetChanged()
    }

    val assetRepo: AssetRepo
        get() = activity.assetRepo

    inner class MyViewHolder(val root: View): RecyclerView.ViewHolder(root) {
        val tvName: TextView
        val chbSelected: CheckBox

        init {
            tvName = root.findViewById(R.id.tvName)!!
            chbSelected = root.findViewById(R.id.chbSelected)!!
        }
    }

    /**
     * Each subclass here builds its list with itself as the adapter, so list edits notify this
     * RecyclerView.
     */
    abstract val assets: SortedList<A>

    override fun getItemCount(): Int = assets.size()

    abstract fun onAssetClick(asset: A, holder: MyViewHolder)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val asset = assets[position]!!

        holder.tvName.text = asset.name

        // Set on long click listener
        holder.root.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                if (!selectionEnabled) {
                    // The position is read before the tab call. If the tab switches this adapter's
                    // mode, notifyDataSetChanged runs and the position may no longer be known. The
                    // asset is added after that call, so the clear does not drop it.
                    val adapterPosition = holder.adapterPosition
                    assetsTab.enableSelectionMode(true)
                    selectedAssets.add(asset)
                    notifyItemChanged(adapterPosition)
                }
                return true
            }
        })

        holder.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // performClick toggles the checkbox, and its checked-change listener below updates
                // selectedAssets.
                if (selectionEnabled)
                    holder.chbSelected.performClick()
                else
                    onAssetClick(asset, holder)
            }
        })

        holder.chbSelected.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
                if (isChecked)
                    selectedAssets.add(asset)
                else
                    selectedAssets.remove(asset)
            }
        })
        // Binding checkbox visibility
        holder.chbSelected.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        // The listener is already bound to this asset, so a recycled checkbox never updates an old
        // asset. The value set matches the set's current state, so the callback it fires leaves
        // the set unchanged.
        holder.chbSelected.isChecked = selectionEnabled && selectedAssets.contains(asset)
    }

    override fun onCreateViewHolder(parentView: ViewGroup,  viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parentView.context).inflate(R.layout.asset_item,
            parentView, false)
        return MyViewHolder(view)
    }

    /**
     * Passing the same instance back makes SortedList treat the row as changed and place it again
     * by name. An asset renamed in place is redrawn and moved to its sorted position.
     */
    fun updateAsset(position: Int) {
        assets.updateItemAt(position, assets[position])
    }
}
