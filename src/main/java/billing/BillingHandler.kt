/*
 * Opens the billing client connection on demand and runs purchase queries, product lookups and the
 * purchase flow once it is ready. onReady queues work while the connection is being set up and
 * runs all of it after a successful setup. Every purchase found, bought or restored reaches
 * onPurchase. Product details found are stored for selection with setSelectedSku, which
 * launchPurchase then uses.
 */
package billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * Wraps the billing client. Callers subclass it: every owned or newly bought purchase goes to
 * onPurchase, and after a purchase query onFinished runs once. Callbacks run on the main thread.
 */
open class BillingHandler(private val context: Context) {

    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Purchases from the purchase flow arrive here; an error or a null list reports
                // nothing.
                for (purchase in purchases) onPurchase(purchase)
            }
        }
        .enablePendingPurchases()
        .build()

    private var connected = false
    private var connecting = false
    private val waiting = ArrayList<() -> Unit>()
    private val skuDetails = ArrayList<SkuDetails>()
    private var selectedSku: SkuDetails? = null

    open fun onPurchase(purchase: Purchase) {}

    open fun onFinished() {}

    open fun onBillingConnected() {}

    /** Connects and reports the owned purchases. */
    fun connect() {
        queryPurchases()
    }

    /** Runs block once the client is connected, connecting first when needed. */
    fun onReady(block: () -> Unit) {
        if (connected) {
            block()
            return
        }
        // Two calls before setup finishes both queue their blocks. Only the first starts a
        // connection, and both blocks run in call order once it succeeds.
        waiting.add(block)
        if (connecting) return
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                connecting = false
                // A failed setup keeps the queued blocks; the next onReady call retries the
                // connection and then runs them all.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                connected = true
                onBillingConnected()
                // The queue is copied and cleared before running, so each block runs once even if
                // a block touches the queue.
                val blocks = ArrayList(waiting)
                waiting.clear()
                for (b in blocks) b()
            }

            override fun onBillingServiceDisconnected() {
                // After a disconnect, the next onReady starts a new connection.
                connected = false
            }
        })
    }

    /** Reports the owned in-app products, then the owned subscriptions, then calls onFinished. */
    fun queryPurchases() {
        onReady {
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inappResult, inapp ->
                if (inappResult.responseCode == BillingClient.BillingResponseCode.OK) for (p in inapp) onPurchase(p)
                // Subscriptions are queried only inside the in-app callback, and onFinished runs
                // even when either query fails.
                client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
                    if (subsResult.responseCode == BillingClient.BillingResponseCode.OK) for (p in subs) onPurchase(p)
                    onFinished()
                }
            }
        }
    }

    /** The details found are kept for getSkuDetails. */
    fun querySkuDetails(type: String, skus: List<String>, listener: (BillingResult, List<SkuDetails>?) -> Unit) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()
        client.querySkuDetailsAsync(params) { result, details ->
            if (details != null) skuDetails.addAll(details)
            listener(result, details)
        }
    }

    fun getSkuDetails(): List<SkuDetails> = skuDetails

    fun setSelectedSku(sku: SkuDetails) {
        selectedSku = sku
    }

    /**
     * Opens the purchase flow for the selected product; with an old subscription and its token the
     * new one replaces it. Without a selected product there is nothing to buy.
     */
    fun launchPurchase(oldSku: String?, purchaseToken: String?) {
        val sku = selectedSku ?: return
        val params = BillingFlowParams.newBuilder().setSkuDetails(sku)
        if (oldSku != null && purchaseToken != null) {
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(purchaseToken).build())
        }
        // The purchase flow needs an Activity as context and, like every other call, waits for the
        // connection.
        onReady { client.launchBillingFlow(context as Activity, params.build()) }
    }
}
