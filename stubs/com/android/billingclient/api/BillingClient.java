// Stand-in for Play Billing's BillingClient (com.android.billingclient.api): a local store of this app's in-app products where nothing is bought unless a test says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Answers arrive on the main looper, as from the Play service. */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The catalogue: sku, title, description, price. */
    private static final String[][] PRODUCTS = {
            {"unlock_all", "Unlock all", "Every paid feature: GIF settings, more layers and no ads", "$4.99"},
            {"remove_ads", "Remove ads", "No more banner ads", "$1.99"},
            {"unlock_gifs", "Unlock GIF settings", "Size, frame rate and signature of exported GIFs and videos", "$1.99"},
            {"unlock_layers", "Unlock layers", "More layers in a drawing", "$1.99"},
    };

    /** The purchases the store holds, by sku; only the test hook below adds any. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static boolean serviceAvailable = true;

    /**
     * For tests only: records sku as bought in purchaseState (Purchase.PurchaseState.PURCHASED or
     * PENDING), not yet acknowledged; Purchase.PurchaseState.UNSPECIFIED_STATE removes it.
     */
    public static synchronized void setPurchaseStateForTest(String sku, int purchaseState) {
        if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            purchases.remove(sku);
        } else {
            purchases.put(sku, new Purchase(sku, purchaseState, UUID.randomUUID().toString()));
        }
    }

    /** For tests only: false makes startConnection answer onBillingServiceDisconnected. */
    public static synchronized void setServiceAvailableForTest(boolean available) {
        serviceAvailable = available;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while Play Billing's build throws IllegalArgumentException unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Succeeds or fails only by the test flag here, with no Play service to bind to.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            synchronized (BillingClient.class) {
                ready = serviceAvailable;
            }
            if (ready) {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            } else {
                stateListener.onBillingServiceDisconnected();
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** Lists the catalogue's products among the asked SKUs, in catalogue order. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            if (!ready) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            List<SkuDetails> list = new ArrayList<>();
            for (String[] product : PRODUCTS) {
                if (SkuType.INAPP.equals(params.getSkuType()) && params.getSkusList().contains(product[0])) {
                    list.add(new SkuDetails(product[0], product[1], product[2], product[3]));
                }
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(SkuType.INAPP.equals(skuType) ? new ArrayList<>(purchases.values()) : Collections.emptyList());
        }
    }

    /** The user pays nothing here: the flow answers USER_CANCELED unless the product is already in the store. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        handler.post(() -> {
            Purchase purchase;
            synchronized (BillingClient.class) {
                purchase = purchases.get(params.getSkuDetails().getSku());
            }
            if (purchase != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Answers whether or not the client is connected, unlike Play Billing, which answers
     * SERVICE_DISCONNECTED when the client is not ready.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> {
            Purchase purchase = findByToken(params.getPurchaseToken());
            if (purchase != null) {
                purchase.acknowledge();
            }
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    /** Removes the purchase from the store. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // Also ignores the connection state, where Play Billing answers SERVICE_DISCONNECTED when
        // the client is not ready.
        handler.post(() -> {
            Purchase purchase = findByToken(params.getPurchaseToken());
            if (purchase != null) {
                synchronized (BillingClient.class) {
                    purchases.remove(purchase.getSku());
                }
            }
            responseListener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
        });
    }

    private static synchronized Purchase findByToken(String token) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }
}
