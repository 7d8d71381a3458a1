// Stand-in for the billing library (not served by any registry here): answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
