/*
 * Builds the layers bottom sheet for the drawing screen: a dialog holding a layer list, an add
 * button and an unlock button, plus a banner ad and a peek height tied to the screen. Property
 * initializers and the two init blocks run in declaration order, so the dialog exists before its
 * behavior is read and the adapter exists before the second init block wires the buttons. Which of
 * the two buttons shows depends on the adapter's layer count and the stored purchase state, and
 * this is re-checked after adding a layer or returning from the purchase screen.
 */
package com.veltevio.animator.activity.drawing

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

class LayerBottomSheetHelper(val activity: DrawingActivity) {

    val rootView: View = activity.layoutInflater.inflate(R.layout.layers_bottom_sheet, null)
    val bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(activity).apply {
        setContentView(rootView)
        val behavior = behavior
        // Not hideable, so swiping down cannot push the sheet into the hidden state.
        behavior.isHideable = false
    }.apply {
        setOnShowListener {
            // Rebinds the list on every show so it reflects the adapter's data at that moment.
            layerListAdapter.notifyDataSetChanged()
        }
    }
    /**
     * rootView only gets a parent after setContentView, so this must stay below the dialog
     * initializer.
     */
    internal val behavior = BottomSheetBehavior.from(rootView.parent as View)
    val btnAdd: ImageButton = rootView.findViewById(R.id.btnAddLayer)
    val btnUnlockLayers: Button = rootView.findViewById(R.id.btnUnlockLayers)


    private val purchasePreferences get() = activity.purchasePreferences

    private fun setupAds() {
        activity.adsHelper.initialize()

        val adView = rootView.findViewById<AdView>(R.id.bannerAdView)
        val btnClose = rootView.findViewById<ImageButton>(R.id.btnCloseBanner)
        val llBanner = rootView.findViewById<LinearLayout>(R.id.llBanner)

        // With ads removed the whole banner row is hidden and no ad request is made.
        if (purchasePreferences.removedAds) {
            llBanner.setGone()
        } else {
            adView.loadAd(AdRequest.Builder().build())
        }

        btnClose.setOnClickListener {
            llBanner.setGone()
        }
    }

    /**
     * Runs before layerListAdapter is assigned; it relies only on behavior, which is already set.
     */
    init {
        updatePeekHeight()
    }

    val layerListAdapter = LayerListAdapter(activity, rootView.findViewById<RecyclerView>(R.id.rvLayers).apply {
        layoutManager = LinearLayoutManager(activity)
        // A null animator turns off item change animations in the list.
        itemAnimator = null
    }, bottomSheetDialog).apply {
        rootView.findViewById<RecyclerView>(R.id.rvLayers).adapter = this
        itemTouchHelper.attachToRecyclerView(rootView.findViewById(R.id.rvLayers))
    }

    init {
        updateLayerLimitMode()

        btnAdd.setOnClickListener {
            activity.surfaceView.addLayer()
            updateLayerLimitMode()
            // Re-checks the limit first, so the layer count after adding decides which button
            // shows.
            bottomSheetDialog.dismiss()
        }

        btnUnlockLayers.setOnClickListener {
            // Register the result callback under the current request code, then launch the purchase screen
            val activityHelper = activity.activityHelper
            activityHelper._resultsMap[activityHelper._requestCounter] = { _: Int, _: Intent? ->
                layerListAdapter.notifyDataSetChanged()
                updateLayerLimitMode()
            }
            AnkoInternals.internalStartActivityForResult(
                activityHelper.activity,
                BuyMeActivity::class.java,
                activityHelper._requestCounter,
                arrayOf()
            )
            // Incrementing only after launch keeps the map key equal to the request code just
            // sent; the next purchase request gets a fresh code.
            activityHelper._requestCounter++
        }

        rootView.findViewById<RecyclerView>(R.id.rvLayers).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Stop fling momentum as soon as the list starts settling
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll()
                }
            }
        })

        setupAds()
    }

    fun fullyExpand() {
        bottomSheetDialog.show()
        // Set after show so the sheet opens fully expanded rather than at peek height.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }


    /**
     * True once the layer count reaches the free maximum (>=, not >) and layers are not unlocked;
     * an unlock purchase makes it false at any count.
     */
    val layerLimitExceeded get() = layerListAdapter.layerContainers.size >= PurchasePreferences.MAX_FREE_LAYERS && !purchasePreferences.unlockedLayers

    fun updateLayerLimitMode() {
        if (layerLimitExceeded) {
            btnAdd.setGone()
            btnUnlockLayers.setVisible()
        } else {
            btnAdd.setVisible()
            btnUnlockLayers.setGone()
        }
    }


    fun updatePeekHeight() {
        val contentView = (activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)

        // Peek at a third of the content height once it has been laid out
        contentView?.onShowing {
            contentView.onShowing {
                // For example, a content height of 1800 px gives a peek height of 600 px.
                behavior.peekHeight = contentView.height / 3
            }
        }
    }
}
