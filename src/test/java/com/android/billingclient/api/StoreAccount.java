package com.android.billingclient.api;

/**
 * Test code's hold on the Play Billing stand-in: an account whose purchases are paid.
 */
public final class StoreAccount {

    private StoreAccount() {
    }

    public static void paysForPurchases() {
        BillingClient.paid = true;
    }

    /** The account holds the plan already. */
    public static void owns(String productId) {
        BillingClient.purchases.add(new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"held-" + productId + "\"}", "signature"));
    }

    public static void reset() {
        BillingClient.paid = false;
        BillingClient.purchases.clear();
    }
}
