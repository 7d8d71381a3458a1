// Stand-in for the billing library (not served by any registry here): answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    final String skuType;
    private final String purchaseToken;
    private final boolean autoRenewing;
    boolean acknowledged;

    Purchase(String skuType, String purchaseToken, boolean autoRenewing) {
        this.skuType = skuType;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
