/*
 * Fills each home-screen widget of this provider with the battery state of the most recently seen
 * paired Bluetooth device. onUpdate reads the enable preference. When it is on, onUpdate asks
 * findRecentDevice for a device rebuilt from DeviceStorage records no older than 30 minutes, then
 * formats its text with buildBatteryText and picks its icon with BatteryView.getBatteryIconResId.
 * setClickIntents makes both labels open one activity: the splash screen when the widget is
 * enabled, settings otherwise. scheduleUpdate lets other code re-run onUpdate later by
 * broadcasting an update intent with every widget id of this provider.
 */
package tk.zalrivan.bluebatt.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceBatteryState;
import app.battery.DeviceStorage;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.SettingsActivity;
import tk.zalrivan.bluebatt.activities.SplashActivity;
import tk.zalrivan.bluebatt.views.BatteryView;

public class StandardWidgetProvider extends AppWidgetProvider {
    /**
     * Assigned at the start of each onUpdate call before any widget is built; nothing else in this
     * class reads it.
     */
    SharedPreferences preferences;
    /**
     * Recreated on every onUpdate so each update uses the theme that is current at that moment.
     */
    ThemeManager themeManager;

    /**
     * Devices of any type but 5, and matched type 5 devices, get a line break then one percentage,
     * so a level of 70 gives "\n70%". Unmatched type 5 devices get one labelled line for each
     * known level among left, right and case, and -1 entries are skipped. For example, levels {80,
     * -1, 55} give a left line and a case line with no right line, and all three at -1 give an
     * empty string.
     */
    private String buildBatteryText(Context context, BatteryDevice device) {
        String deviceBatteryLevelText;

        if (device.getType() != 5 || ((DeviceBatteryState) device).isMatched()) {
            deviceBatteryLevelText = "\n" + device.getBatteryLevel() + "%";
        } else {
            int[] leftRightCaseBatteryLevel = device.getLevels();
            int leftBatteryLevel = leftRightCaseBatteryLevel[0];
            int rightBatteryLevel = leftRightCaseBatteryLevel[1];
            int caseBatteryLevel = leftRightCaseBatteryLevel[2];
            deviceBatteryLevelText = "";
            if (leftBatteryLevel != -1)
                deviceBatteryLevelText = deviceBatteryLevelText.concat(context.getString(R.string.left) + ": " + leftBatteryLevel + "%\n");
            if (rightBatteryLevel != -1)
                deviceBatteryLevelText = deviceBatteryLevelText.concat(context.getString(R.string.right) + ": " + rightBatteryLevel + "%\n");
            if (caseBatteryLevel != -1)
                deviceBatteryLevelText = deviceBatteryLevelText.concat(context.getString(R.string.casee) + ": " + caseBatteryLevel + "%");
        }
        return deviceBatteryLevelText;
    }

    /**
     * Returns null when no stored record is under 30 minutes old, including when storage is empty,
     * or when the newest record's address matches no bonded device. Otherwise it builds a
     * BatteryDevice for that bonded device and hands it the stored levels through updateLevels.
     */
    private BatteryDevice findRecentDevice(Context context) {
        BatteryDevice device;

        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        // Stored devices: MAC address -> [battery levels, last timestamp]
        DeviceStorage deviceStorage = new DeviceStorage(context);

        // Raw cast: each value list must hold the levels int[] at index 0 and the timestamp as a
        // Long at index 1, as the reads below expect.
        Map<Long, List<Object>> storedDevices = (Map) deviceStorage.readBatteryLevels();
        long newestMacAddress = 0;
        // 0 means none has been found yet.
        long newestTimestamp = 0;

        /* Find the stored mac address whose associated timestamp
        is the most recent one, within the last 30 minutes */
        for (Map.Entry<Long, List<Object>> storedDevice : storedDevices.entrySet()) {
            Long macAddr = storedDevice.getKey();    // Mac address
            long lastTimestamp = (long) (storedDevice.getValue().get(1)); // Last timestamp

            // Strict greater-than keeps the first entry met when two share a timestamp, so the
            // map's iteration order decides ties.
            if (lastTimestamp > newestTimestamp) {
                // 30 * 60_000 is 1,800,000 ms. A record written 31 minutes ago fails here and is
                // skipped even if it is the newest one.
                if (lastTimestamp > System.currentTimeMillis() - 30 * 60_000) {
                    newestTimestamp = lastTimestamp;
                    newestMacAddress = macAddr;
                }
            }
        }
        // A timestamp still at 0 means no entry passed both tests.
        if (newestTimestamp == 0) return null;

        BluetoothDevice recentPairedDevice = null;

        // Try to search among paired devices for the device with the matching MAC address of <storedDevice>
        for (BluetoothDevice pairedDevice : pairedDevices) {
            // Addresses are compared as numbers: "AA:BB:CC:DD:EE:FF" loses its colons and is
            // parsed as base-16, and the 48-bit result fits in a long, so it can equal a stored
            // Long key.
            if (Long.parseLong(pairedDevice.getAddress().replace(":", ""), 16) == newestMacAddress) {
                recentPairedDevice = pairedDevice;
                break;
            }
        }
        if (recentPairedDevice == null) return null;

        // Built only after a bonded match is found, because BatteryDevice.create needs the
        // platform BluetoothDevice.
        device = BatteryDevice.create(context, recentPairedDevice);

        // Assign the stored battery levels
        List<Object> storedEntry = storedDevices.get(newestMacAddress);
        int[] storedLevels = (int[]) storedEntry.get(0); // Left, right, case levels
        // The stored left, right and case levels replace whatever create set, so the widget shows
        // the last recorded values rather than a live read.
        device.updateLevels(context, storedLevels, false);

        // Return the device
        return device;
    }

    private void setClickIntents(RemoteViews views, PendingIntent pendingOpenActivityIntent) {
        views.setOnClickPendingIntent(R.id.standard_widget_device_name_tv, pendingOpenActivityIntent);
        views.setOnClickPendingIntent(R.id.standard_widget_battery_levels_tv, pendingOpenActivityIntent);
    }

    /**
     * Starts a new thread that waits millisBeforeUpdate ms on the Runnable's own monitor, then
     * broadcasts ACTION_APPWIDGET_UPDATE to this provider, which leads the platform to call
     * onUpdate for the listed ids. An interrupt only prints a stack trace, and the broadcast is
     * still sent. A value of 0 makes Object.wait block until notified, and nothing here notifies.
     */
    public static void scheduleUpdate(Context context, long millisBeforeUpdate) {
        (new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    wait(millisBeforeUpdate);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, StandardWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Pass the ids of all widgets of this provider
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // The ids are read after the wait, so widgets added in the meantime are included.
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, StandardWidgetProvider.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        })).start();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Fetch preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Fetch theme manager
        themeManager = new ThemeManager(context);

        for (int widgetIndex=0; widgetIndex<appWidgetIds.length; widgetIndex++) {
            int appWidgetId = appWidgetIds[widgetIndex];
            RemoteViews views = new RemoteViews(context.getPackageName(), themeManager.getLayoutResource(ThemeManager.WidgetLayout.STANDARD_WIDGET));
            Intent openActivityIntent;
            // The default is false, so the widget shows the enable prompt until the preference is
            // switched on.
            if (preferences.getBoolean(context.getString(R.string.pref_standard_widget), false)) {
                BatteryDevice batteryDevice = findRecentDevice(context);
                // Stays 0 when no icon applies; passed below as the right-hand drawable, 0 removes
                // any icon a previous update set.
                int batteryIconResId = 0;
                if (batteryDevice != null) {
                    views.setTextViewText(R.id.standard_widget_device_name_tv, batteryDevice.getBluetoothDevice().getName());

                    // Set text for battery levels
                    views.setTextViewText(R.id.standard_widget_battery_levels_tv, buildBatteryText(context, batteryDevice));

                    // Set battery state icon
                    if (batteryDevice.getType() != 5 || ((DeviceBatteryState) batteryDevice).isMatched()) {
                        batteryIconResId = BatteryView.getBatteryIconResId(context, batteryDevice);
                    }
                } else {
                    views.setTextViewText(R.id.standard_widget_device_name_tv, context.getString(R.string.connect_a_device));
                    // Set text for battery levels
                    views.setTextViewText(R.id.standard_widget_battery_levels_tv, "");
                }
                views.setTextViewCompoundDrawables(R.id.standard_widget_battery_levels_tv, 0, 0, batteryIconResId, 0);

                openActivityIntent = new Intent(context,
                        SplashActivity.class);
            } else {
                views.setTextViewText(R.id.standard_widget_device_name_tv, context.getString(R.string.settings_enable_standard_widget));
                // Set text for battery levels
                views.setTextViewText(R.id.standard_widget_battery_levels_tv, "(" + context.getString(R.string.in_the_bluebatt_settings) + ")");
                // Clears any icon left from an earlier enabled update.
                views.setTextViewCompoundDrawables(R.id.standard_widget_battery_levels_tv, 0, 0, 0, 0);

                openActivityIntent = new Intent(context,
                        SettingsActivity.class);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent
            // per target activity, since the two intents differ only by component.
            final PendingIntent pendingOpenActivityIntent = PendingIntent.getActivity(context, 0,
                    openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Set click listeners for intents
            setClickIntents(views, pendingOpenActivityIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
