// Stand-in for Google Play Billing (billing library v4 names): the result of a billing call.
package com.android.billingclient.api;

/**
 * Keeps only the response code, while the library's BillingResult also carries a debug message.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
