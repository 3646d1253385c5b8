/*
 * Test helpers that build shadow Bluetooth devices, set the adapter's bonded set and make the
 * store's billing service resolvable. They also open MainActivity as a returning user, read the
 * device rows off the paired list, and feed touch events with waits between them. start writes the
 * first-open flag and bonds the devices before building the activity, because the activity reads
 * both during setup. settle and pause are the only ways the helpers wait: each sleep lets gesture
 * threads run, and each idle runs the work those threads posted to the main looper.
 */
package tk.zalrivan.bluebatt.activities;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.views.BatteryView;

/**
 * Opens the main screen as a returning user reaches it and drives it with real touches. The
 * gesture threads sleep in real time and post to the main looper, so waiting means sleeping and
 * idling the looper in turn.
 */
public final class MainScreen {

    /**
     * Builds a shadow device with a fixed address, name and type; the device is not bonded until
     * it is passed to bond.
     */
    public static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /** A device that offers this service UUID, bonded as the only one. */
    public static BluetoothDevice paired(String address, String name, int type, String uuid) {
        BluetoothDevice device = device(address, name, type);
        // A one-element UUID array, so the device offers exactly this one service.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        bond(device);
        return device;
    }

    /** The device's latest GATT client connects and serves the Battery Service at this level. */
    public static void answerGatt(BluetoothDevice device, int level) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The level is stored as a single byte; the cast keeps only the low 8 bits, so values
        // above 255 would wrap.
        characteristic.setValue(new byte[]{(byte) level});
        service.addCharacteristic(characteristic);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Only the newest client in the list is answered, so the caller must wait until the app
        // has opened it; if no client exists, gatts.get(-1) throws.
        shadowOf(gatts.get(gatts.size() - 1)).addDiscoverableService(service);
        // The service is added before the connection is announced, so it is there when the app
        // discovers services after connecting.
        shadowOf(gatts.get(gatts.size() - 1)).notifyConnection(device.getAddress());
    }

    public static void bond(BluetoothDevice... devices) {
        // Each call replaces the whole bonded set. The LinkedHashSet keeps the argument order,
        // which is the order the tests expect rows in, and drops a device passed twice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** The phone has the store: its billing service resolves, so the app offers Premium. */
    public static void installStore() {
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both the service and an intent filter for its bind action are registered, so a bind
        // intent with that action resolves to it; addServiceIfNotPresent keeps repeated calls from
        // adding it twice.
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    public static ActivityController<MainActivity> start(BluetoothDevice... bonded) {
        Context context = RuntimeEnvironment.getApplication();
        installStore();
        // Setting first open to false keeps MainActivity from starting the intro, which it does in
        // LaunchTest when the flag is absent.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_first_open), false).commit();
        bond(bonded);
        // setup() runs create, start and resume; the idle after it runs the work those steps
        // posted before the caller looks at the views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static MainActivity open(BluetoothDevice... bonded) {
        return start(bonded).get();
    }

    /** The device rows of the paired list (ad rows left out), in order. */
    public static List<LinearLayout> rowViews(MainActivity activity) {
        LinearLayout list = activity.findViewById(R.id.ll_paired_devices);
        List<LinearLayout> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Device rows are LinearLayouts whose second child is a BatteryView. Ad and promo
            // slots are FrameLayouts and the status line is a TextView, so both are skipped.
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildAt(1) instanceof BatteryView) {
                rows.add((LinearLayout) row);
            }
        }
        return rows;
    }

    public static List<String> rows(MainActivity activity) {
        List<String> addresses = new ArrayList<>();
        for (LinearLayout row : rowViews(activity)) {
            addresses.add(((BatteryView) row.getChildAt(1)).getDevice().getAddress());
        }
        return addresses;
    }

    /** Waits up to 5 s for the condition. */
    public static boolean settle(BooleanSupplier done) {
        // The condition is polled every 20 ms, each poll also idling the looper, until it holds or
        // 5000 ms pass.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            pause(20);
        }
        // The condition is checked once more after the deadline, so one that becomes true during
        // the last pause still counts.
        return done.getAsBoolean();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes an AssertionError, so a broken wait fails the test rather
            // than passing unnoticed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same and metaState is 0; the coordinates are in the
        // view's own frame.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling after every event runs whatever the view posted in response before the next event
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses, moves in five steps that the gesture follows, holds a moment and releases. */
    public static void swipe(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 5; i++) {
            // Each step moves a fifth of the way: from x 100 to 220, the moves land at 124, 148,
            // 172, 196 and 220.
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
            pause(40);
        }
        // The 120 ms hold before release gives the gesture thread time to act on the last move.
        pause(120);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }
}
