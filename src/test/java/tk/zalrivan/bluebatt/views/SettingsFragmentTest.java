/*
 * Opens SettingsActivity under Robolectric and checks how SettingsFragment keeps its switches and
 * the stored preferences in step, with and without a premium purchase. Each call to open installs
 * the test store from MainScreen, builds a new activity and leaves its controller in a field the
 * tests read. Test purchases added to BillingClient are cleared after every test. The dialog tests
 * click items on the latest AlertDialog and check what reached DeviceStorage or the preferences.
 */
package tk.zalrivan.bluebatt.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

import app.battery.DeviceStorage;
import dialog.RefreshIntervalDialog;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.MainScreen;
import tk.zalrivan.bluebatt.activities.PremiumActivity;
import tk.zalrivan.bluebatt.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the fragment writes, read directly to check what was stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Set by each open call, so after a second open it holds the newer activity.
     */
    private ActivityController<SettingsActivity> controller;

    @After
    public void forgetPurchases() {
        // BillingClient holds test purchases across tests, so without this one test's purchase
        // would unlock premium in the next.
        BillingClient.clearTestPurchases();
    }

    private SettingsFragment open() {
        // Called before the activity is built, so the store is in place when the fragment starts.
        MainScreen.installStore();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Lets work posted during setup run before the test reads the switches or preferences.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static SwitchPreferenceCompat switchOf(SettingsFragment fragment, int key) {
        // The key is a string resource id turned into the preference key; a preference that is not
        // a switch fails when the result is used.
        return fragment.findPreference(fragment.getString(key));
    }

    private boolean pref(int key) {
        // A missing key reads as false, the same as an unchecked switch.
        return prefs.getBoolean(context.getString(key), false);
    }

    @Test
    public void withoutPremiumThePremiumSwitchesAreResetAndOpenPremium() {
        prefs.edit().putBoolean(context.getString(R.string.pref_no_ads), true)
                .putBoolean(context.getString(R.string.pref_notification_bar_icon), true).commit();
        SettingsFragment fragment = open();

        // Without premium, opening the screen resets premium preferences to false, even ones
        // stored as true.
        assertFalse(pref(R.string.pref_no_ads));
        assertFalse(pref(R.string.pref_notification_bar_icon));
        SwitchPreferenceCompat notificationBar = switchOf(fragment, R.string.pref_notification_bar_icon);
        assertFalse(notificationBar.isChecked());

        // Without premium, a click on a premium switch leaves it off and opens PremiumActivity
        // instead.
        notificationBar.performClick();
        assertFalse(notificationBar.isChecked());
        assertFalse(pref(R.string.pref_notification_bar_icon));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
        // The forward is also logged under the FirebaseAnalytics tag, which ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains(context.getString(R.string.firebase_log_forwarded_to_premium_page))));
    }

    @Test
    public void aPurchaseWithoutTheAppsSignatureLeavesPremiumLocked() throws Exception {
        // The purchase names a premium subscription in purchased state, but its signature does not
        // verify, so it must not unlock premium.
        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, new Purchase(
                "{\"productId\":\"bluebatt_premium_subs_monthly\",\"purchaseState\":0,\"purchaseToken\":\"t\"}", "c2ln"));
        prefs.edit().putBoolean(context.getString(R.string.pref_standard_widget), true).commit();
        SettingsFragment fragment = open();

        // The unverified purchase counts as none, so the stored widget preference is reset as in
        // the first test.
        assertFalse(pref(R.string.pref_standard_widget));
        assertFalse(switchOf(fragment, R.string.pref_standard_widget).isChecked());
    }

    @Test
    public void theSwitchesWithoutPremiumPersist() {
        SettingsFragment fragment = open();
        // The popup widget switch is not premium-locked: one click turns it on and stores true.
        switchOf(fragment, R.string.pref_popup_widget).performClick();
        assertTrue(pref(R.string.pref_popup_widget));

        // reopened, the screen shows the stored state
        assertTrue(switchOf(open(), R.string.pref_popup_widget).isChecked());
    }

    @Test
    public void darkThemeRestartsTheScreenInTheDarkTheme() {
        SettingsFragment fragment = open();
        SettingsActivity before = controller.get();
        // Turning on the dark theme makes the screen recreate its activity, so the controller then
        // holds a new instance.
        switchOf(fragment, R.string.pref_dark_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pref(R.string.pref_dark_theme));
        SettingsActivity after = controller.get();
        // Reference inequality shows the activity was recreated, not restyled in place.
        assertTrue(before != after);
        assertEquals(R.style.AppDarkTheme, (int) shadowOf(after).callGetThemeResId());
    }

    @Test
    public void ignoreDevicesDialogSavesTheCheckedDevices() {
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The one bonded device becomes item 0 in the dialog's list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        SettingsFragment fragment = open();

        fragment.findPreference(fragment.getString(R.string.pref_ignore_devices)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is checked and then confirmed; nothing is saved until the positive button.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("00:11:22:33:44:55"), new DeviceStorage(context).readIgnoredDevices());
    }

    @Test
    public void refreshIntervalDialogSavesTheChosenMinutes() {
        // without premium the settings entry opens Premium, so the dialog is shown as the entry does
        open();
        new RefreshIntervalDialog().show(controller.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 stands for 30 minutes. The 15 is only getInt's default, so if nothing is written
        // the test fails.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(30, prefs.getInt(context.getString(R.string.pref_auto_refresh_interval), 15));
    }
}
