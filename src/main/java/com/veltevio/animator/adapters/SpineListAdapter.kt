/*
 * Lists Spine assets in sorted order and opens SpineInfoActivity for a result when one is clicked.
 * Each click stores a callback under the activity helper's current request code, launches with
 * that same code, and then increments the counter. When the result comes back, the callback
 * refreshes the clicked row and passes the result intent to the assets tab.
 */
package com.veltevio.animator.adapters

import com.veltevio.animator.activity.SpineInfoActivity
import com.veltevio.animator.activity.projectTabs.AssetsTab
import com.veltevio.animator.model.spine.Spine
import org.jetbrains.anko.internals.AnkoInternals

class SpineListAdapter(assetsTab: AssetsTab) : AssetListAdapter<Spine>(assetsTab) {
    /**
     * Bound to this adapter, so the sorted list notifies it of every insert, move and removal.
     */
    override val assets = SpineSortedList(this)

    override fun onAssetClick(asset: Spine, holder: MyViewHolder) {
        val activityHelper = activity.activityHelper
        val pairs = arrayOf("projectName" to activity.projectName, "assetId" to asset.id)
        // Register the result callback under the current request code before launching
        activityHelper._resultsMap[activityHelper._requestCounter] = { _, intent ->
            updateAsset(holder.adapterPosition)
            assetsTab.updateAssetsIfNeed(intent)
        }
        // The request code is the counter value under which the callback was just stored, so the
        // result reaches that callback. Incrementing afterwards gives the next click a fresh key.
        AnkoInternals.internalStartActivityForResult(activityHelper.activity, SpineInfoActivity::class.java,
                activityHelper._requestCounter, pairs)
        activityHelper._requestCounter = activityHelper._requestCounter + 1
    }
}
