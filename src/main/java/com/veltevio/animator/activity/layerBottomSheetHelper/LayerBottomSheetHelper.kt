/*
 * Builds the layer bottom sheet for a DrawingActivity. It inflates the layout into a non-hideable
 * BottomSheetDialog and fills a RecyclerView through LayerListAdapter. It switches between the add
 * and unlock buttons against the free layer limit and shows a banner ad unless ads were removed.
 * Fields initialize in declaration order before the init block, which assigns the adapter and
 * wires every button.
 */
package com.veltevio.animator.activity.layerBottomSheetHelper

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltevio.animator.R
import com.veltevio.animator.activity.BuyMeActivity
import com.veltevio.animator.activity.DrawingActivity
import com.veltevio.animator.adapters.LayerListAdapter
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.utils.commonUtils.onShowing
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.jetbrains.anko.internals.AnkoInternals

class LayerBottomSheetHelper(
        val activity: DrawingActivity
) {
    /**
     * Read through the activity on every access, so checks see the latest unlock state.
     */
    private val purchasePreferences get() = activity.purchasePreferences

    /**
     * Inflated with no parent; the dialog supplies one in setContentView.
     */
    val rootView = activity.layoutInflater.inflate(R.layout.layer_list_item, null)

    val bottomSheetDialog = BottomSheetDialog(activity).apply {
        setContentView(rootView)
        behavior.isHideable = false
        setOnShowListener {
            // Refreshes the list each time the sheet opens; the adapter is assigned in init,
            // before any show can happen.
            layerListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Must stay below bottomSheetDialog, since rootView has a parent only after setContentView.
     */
    internal val behavior = BottomSheetBehavior.from(rootView.parent as View)

    val btnAdd = rootView.findViewById<ImageButton>(R.id.btnAddLayer)
    val btnUnlockLayers = rootView.findViewById<Button>(R.id.btnUnlock)

    /**
     * Sets the collapsed height to a third of the content's first child, e.g. 1200 px gives 400;
     * nothing happens if content has no child.
     */
    fun updatePeekHeight() {
        val v = activity.findViewById<View>(android.R.id.content) as? ViewGroup
        val sv = v?.getChildAt(0)
        sv?.onShowing {
            sv.onShowing {
                behavior.peekHeight = sv.height / 3
            }
        }
    }

    fun updateLayerLimitMode() {
        if (layerLimitExceeded) {
            btnAdd.setGone()
            btnUnlockLayers.setVisible()
        }
        else {
            btnUnlockLayers.setGone()
            btnAdd.setVisible()
        }
    }

    /**
     * True once the count reaches MAX_FREE_LAYERS and layers are not unlocked, so at exactly the
     * limit no further layer can be added.
     */
    val layerLimitExceeded: Boolean get() {
        return layerListAdapter.layerContainers.size >= PurchasePreferences.MAX_FREE_LAYERS &&
                !purchasePreferences.unlockedLayers
    }

    val layerListAdapter: LayerListAdapter

    /**
     * Hiding the label and skipping loadAd when ads were removed means no ad request is made.
     */
    private fun setupAds() {
        activity.adsHelper.initialize()

        val adView = rootView.findViewById<AdView>(R.id.bannerAdView)
        val btnRemoveAds = rootView.findViewById<ImageButton>(R.id.btnCloseBanner)
        val largeLabel = rootView.findViewById<LinearLayout>(R.id.largeLabel)

        if (purchasePreferences.removedAds)
            largeLabel.setGone()
        else
            adView.loadAd(AdRequest.Builder().build())

        // Closing only hides the label for this sheet; purchase state is unchanged.
        btnRemoveAds.setOnClickListener {
            largeLabel.setGone()
        }
    }

    init {
        updatePeekHeight()

        val rvLayers = rootView.findViewById<RecyclerView>(R.id.tasks)
        val layoutManager = LinearLayoutManager(activity)
        rvLayers.layoutManager = layoutManager
        // No item animator, so list changes show without animation.
        rvLayers.itemAnimator = null

        layerListAdapter = LayerListAdapter(activity, rvLayers, bottomSheetDialog)
        rvLayers.adapter = layerListAdapter

        layerListAdapter.itemTouchHelper.attachToRecyclerView(rvLayers)

        // Sets the initial button state from the current layer count.
        updateLayerLimitMode()

        btnAdd.setOnClickListener {
            activity.surfaceView.addLayer()
            // The layer count changed, so the add/unlock choice is re-evaluated before closing the
            // sheet.
            updateLayerLimitMode()
            bottomSheetDialog.dismiss()
        }

        btnUnlockLayers.setOnClickListener {
            // Register the result callback under the current request code, then start the purchase screen
            val activityHelper = activity.activityHelper
            val callback: (Int, Intent?) -> Unit = { _, _ ->
                layerListAdapter.notifyDataSetChanged()
                updateLayerLimitMode()
            }
            // The callback is keyed by the current request code, and the counter is advanced after
            // launch so the next request gets a new code.
            activityHelper._resultsMap.put(activityHelper._requestCounter, callback)
            AnkoInternals.internalStartActivityForResult(activityHelper.activity, BuyMeActivity::class.java,
                    activityHelper._requestCounter, emptyArray<Pair<String, Any?>>())
            activityHelper._requestCounter = activityHelper._requestCounter + 1
        }

        rvLayers.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Stopping on SETTLING cancels flings, so the list stops when the finger lifts.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                    recyclerView.stopScroll()
            }
        })

        setupAds()
    }
}
