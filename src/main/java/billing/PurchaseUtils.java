/*
 * Decides whether billing is available and whether a purchase grants premium, and writes the
 * resulting premium preferences. A purchase counts only when one of its products is a premium
 * product, it is fully purchased and its signature checks out against SignatureVerifier's key.
 * grantPremium and revokePremium commit synchronously, so the change is stored by the time they
 * return.
 */
package billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.battery.SignatureVerifier;
import tk.zalrivan.bluebatt.R;

public class PurchaseUtils {

    private static final List<String> PREMIUM_SKUS = Arrays.asList(
            "bluebatt_premium_subs_monthly", "bluebatt_premium_subs_annually", "bluebatt_premium_purchase_forever");

    /**
     * Whether purchases can be made on this device. Without it the premium entries are hidden.
     */
    public static boolean isBillingAvailable(Context context) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // True when at least one installed service answers the billing bind intent.
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /** The purchase data must carry the app's signature. */
    public static boolean isPurchaseValid(Purchase purchase) {
        try {
            return SignatureVerifier.verifyPurchase(SignatureVerifier.buildKey(), purchase.getOriginalJson(), purchase.getSignature());
        } catch (IOException e) {
            // An IOException from the check counts as an invalid purchase.
            return false;
        }
    }

    public static boolean isPremiumPurchase(Purchase purchase) {
        boolean premiumSku = false;
        for (String sku : purchase.getSkus()) {
            if (PREMIUM_SKUS.contains(sku)) premiumSku = true;
        }
        // A pending purchase fails the state check. The signature is checked last, and only when
        // the other two conditions hold.
        return premiumSku && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isPurchaseValid(purchase);
    }

    public static void grantPremium(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Only the no-ads flag is turned on; the other premium options stay as the user set them.
        editor.putBoolean(context.getString(R.string.pref_no_ads), true);
        editor.commit();
    }

    /** Every premium option is switched off. */
    public static void revokePremium(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_no_ads), false);
        editor.putBoolean(context.getString(R.string.pref_notification_bar_icon), false);
        editor.putBoolean(context.getString(R.string.pref_voice_prompts), false);
        editor.putBoolean(context.getString(R.string.pref_standard_widget), false);
        editor.commit();
    }
}
