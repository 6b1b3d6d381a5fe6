/*
 * Lists backgrounds and opens a tapped one in BackgroundActivity with the project name, createNew
 * false and its id. The result returns through a callback stored in the activity helper's results
 * map under this launch's request code. That callback refreshes the row and hands the returned
 * data to the assets tab.
 */
package com.veltevio.animator.adapters

import com.veltevio.animator.activity.BackgroundActivity
import com.veltevio.animator.activity.projectTabs.AssetsTab
import com.veltevio.animator.model.Background
import org.jetbrains.anko.internals.AnkoInternals

class BackgroundListAdapter(assetsTab: AssetsTab): AssetListAdapter<Background>(assetsTab) {
    override val assets = BackgroundSortedList(this)

    override fun onAssetClick(asset: Background, holder: MyViewHolder) {
        val activityHelper = activity.activityHelper
        val pairs = arrayOf<Pair<String, Any?>>(
            "projectName" to activity.projectName,
            "createNew" to false,
            "assetId" to asset.id
        )
        // Register the result callback under the current request code, then launch
        activityHelper._resultsMap[activityHelper._requestCounter] = { _, data ->
            updateAsset(holder.adapterPosition)
            assetsTab.updateAssetsIfNeed(data)
        }
        AnkoInternals.internalStartActivityForResult(activityHelper.activity, BackgroundActivity::class.java,
            activityHelper._requestCounter, pairs)
        // Moving the counter on gives the next launch its own code, so its callback does not
        // replace this one in the map.
        activityHelper._requestCounter = activityHelper._requestCounter + 1
    }
}
