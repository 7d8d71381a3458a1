package com.android.billingclient.api;

/**
 * Tests only: makes the billing stand-in own a purchase, as a user who paid.
 */
public final class Paid {
    private Paid() {
    }

    public static void own(String skuType, boolean acknowledged, boolean autoRenewing) {
        Purchase purchase = new Purchase(skuType, "token-" + BillingClient.owned.size(), autoRenewing);
        purchase.acknowledged = acknowledged;
        BillingClient.owned.add(purchase);
    }

    public static void reset() {
        BillingClient.owned.clear();
    }
}
