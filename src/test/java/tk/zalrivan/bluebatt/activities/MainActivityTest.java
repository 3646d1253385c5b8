/*
 * Exercises the main screen of a returning user through the MainScreen helpers. Swiping up starts
 * discovery and lists found devices; tapping a found device pairs it, and a rejected pairing
 * raises a failure toast. Swiping a row left offers a delete that unpairs the device, and swiping
 * a row right reads its level over GATT and stores it. A theme change recreates the activity, the
 * delayed interstitial thread ends on destroy, and the menu items refresh the list or open their
 * screens. Every test shares the default adapter and waits by sleeping and idling the main looper
 * through settle and pause.
 */
package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.battery.DensityUtils;
import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.views.DeviceDeleteView;
import tk.zalrivan.bluebatt.views.FoundDeviceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same default adapter the activity uses, so the discovery and bond state seen
     * through it are what the activity sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void swipeUpDiscoversAndTappingAFoundDevicePairsIt() {
        BluetoothDevice headset = MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        MainActivity activity = MainScreen.open(headset);
        // The list holds the headset's row and a promo row, as many rows as there will be bonded devices.
        LinearLayout paired = activity.findViewById(R.id.ll_paired_devices);
        // One bonded device gives two children: the device row and a promo slot. MainScreen.open
        // installs the store, so the slot holds more than its placeholder, unlike in the launch
        // test without the store.
        assertEquals(2, paired.getChildCount());
        assertTrue(((FrameLayout) paired.getChildAt(1)).getChildCount() > 1);
        View root = activity.findViewById(R.id.layout_activity_main);
        // The swipe starts 5 px above the bottom of the root layout and moves 120 dp up; getMode()
        // reaching 1 marks the switch to the found-devices list.
        float bottom = root.getHeight() - 5;
        MainScreen.swipe(root, 100, bottom, 100, bottom - DensityUtils.dpToPx(120, activity));
        assertTrue(MainScreen.settle(() -> activity.getMode() == 1));
        assertTrue(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.found_devices), activity.getTitle().toString());

        BluetoothDevice speaker = MainScreen.device("00:11:22:33:44:09", "Speaker", BluetoothDevice.DEVICE_TYPE_LE);
        // setCreatedBond(true) makes the shadow's createBond succeed, so tapping the row leads
        // straight to BOND_BONDED.
        shadowOf(speaker).setCreatedBond(true);
        // Android hands a receiver that an activity registered that activity as context (Robolectric
        // hands its base context), so the discovery broadcast is delivered as Android does.
        activity.bluetoothReceiver.onReceive(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // The found list holds one row for each device broadcast so far, which here is only the
        // speaker.
        LinearLayout found = activity.findViewById(R.id.ll_found_devices);
        assertEquals(1, found.getChildCount());
        FoundDeviceView row = (FoundDeviceView) found.getChildAt(0);
        assertEquals("00:11:22:33:44:09", row.getDevice().getAddress());

        row.performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        // Once the system lists it as bonded, the app returns to the paired list, which shows it.
        MainScreen.bond(headset, speaker);
        assertTrue(MainScreen.settle(() -> activity.getMode() == 0 && MainScreen.rows(activity).size() == 2));
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:09"), MainScreen.rows(activity));

        // A row built on that return, swiped to refresh, stores the level read for its device.
        float x = DensityUtils.dpToPx(150, activity);
        MainScreen.swipe(MainScreen.rowViews(activity).get(1), x, 50, x + DensityUtils.dpToPx(120, activity), 50);
        // The refresh opens a GATT client on the speaker; answerGatt serves the latest client, so
        // the test must wait until that client exists.
        assertTrue(MainScreen.settle(() -> shadowOf(speaker).getBluetoothGatts().size() == 1));
        MainScreen.answerGatt(speaker, 57);
        // The stored levels are expected to be keyed by the address digits read as one hex number:
        // 00:11:22:33:44:09 gives 0x001122334409.
        assertTrue(MainScreen.settle(() -> new DeviceStorage(activity).readBatteryLevels().containsKey(0x001122334409L)));
    }

    @Test
    public void aRejectedPairingRequestEndsInPairingFailed() {
        MainActivity activity = MainScreen.open(MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        BluetoothDevice speaker = MainScreen.device("00:11:22:33:44:09", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(speaker).setCreatedBond(true);
        activity.bluetoothReceiver.onReceive(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        ((LinearLayout) activity.findViewById(R.id.ll_found_devices)).getChildAt(0).performClick();
        // The user rejects the request: the device falls back to no bond and is never bonded.
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_NONE);
        String failed = "Speaker" + activity.getString(R.string.pairing_failed);
        assertTrue(MainScreen.settle(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void rowSwipedLeftAndDeleteConfirmedUnpairsTheDeviceAndRemovesTheRow() {
        BluetoothDevice headset = MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice band = MainScreen.device("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        // Band starts out bonded, so the delete has a bond to undo, and BOND_NONE afterwards shows
        // the unpairing.
        shadowOf(band).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(band).setCreatedBond(true);
        MainActivity activity = MainScreen.open(headset, band);
        LinearLayout row = MainScreen.rowViews(activity).get(1);
        // A row rests shifted left by 100 dp with its delete view hidden; the 0.5 px tolerance
        // covers rounding in the dp conversion.
        float restX = -DensityUtils.dpToPx(100, activity);
        assertEquals(restX, row.getX(), 0.5f);

        float x = DensityUtils.dpToPx(250, activity);
        // Moving 80 dp left from 250 dp opens the delete view, and the row then settles at twice
        // the rest offset, -200 dp.
        MainScreen.swipe(row, x, 50, x - DensityUtils.dpToPx(80, activity), 50);
        DeviceDeleteView delete = (DeviceDeleteView) row.getChildAt(2);
        assertTrue(MainScreen.settle(delete::isShowing));
        assertEquals(2 * restX, row.getX(), 0.5f);

        // The delete view reacts to ACTION_DOWN, so a single press raises the confirmation dialog,
        // titled with the device name.
        MainScreen.touch(delete, MotionEvent.ACTION_DOWN, 10, 10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Band", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // pause(0) only idles the looper, so the work posted by the positive button runs before
        // the checks.
        MainScreen.pause(0);

        assertEquals(BluetoothDevice.BOND_NONE, band.getBondState());
        assertEquals(Collections.singletonList("00:11:22:33:44:01"), MainScreen.rows(activity));
    }

    @Test
    public void themeChangedInSettingsRestartsMainInThatThemeOnReturn() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = MainScreen.start();
        MainActivity light = controller.get();
        // The preference is changed while the activity is paused so it takes effect on resume;
        // controller.get() then returns the recreated instance, which must differ from the first.
        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_dark_theme), true).commit();
        controller.resume();
        MainScreen.pause(0);

        MainActivity dark = controller.get();
        assertNotSame(light, dark);
        TextView hint = dark.findViewById(R.id.tv_swipe_up_to_pair);
        // The swipe hint's text color shows which theme the new instance applied.
        assertEquals(context.getColor(R.color.colorDarkTextPrimary), hint.getCurrentTextColor());
    }

    @Test
    public void delayedInterstitialStopsWaitingWhenMainIsDestroyed() {
        ActivityController<MainActivity> controller = MainScreen.start();
        // Threads that already exist are remembered, so only the thread started by the call is
        // picked out below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        // The stand-in's interstitial is never ready, so the thread waits for it.
        controller.get().showInterstitialAfterDelay(1);
        List<Thread> waiting = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A thread whose class is nested in MainActivity was started by the activity; this
            // keeps Robolectric's threads and threads left by other tests out.
            if (!before.contains(thread) && thread.getClass().getEnclosingClass() == MainActivity.class) waiting.add(thread);
        }
        assertEquals(1, waiting.size());
        controller.pause().stop().destroy();
        // The thread is only expected to stop after destroy, so the test polls for its end for up
        // to 5 s.
        assertTrue(MainScreen.settle(() -> !waiting.get(0).isAlive()));
    }

    @Test
    public void menuItemsRefreshAndOpenTheirScreens() {
        Context context = RuntimeEnvironment.getApplication();
        // 86400000 ms is one day, so the first open is recorded four days back, and the rate item
        // is expected to be visible.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(
                context.getString(R.string.pref_time_first_open), System.currentTimeMillis() - 4 * 86400000L).commit();
        BluetoothDevice headset = MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        MainActivity activity = MainScreen.open(headset);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_main_rate).isVisible());

        BluetoothDevice band = MainScreen.device("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        MainScreen.bond(headset, band);
        // Refresh rebuilds the list at once from the new bonded set, so the rows are read without
        // waiting.
        shadowOf(activity).clickMenuItem(R.id.menu_main_refresh);
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"), MainScreen.rows(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_main_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        // Rate opens a view intent for a fixed link.
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("http://short.example/rate", rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_main_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and that intent
        // carries the sharing text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.sharing_text), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_main_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_main_info);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
