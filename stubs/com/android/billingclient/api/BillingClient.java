/*
 * Stand-in for Google Play Billing (com.android.billingclient), which cannot be had here: the
 * members this app calls, answering as a store with no purchases (see README).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    /** The store's products: the app's plans as the store prices them. */
    static final List<ProductDetails> products = new ArrayList<>();
    /** The account's purchases; an account here has paid for nothing. */
    static final List<Purchase> purchases = new ArrayList<>();
    /** Whether the buyer completes a purchase flow: never here (only test code sets it). */
    static boolean paid;

    static {
        String[][] plans = {{"monthly", "$9.99", "9990000"}, {"quarterly", "$24.99", "24990000"}, {"yearly", "$79.99", "79990000"}};
        for (String prefix : new String[] {"coach_", "myrunplan_"}) {
            for (String[] plan : plans) {
                products.add(new ProductDetails(prefix + plan[0], plan[1], Long.parseLong(plan[2])));
            }
        }
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            for (ProductDetails product : products) {
                if (product.getProductId().equals(wanted.productId)) {
                    found.add(product);
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** The flow starts, and the buyer leaves it without paying (unless paid). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null));
        } else {
            String productId = params.productDetails.getProductId();
            Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + java.util.UUID.randomUUID()
                    + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "signature");
            // a new plan replaces the one held
            purchases.clear();
            purchases.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(purchases));
    }

    public void endConnection() {
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
