/*
 * Checks that PurchaseUtils rejects purchases whose signature is not the app's or is empty, and
 * that a product outside the premium set never counts as premium. purchase() builds a Purchase
 * from minimal JSON, holding a product id, state 0 and a token, plus the given signature.
 */
package billing;

import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilsTest {

    private static Purchase purchase(String sku, String signature) throws Exception {
        // Only the product id and the signature differ between the purchases built here.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", signature);
    }

    @Test
    public void onlyPurchasesSignedForTheAppAndOfAPremiumProductArePremium() throws Exception {
        // a signature that is not the app's, and none at all
        Purchase forged = purchase("bluebatt_premium_purchase_forever", "c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ==");
        Purchase unsigned = purchase("bluebatt_premium_subs_monthly", "");
        assertFalse(PurchaseUtils.isPurchaseValid(forged));
        assertFalse(PurchaseUtils.isPremiumPurchase(forged));
        assertFalse(PurchaseUtils.isPurchaseValid(unsigned));
        assertFalse(PurchaseUtils.isPremiumPurchase(unsigned));
        // another product does not unlock premium
        assertFalse(PurchaseUtils.isPremiumPurchase(purchase("some_other_product", "c2ln")));
    }
}
