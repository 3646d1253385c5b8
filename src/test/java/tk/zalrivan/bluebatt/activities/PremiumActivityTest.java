/*
 * Opens PremiumActivity with no purchase made. Once billing connects, the plans must replace the
 * loading hint, and choosing the forever plan must mark it selected. Pressing the buy button must
 * leave every plan unowned, the no-ads preference unset and no other screen started.
 */
package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tk.zalrivan.bluebatt.R;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @Test
    public void showsThePlansAndStaysUnpaid() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // Idling lets the billing connection's callbacks run; only after they run is the listing
        // shown.
        shadowOf(Looper.getMainLooper()).idle();

        // billing connected: the plans and the purchase button replace the loading hint
        assertEquals(View.GONE, activity.findViewById(R.id.ll_premium_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_premium_listing).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_premium_btn).getVisibility());
        assertNoPlanOwned(activity);

        activity.findViewById(R.id.fl_premium_purchase_forever).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_premium_forever_selected).getVisibility());
        // With the forever plan selected, pressing buy must not grant anything by itself: the
        // owned marks, the preference and the started activities are all checked afterwards.
        activity.findViewById(R.id.btn_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNoPlanOwned(activity);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_no_ads), false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Every owned mark and the premium-user line stay gone while no plan has been bought.
     */
    private static void assertNoPlanOwned(PremiumActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.tv_premium_user).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_premium_monthly_owned).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_premium_annually_owned).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_premium_forever_owned).getVisibility());
    }
}
