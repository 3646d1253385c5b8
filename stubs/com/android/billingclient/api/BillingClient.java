// Stand-in for Google Play Billing (billing library v4 names): connects, reports no purchases and no product details.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * No store is reached: the connection always succeeds, owned purchases are only those a test adds
 * and product details are never found, so nothing can be bought. Answers arrive on the main thread.
 *
 * Test-only: {@link #addTestPurchase} and {@link #clearTestPurchases} let a test's own call make
 * the client report a purchase; nothing in the app calls them.
 */
public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    private static final List<Purchase> testInappPurchases = new ArrayList<>();
    private static final List<Purchase> testSubsPurchases = new ArrayList<>();

    /** Test-only: the purchase is reported as owned for skuType from now on. */
    public static void addTestPurchase(String skuType, Purchase purchase) {
        (SkuType.SUBS.equals(skuType) ? testSubsPurchases : testInappPurchases).add(purchase);
    }

    /** Test-only: forgets the purchases added by addTestPurchase. */
    public static void clearTestPurchases() {
        testInappPurchases.clear();
        testSubsPurchases.clear();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked and the purchases listener is dropped, so onPurchasesUpdated never
         * fires; the library's build throws IllegalArgumentException without a listener or without
         * enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>(SkuType.SUBS.equals(skuType) ? testSubsPurchases : testInappPurchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<SkuDetails>()));
    }

    /** There is no store to show a purchase flow: no product is available. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }
}
