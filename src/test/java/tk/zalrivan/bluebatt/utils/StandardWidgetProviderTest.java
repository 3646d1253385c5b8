/*
 * Checks the three texts the standard home-screen widget can show, creating a fresh widget after
 * each change and reading its name and levels views. Readings are written straight through
 * DeviceStorage.writeBatteryLevels, and the standard-widget preference is flipped directly. The
 * provider's choice therefore rests only on the stored readings, their age and the bonded devices.
 */
package tk.zalrivan.bluebatt.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.R;

/**
 * Home-screen widget: the device read in the last 30 minutes with its levels, a prompt to connect
 * one when there is none, and a prompt to enable the widget in the settings when it is off.
 */
@RunWith(RobolectricTestRunner.class)
public class StandardWidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The widget's two texts, as a new widget shows them. */
    private String widgetText() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creating a new widget makes the provider render it now, so each call reflects the
        // current storage and preference.
        View view = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(StandardWidgetProvider.class, R.layout.standard_widget_layout));
        return ((TextView) view.findViewById(R.id.standard_widget_device_name_tv)).getText() + "|"
                + ((TextView) view.findViewById(R.id.standard_widget_battery_levels_tv)).getText();
    }

    private static void store(Map<Long, List> readings, String address, int[] levels, long time) {
        // The key is the address read as hex: 00:11:22:33:44:99 becomes 0x001122334499. The value
        // is a two-item list of the levels array and the reading time in milliseconds.
        readings.put(Long.parseLong(address.replace(":", ""), 16), new ArrayList<>(Arrays.asList(levels, time)));
    }

    @Test
    public void showsTheRecentlyReadDeviceOrAPrompt() {
        BluetoothDevice pods = ShadowBluetoothDevice.newInstance("00:11:22:33:44:88");
        shadowOf(pods).setName("Pods");
        shadowOf(pods).setUuids(new ParcelUuid[]{ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")});
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
        shadowOf(headset).setName("Headset");
        // Both devices are bonded, so the provider can find their names by address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(Arrays.asList(pods, headset)));

        // With the preference still unset, the enable prompt shows before any reading exists.
        assertEquals("Enable the standard widget|(in the BlueBatt settings)", widgetText());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_standard_widget), true).commit();
        Map<Long, List> readings = new HashMap<>();
        // read 31 minutes ago: too old
        store(readings, headset.getAddress(), new int[]{40}, System.currentTimeMillis() - 31 * 60_000);
        // Only the headset is stored, 31 minutes old, so nothing qualifies and the levels line is
        // empty.
        new DeviceStorage(app).writeBatteryLevels(readings);
        assertEquals("Connect a device|", widgetText());

        // the newest reading within 30 minutes wins; unknown levels (-1) are left out
        store(readings, pods.getAddress(), new int[]{80, -1, 55}, System.currentTimeMillis() - 20 * 60_000);
        store(readings, headset.getAddress(), new int[]{40}, System.currentTimeMillis() - 25 * 60_000);
        // The same map is written again: the headset entry is now 25 minutes old, and the pods at
        // 20 minutes is the newer of the two.
        new DeviceStorage(app).writeBatteryLevels(readings);
        // Levels 80, -1 and 55 give "Left: 80%" and "Case: 55%", joined by a newline, with no line
        // for the middle slot.
        assertEquals("Pods|Left: 80%\nCase: 55%", widgetText());
    }
}
