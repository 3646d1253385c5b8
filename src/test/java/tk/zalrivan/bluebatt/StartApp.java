/*
 * Marks the intro as seen, turns the devices property into bonded devices on the shadow adapter
 * and registers the store. It then launches SplashActivity with a launcher intent and builds
 * MainActivity from the intent the splash started. After the main looper runs 3 s of posted work,
 * it prints the title, one line per paired-list row and the visible menu items. Last, it draws the
 * window's decor view into a PNG.
 */
package tk.zalrivan.bluebatt;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.bluetooth.BluetoothDeviceType;
import tk.zalrivan.bluebatt.activities.MainActivity;
import tk.zalrivan.bluebatt.activities.MainScreen;
import tk.zalrivan.bluebatt.activities.SplashActivity;
import tk.zalrivan.bluebatt.views.BatteryView;

/**
 * The start command of the README, not a test: Robolectric (the app's host here) starts the
 * launcher intent with the bonded devices given in -Ddevices="name,address,kind;..." (kind: le,
 * headset, a2dp, health, pods, handsfree), prints what the main screen shows and writes
 * target/screenshots/main.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A returning user: the intro was seen on an earlier launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_first_open), false).commit();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // With no property set, the split gives one empty spec, which the check skips, so no
        // device is bonded. Each spec is a name, an address and an optional kind.
        for (String spec : System.getProperty("devices", "").split(";")) {
            if (!spec.trim().isEmpty()) bonded.add(device(spec.split(",")));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // The phone has the store, whose billing service the app looks for.
        MainScreen.installStore();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        // setup() takes SplashActivity through create, start and resume, and its onCreate starts
        // MainActivity. The shadow records that intent instead of launching it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        // Runs the tasks posted to the main looper within 3 s of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        System.out.println("Title: " + main.getTitle());
        ViewGroup list = main.findViewById(R.id.ll_paired_devices);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + describe(list.getChildAt(i)));
        }
        // A PopupMenu is built only to get an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(main, list).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items that the activity hid are skipped.
            if (item.isVisible()) System.out.println("Menu: " + item.getTitle());
        }

        View window = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/main.png");
        // Creates target/screenshots if it is missing; the path is relative to the working
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }

    private static BluetoothDevice device(String[] spec) {
        // A spec with only a name and an address counts as le. A spec with fewer than two fields
        // fails at spec[1].
        String kind = spec.length > 2 ? spec[2].trim() : "le";
        BluetoothDevice device = MainScreen.device(spec[1].trim(), spec[0].trim(),
                kind.equals("le") ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // le and any unknown kind get no UUID; each other kind gets the one service UUID from
        // BluetoothDeviceType.
        java.util.UUID uuid = kind.equals("headset") ? BluetoothDeviceType.Companion.getHEADSET()
                : kind.equals("a2dp") ? BluetoothDeviceType.Companion.getAUDIO()
                : kind.equals("health") ? BluetoothDeviceType.Companion.getHEALTH_DEVICE()
                : kind.equals("pods") ? BluetoothDeviceType.Companion.getAIRPODS()
                : kind.equals("handsfree") ? BluetoothDeviceType.Companion.getHANDS_FREE() : null;
        if (uuid != null) shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(uuid)});
        return device;
    }

    /** A device row by its device, any other row by the texts it holds. */
    private static String describe(View view) {
        // A device row is recognised by a BatteryView as its second child, and that view's device
        // supplies the line.
        if (view instanceof LinearLayout && ((LinearLayout) view).getChildAt(1) instanceof BatteryView) {
            // A level of -1 prints as "not read yet", and any other level prints with a percent
            // sign, such as 57%. A connected device gets a trailing note.
            app.bluetooth.BatteryDevice device = ((BatteryView) ((LinearLayout) view).getChildAt(1)).getDevice();
            return device.getName() + " (" + device.getAddress() + "), level "
                    + (device.getBatteryLevel() == -1 ? "not read yet" : device.getBatteryLevel() + "%")
                    + (device.isConnected() ? ", connected" : "");
        }
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = describe(((ViewGroup) view).getChildAt(i));
                // The texts of nested children are joined with " | " in child order and empty ones
                // are skipped, so a leaf that is not a TextView adds nothing.
                if (!text.isEmpty()) texts.append(texts.length() > 0 ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }
}
