/*
 * Drives the app from its launcher entry in Robolectric. The splash hands off to the main screen,
 * which lists the adapter's bonded devices, saves them, and turns Bluetooth on when it starts off.
 * Without the store's billing service, Premium and promos stay hidden. A first launch goes through
 * the intro pager and back to the main screen. Bonded devices are set on the shared default
 * adapter before each activity is built, and the main looper is idled after setup so posted work
 * runs before the checks.
 */
package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import app.battery.BatteryDatabase;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.views.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainWhichListsBothBondedDevices() {
        // Bonding happens before the splash is built, because the main screen reads the bonded set
        // while it is set up; MainScreen.bond keeps the argument order, so the headset is expected
        // as the first row.
        MainScreen.bond(MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC),
                MainScreen.device("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only starts the next screen and finishes; the test builds MainActivity itself
        // from that same intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"), MainScreen.rows(main));
        assertEquals(main.getString(R.string.paired_devices), main.getTitle().toString());
        // Each listed device is saved, though these two have no service UUIDs.
        SQLiteDatabase db = new BatteryDatabase(main).getReadableDatabase();
        // The count is polled for up to 5 s rather than read once, because the rows are not yet in
        // the table when setup and idling return.
        assertTrue(MainScreen.settle(() -> DatabaseUtils.queryNumEntries(db, "device") == 2));
        db.close();

        // Started with Bluetooth off, the list says it is turning on, and the app turns it on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With no arguments the bonded set becomes empty, so the second main screen has no devices
        // and shows only its status line as child 0.
        MainScreen.bond();
        // Reusing the splash's intent gives the same launch path as above, now with the adapter
        // disabled.
        MainActivity off = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());
        LinearLayout list = off.findViewById(R.id.ll_paired_devices);
        assertEquals(off.getString(R.string.bt_is_turning_on), ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void withoutTheStoresBillingServiceNeitherPremiumNorPromosShow() {
        MainScreen.bond(MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        Intent next = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_main_premium).isVisible());
        // an ad slot keeps just its placeholder background: no promo and no ad is added to it
        LinearLayout list = main.findViewById(R.id.ll_paired_devices);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only FrameLayout children are ad slots; device rows are LinearLayouts and are
            // skipped. A child count of 1 means only the placeholder is present.
            if (list.getChildAt(i) instanceof FrameLayout) assertEquals(1, ((FrameLayout) list.getChildAt(i)).getChildCount());
        }

        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        assertFalse(fragment.findPreference(settings.getString(R.string.pref_premium)).isVisible());
    }

    @Test
    public void firstLaunchShowsIntroWhoseLastPageStartsTheApp() {
        // Unlike MainScreen.start, no first-open preference is written here, so the main screen
        // treats this as the first launch and starts the intro.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        Button skip = activity.findViewById(R.id.btn_skip);
        LinearLayout dots = activity.findViewById(R.id.dots_layout);
        // last is the index of the final page; with five dots, meaning five pages, it is 4.
        int last = pager.getAdapter().getCount() - 1;
        assertEquals(5, dots.getChildCount());
        // Pages are stepped one at a time so every page change the pager reports is seen, ending
        // on the last page, where the button reads start.
        for (int page = 1; page <= last; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(activity.getString(R.string.start), skip.getText().toString());
        // Stepping back one page must turn the label back to skip; the last page is then restored
        // before the click.
        pager.setCurrentItem(last - 1);
        assertEquals(activity.getString(R.string.skip_intro), skip.getText().toString());
        pager.setCurrentItem(last);

        skip.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        // The main screen is started for a result, and the test pins the request code it is
        // started with.
        assertEquals(10001, started.requestCode);
    }
}
