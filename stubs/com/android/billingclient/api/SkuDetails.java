// Stand-in for the billing library (not served by any registry here): answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
