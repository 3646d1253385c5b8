/*
 * Checks existing purchases through a BillingHandler and grants premium when one is valid.
 * checkPurchases connects the handler, onPurchase records valid purchases, and onFinished grants
 * premium before calling onPurchasesChecked, which subclasses override to react.
 */
package app.bluetooth2

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.android.billingclient.api.Purchase

import billing.BillingHandler
import billing.PurchaseUtils

open class PurchaseManager(val context: Context) {
    private lateinit var sharedPref: SharedPreferences

    fun checkPurchases() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        object : BillingHandler(context) {
            // Set by any valid purchase and read in onFinished, so one valid purchase is enough.
            var purchased: Boolean = false

            public override fun onPurchase(purchase: Purchase) {
                if (PurchaseUtils.isPurchaseValid(purchase)) {
                    purchased = true
                }
            }

            public override fun onFinished() {
                if (purchased) {
                    PurchaseUtils.grantPremium(context)
                }

                onPurchasesChecked()
            }
        }.connect()
    }

    open fun onPurchasesChecked() {}
}
