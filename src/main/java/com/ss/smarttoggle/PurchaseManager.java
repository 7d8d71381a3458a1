/*
 * Wraps the Play Billing client behind one lazily created shared instance that keeps the
 * application context and a list of Callback listeners. Registering a callback starts the billing
 * connection, and removing the last one ends it. Once setup succeeds, the owned subscription and
 * in-app purchases are queried into two fields and every callback gets onReady. Purchase updates
 * are acknowledged, then re-queried, then reported through onPurchaseUpdated. isPurchased reads
 * those fields, while isTrial compares the time since install against a fixed 15-day window.
 */
package com.ss.smarttoggle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager {
    /**
     * Created on the first getInstance call and reused after that, so the Context passed later is
     * ignored.
     */
    private static PurchaseManager instance;
    /**
     * Static cache of the package's first install time, filled by isTrial on its first call and
     * then read by getAvailableTrialTime.
     */
    private static Long firstInstallTime;
    private final Context context;
    private BillingClient billingClient;
    private ArrayList<Callback> listCallback;
    /**
     * Acts only on an OK result with a non-null list, and passes each purchase to handlePurchase;
     * any other response code is ignored here.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    };
    /**
     * After a successful acknowledgement, purchases are queried again so the fields reflect the
     * acknowledged state, and only then is every callback notified.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();

            for (Callback callback : listCallback) {
                callback.onPurchaseUpdated(this);
            }
        }
    };
    private Purchase purchaseYearly;
    private Purchase purchaseLifetime;
    /**
     * False while queryPurchases runs and true once both queries have finished; isPurchased uses
     * it to choose between live fields and the stored result.
     */
    private boolean queryDone;

    public static PurchaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseManager(context);
        }

        return instance;
    }

    private PurchaseManager(Context context) {
        // Keeping the application context means the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        this.context = context.getApplicationContext();
        listCallback = new ArrayList<>(10);
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * The callback is added first, so a later successful setup notifies it together with every
     * other registered callback. If the client is already ready, only this new callback gets
     * onReady, synchronously.
     */
    public synchronized void addCallback(Callback callback) {
        listCallback.add(callback);

        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();

                    for (Callback callback : listCallback) {
                        callback.onReady(PurchaseManager.this);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        };

        // The first registration builds the client with the purchase listener and pending
        // purchases enabled.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            billingClient.startConnection(listener);
        } else {
            if (billingClient.isReady()) {
                callback.onReady(this);
            } else {
                billingClient.startConnection(listener);
            }
        }
    }

    /**
     * Removing the last callback ends the connection and drops the client, so the next addCallback
     * builds a fresh one.
     */
    public synchronized void removeCallback(Callback callback) {
        listCallback.remove(callback);

        if (listCallback.size() == 0) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are sent for
     * acknowledgement; pending ones fall through untouched.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Clears both fields first so a purchase from an earlier query is not kept. Only index 0 of
     * each list is stored: with two subscriptions returned, just the first lands in
     * purchaseYearly.
     */
    private void queryPurchases() {
        queryDone = false;

        purchaseLifetime = purchaseYearly = null;

        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                purchaseYearly = result.getPurchasesList().get(0);
            }
        }

        result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (result.getPurchasesList() != null && result.getPurchasesList().size() > 0) {
                purchaseLifetime = result.getPurchasesList().get(0);
            }
        }

        queryDone = true;
    }

    /**
     * Does nothing unless the client is ready, and the callback is never called when the async
     * result list is null or empty.
     */
    public void querySkuYearly(SkuCallback callback) {
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();

            skuList.add("yearly");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    callback.onQueried(skuDetailsList.get(0));
                }
            });
        }
    }

    /**
     * Same flow as querySkuYearly, but for the in-app product instead of the subscription.
     */
    public void querySkuLifetime(SkuCallback callback) {
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();

            skuList.add("lifetime");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    callback.onQueried(skuDetailsList.get(0));
                }
            });
        }
    }

    public Purchase getPurchaseYearly() {
        return purchaseYearly;
    }

    public Purchase getPurchaseLifetime() {
        return purchaseLifetime;
    }

    /**
     * True when either stored purchase exists and is acknowledged; for example, yearly null and
     * lifetime acknowledged gives true. The live answer is saved through P under "savedResult",
     * and that key is read back, defaulting to false, while not ready or mid-query.
     */
    public boolean isPurchased() {
        if (isReady() && queryDone) {
            boolean result = (purchaseYearly != null && purchaseYearly.isAcknowledged()) || (purchaseLifetime != null && purchaseLifetime.isAcknowledged());

            P.setBoolean(context, "savedResult", result);

            return result;
        } else {
            return P.getBoolean(context, "savedResult", false);
        }
    }

    public boolean isTrial() {
        if (firstInstallTime == null) {

            try {
                firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        // Installed 10 days ago gives 864,000,000 ms, which is less than 1,296,000,000, so the
        // result is true.
        return System.currentTimeMillis() - firstInstallTime < getTrialPeriod();
    }

    /**
     * Returns the remaining trial milliseconds, which go negative after expiry, or -1 if the clock
     * is earlier than the install time. isTrial must have run first to fill firstInstallTime.
     */
    public long getAvailableTrialTime() {

        long diff = System.currentTimeMillis() - firstInstallTime;

        if (diff < 0) return -1;

        return getTrialPeriod() - diff;
    }

    public boolean isPurchasedOrTrial() {
        return isPurchased() || isTrial();
    }

    public void launchBillingFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    public boolean isSubscriptionsSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private long getTrialPeriod() {
        // 15 × 24 × 3600 × 1000 = 1,296,000,000 ms, which still fits in int, so the int product
        // does not overflow before widening to long.
        return 15 * 24 * 3600 * 1000;
    }

    /**
     * onReady fires after a successful connection; onPurchaseUpdated fires after an
     * acknowledgement succeeds and purchases are re-queried.
     */
    public interface Callback {
        void onReady(PurchaseManager purchaseManager);

        void onPurchaseUpdated(PurchaseManager purchaseManager);
    }

    public interface SkuCallback {
        void onQueried(SkuDetails skuDetails);
    }
}
