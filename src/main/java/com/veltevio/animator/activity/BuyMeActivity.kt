/*
 * Lists the app's in-app products from Google Play Billing and lets the user buy them. On create,
 * the activity connects the billing client, queries SKU details for every PurchaseType, orders
 * them and hands them to PurchasesAdapter. If either step fails, the spinner is hidden and a
 * reload button restarts the connection. Each bound row checks purchasePreferences first and then
 * the client's cached purchases to show a purchased, waiting or buyable state. The purchase
 * listener refreshes preferences through PurchasesHelper and redraws every row, while Quarobex
 * wraps the context, menu inflater and resources.
 */
package com.veltevio.animator.activity

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.veltevio.animator.R
import com.veltevio.animator.preferences.PurchasePreferences
import com.veltevio.animator.preferences.PurchaseType
import com.veltevio.animator.purchases.PurchasesHelper
import com.veltevio.animator.utils.commonUtils.setGone
import com.veltevio.animator.utils.commonUtils.setVisible
import com.quarobex.android.Quarobex
import com.quarobex.android.QuarobexImpl

import kotlinx.android.synthetic.main.activity_buy_me.*

import org.jetbrains.anko.textColor

class BuyMeActivity : AppCompatActivity() {

    val purchasePreferences by lazy { PurchasePreferences(this) }

    /**
     * Built lazily on the first loadPurchases call. The listener names billingClient and
     * purchasesAdapter, but it runs only when a purchase update arrives, by which time both
     * already exist.
     */
    val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(this)
            .setListener { billingResult, list ->
                PurchasesHelper.updatePurchasePreferences(billingClient, purchasePreferences)
                purchasesAdapter.notifyDataSetChanged()
            }
            .enablePendingPurchases()
            .build()!!
    }

    override fun attachBaseContext(newBase: Context) {
        // The library is configured and initialised before the context is wrapped. The wrapped
        // context, not newBase, is passed to super so that it becomes the activity's base. The
        // numeric arguments are passed as they stand.
        Quarobex.preconfigure(
            86400000,
            14400000,
            86400000,
            14400000,
            0,
            300000,
            2048,
            256 * 1024,
            true,
            false)

        Quarobex.init(newBase, QuarobexImpl.getInstance(), "QUAROBEX_APP_KEY_PLACEHOLDER", "b:release")
        val wrappedContext = Quarobex.wrapContext(newBase, this)
        super.attachBaseContext(wrappedContext)
    }

    override fun getMenuInflater(): MenuInflater {
        return Quarobex.wrapMenuInflater(this, super.getMenuInflater())
    }

    /**
     * The wrapped Resources are cached together with the hash code of the unwrapped Resources they
     * were built from.
     */
    private var quarobexResources: Resources? = null
    private var quarobexResourcesHash = 0
    /**
     * Reads super.getResources() itself and rewraps only when nothing is cached or that object's
     * hash code has changed. Otherwise it returns the same wrapped instance on every call.
     */
    private fun quarobexGetResourcesWrapper(baseRes: Resources): Resources {
        val originalRes = super.getResources()
        if (quarobexResources == null || quarobexResourcesHash != originalRes.hashCode()) {
            quarobexResources = Quarobex.wrapResources(originalRes)
            quarobexResourcesHash = originalRes.hashCode()
        }
        return quarobexResources!!
    }

    override fun getResources(): Resources {
        return quarobexGetResourcesWrapper(super.getResources())
    }

    /**
     * The receiver is unregistered and the billing connection ended before the activity is torn
     * down.
     */
    override fun onDestroy() {
        Quarobex.unregisterReceiver(this)
        billingClient.endConnection()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_me)

        btnBack.setOnClickListener { finish() }

        rvPurchases.layoutManager = LinearLayoutManager(this)
        rvPurchases.adapter = purchasesAdapter
        // The spinner is shown before connecting. It is hidden by the disconnect callback or by
        // the SKU query callback, whichever path runs.
        pbLoading.setVisible()
        loadPurchases()
        // The button starts hidden and enabled. Only a later failure callback can show it.
        hideReloadButton()

        btnReloadConnection.setOnClickListener {
            // Shows the button disabled so it cannot be tapped again until a callback shows it
            // enabled or hides it.
            lockReloadButton()
            loadPurchases()
        }
    }

    private fun hideReloadButton() {
        btnReloadConnection.setGone()
        btnReloadConnection.isEnabled = true
    }

    private fun lockReloadButton() {
        btnReloadConnection.setVisible()
        btnReloadConnection.isEnabled = false
    }

    private fun showReloadButton() {
        btnReloadConnection.setVisible()
        btnReloadConnection.isEnabled = true
    }

    private fun loadPurchases() {
        // Each call starts a new connection. Setup-finished goes on to the SKU query whatever its
        // response code, and the query's own result decides whether reload is offered.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                pbLoading.setGone()
                showReloadButton()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                querySkuDetails()
            }
        })
    }

    private fun querySkuDetails() {
        // SKU ids come from every PurchaseType in enum order, and all of them are queried as
        // in-app products.
        val skuList = PurchaseType.values().map { it.skuId }
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, list ->
            pbLoading.setGone()
            // A non-OK code or a null list leaves the adapter's previous rows untouched and offers
            // reload.
            if ((billingResult.responseCode != BillingClient.BillingResponseCode.OK) || (list == null)) {
                showReloadButton()
                return@querySkuDetailsAsync
            }

            // Keep only known SKUs, in the order of PurchaseType
            val skuListWithOrder = PurchaseType.values().map { it.skuId }
            // Example: with enum order A, B, C and a store reply of C, X, A, X is dropped and the
            // result is A, C.
            val orderedList = list.filter { skuListWithOrder.contains(it.sku) }.sortedBy { skuListWithOrder.indexOf(it.sku) }
            if (orderedList.isEmpty()) {
                showReloadButton()
                return@querySkuDetailsAsync
            }

            // Contents are replaced, not appended, so a successful reload does not duplicate rows.
            purchasesAdapter.skuDetailsList.clear()
            purchasesAdapter.skuDetailsList.addAll(orderedList)
            purchasesAdapter.notifyDataSetChanged()
            hideReloadButton()
        }
    }


    internal val purchasesAdapter by lazy { PurchasesAdapter() }

    inner class PurchasesAdapter(

    ) : RecyclerView.Adapter<PurchasesAdapter.MyViewHolder>() {

        /**
         * Filled only by querySkuDetails, in PurchaseType order.
         */
        val skuDetailsList = mutableListOf<SkuDetails>()

        override fun getItemCount(): Int = skuDetailsList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.purchase_card_item, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val skuDetails = skuDetailsList[position]
            val purchaseType = PurchaseType.fromSkuId(skuDetails.sku)

            // Drop the "(...)" suffix from the store title
            var heading = skuDetails.title
            // Cuts at the first "(" and trims, so "Pro (My App)" becomes "Pro". Titles without "("
            // are shown unchanged.
            if (heading.contains("(")) {
                heading = heading.substring(
                    0,
                    heading.indexOf("(")
                ).trim()
            }
            holder.tvHeading.text = heading

            holder.tvDescription.text = skuDetails.description
            holder.tvPrice.text = skuDetails.price
            // Both branches assign a background because holders are recycled. A row reused from
            // UNLOCK_ALL would otherwise keep the card background.
            if (purchaseType == PurchaseType.UNLOCK_ALL) {
                holder.llBackground.background = getDrawable(R.drawable.bg_purchase_card)
            } else {
                holder.llBackground.background = null
            }

            // The row switches to waiting at once. The outcome comes through the client listener,
            // which rebinds all rows.
            holder.root.setOnClickListener {
                val billingFlowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient.launchBillingFlow(this@BuyMeActivity, billingFlowParams)
                holder.setWaiting()
            }

            // Finds the client's cached in-app purchase for this row's SKU. A null list or no
            // match gives null.
            val purchase =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList?.firstOrNull { it.sku == purchaseType.skuId }

            // Order matters: a stored flag wins, a pending purchase shows waiting, and a completed
            // purchase is saved and shown. Anything else is buyable, and that explicit branch also
            // resets recycled rows.
            if (purchasePreferences.isPurchased(purchaseType)) {
                holder.setPurchased(true)
            } else if ((purchase != null) && (purchase.purchaseState == Purchase.PurchaseState.PENDING)) {
                holder.setWaiting()
            } else if ((purchase != null) && (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)) {
                purchasePreferences.setPurchased(purchaseType, true)
                holder.setPurchased(true)
            } else {
                holder.setPurchased(false)
            }
        }


        inner class MyViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            /**
             * The !! makes a missing view id fail when the holder is created rather than at bind
             * time.
             */
            val tvHeading = root.findViewById<TextView>(R.id.tvHeading)!!
            val ivPurchased = root.findViewById<ImageView>(R.id.ivPurchased)!!
            val pbLoading = root.findViewById<ProgressBar>(R.id.pbLoading)!!
            val tvDescription = root.findViewById<TextView>(R.id.tvDescription)!!
            val tvPrice = root.findViewById<TextView>(R.id.tvPrice)!!
            val llBackground = root.findViewById<LinearLayout>(R.id.llBackground)!!


            /**
             * A purchased row becomes unclickable and shows the check icon. A buyable row is
             * clickable with a black heading, and both states hide the spinner.
             */
            fun setPurchased(isPurchased: Boolean) {
                root.isClickable = !isPurchased
                pbLoading.setGone()
                ivPurchased.setVisible(isPurchased)
                if (isPurchased) {
                    tvHeading.textColor = getColor(R.color.common_text_color)
                } else {
                    tvHeading.textColor = Color.BLACK
                }
            }

            /**
             * Blocks further taps while a purchase is in progress, shows the spinner and hides the
             * check icon.
             */
            fun setWaiting() {
                root.isClickable = false
                pbLoading.setVisible()
                ivPurchased.setGone()
                tvHeading.textColor = getColor(R.color.common_text_color)
            }
        }
    }

}
