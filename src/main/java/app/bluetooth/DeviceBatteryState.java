/*
 * Keeps the latest left, right and case battery levels for one Bluetooth device and decides how
 * new readings are stored. A device whose name contains one of three fragments is marked matched
 * at construction. For a matched device, updateLevels passes the second reading to updateLevel and
 * getLevels returns only getBatteryLevel(). For any other device, a change is written to
 * DeviceStorage under the device address, and an intent is queued for
 * LocalDbInsertBatteryLevelsReadJob.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.services.local_db.LocalDbInsertBatteryLevelsReadJob;

public class DeviceBatteryState extends BatteryDevice {
    private boolean matched = false;
    /**
     * Holds the constructor's array itself, not a copy, so updateLevels writes into the caller's
     * array; it needs at least three entries.
     */
    private int[] levels;

    /**
     * When matched, only the single value from getBatteryLevel() is returned, not the three stored
     * levels.
     */
    public int[] getLevels() {
        if (isMatched()) {
            return new int[]{getBatteryLevel()};
        } else {
            return levels;
        }
    }

    private boolean matchesKnownName(BluetoothDevice device) {
        // A device whose name is not known yet matches none.
        String name = device.getName();
        return name != null && (name.contains("eats") ||
                name.contains("tudio") ||
                name.contains("olo"));
    }

    public DeviceBatteryState(Context context, BluetoothDevice device, int[] levels) {
        super(new BluetoothDeviceType(5), device, -1);
        this.levels = levels;
        if (matchesKnownName(device)) {
            this.matched = true;
        }
    }

    //copies every valid reading (not -1) that differs from the stored level
    //returns: true if any stored level changed
    public boolean updateLevels(Context ctx, int[] lvl, boolean tryToSave) {
        boolean changed = false;
        // A -1 reading means no value, so a missing ear or case keeps its previous level.
        if (lvl[0] != -1 && lvl[0] != this.levels[0]) {
            this.levels[0] = lvl[0];
            changed = true;
        }
        if (lvl[1] != -1 && lvl[1] != this.levels[1]) {
            this.levels[1] = lvl[1];
            changed = true;
        }
        if (lvl[2] != -1 && lvl[2] != this.levels[2]) {
            this.levels[2] = lvl[2];
            changed = true;
        }
        // A matched device is never saved here, even when tryToSave is true.
        if (changed && !matched && tryToSave) {
            lastUpdateTime = System.currentTimeMillis();

            DeviceStorage storage = new DeviceStorage(ctx);
            Map<Long, List> deviceRecords = storage.readBatteryLevels();

            List<Object> deviceWithTimestamp = new ArrayList<>();
            // The stored record holds the incoming array, -1 entries included, not the merged
            // stored levels.
            deviceWithTimestamp.add(lvl);
            deviceWithTimestamp.add(getLastUpdateTime());
            // Removing the colons lets the twelve hex digits of the address parse as one long key;
            // any earlier record under that key is replaced.
            deviceRecords.put(Long.parseLong(getBluetoothDevice().getAddress().replace(":", ""), 16), deviceWithTimestamp);
            storage.writeBatteryLevels(deviceRecords);

            Intent intent = new Intent();
            writeToIntent(intent);
            LocalDbInsertBatteryLevelsReadJob.enqueue(ctx, intent);
        }

        if (matched) {
            // This runs whether or not anything changed, and uses index 1, the right reading in
            // BatteryScanCallback's order.
            updateLevel(ctx, lvl[1], true);
        }

        return changed;
    }

    public boolean isMatched() {
        return this.matched;
    }
}
