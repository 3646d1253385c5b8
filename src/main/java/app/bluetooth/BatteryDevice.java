/*
 * Holds one Bluetooth device with its classified type, latest battery level, connection flag and
 * the time its level was last saved. Readings enter through updateLevel, which skips unknown or
 * unchanged values. When saving, it writes the level into the stored level records keyed by
 * address and queues a database insert. writeToIntent and fromIntent carry the same fields across
 * an Intent and rebuild type 5 devices as DeviceBatteryState. The ignored flag is not kept on the
 * object; every call reads or writes it in DeviceStorage.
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

/**
 * A paired or found device with its type (see BluetoothDeviceType) and its last battery reading.
 * Type 5 devices are DeviceBatteryState, which keeps left, right and case levels.
 */
public class BatteryDevice {
    private final BluetoothDeviceType type;
    private final BluetoothDevice bluetoothDevice;
    /**
     * -1 means no level is known; updateLevel never stores -1.
     */
    private int level;
    // -1 until a level was read
    protected long lastUpdateTime = -1;
    private boolean connected = false;

    public BatteryDevice(BluetoothDevice device) {
        this(BluetoothDeviceType.classify(device), device, -1);
    }

    public BatteryDevice(BluetoothDeviceType type, BluetoothDevice device, int level) {
        this.type = type;
        this.bluetoothDevice = device;
        this.level = level;
    }

    /**
     * Type 5 gets the three-slot subclass with left, right and case all unknown; every other type
     * gets a single unknown level.
     */
    public static BatteryDevice create(Context context, BluetoothDevice device) {
        BluetoothDeviceType type = BluetoothDeviceType.classify(device);
        if (type.getType() == 5) {
            return new DeviceBatteryState(context, device, new int[]{-1, -1, -1});
        }
        return new BatteryDevice(type, device, -1);
    }

    public int getType() {
        return type.getType();
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getBatteryLevel() {
        return level;
    }

    /**
     * A new one-entry array on each call, so callers can change it without touching level.
     */
    public int[] getLevels() {
        return new int[]{level};
    }

    /**
     * Only the first entry is used here, so levels must hold at least one.
     */
    public boolean updateLevels(Context ctx, int[] levels, boolean tryToSave) {
        return updateLevel(ctx, levels[0], tryToSave);
    }

    /**
     * Skips -1 and an unchanged level. When asked to, a change is stored under the address read
     * as hex and queued for the batteryLevelsRead table.
     */
    public boolean updateLevel(Context ctx, int level, boolean tryToSave) {
        if (level == -1 || level == this.level) {
            return false;
        }
        this.level = level;
        if (tryToSave) {
            // The timestamp is set only on a saved change, so isNewDevice stays true while levels
            // are merely updated in memory.
            lastUpdateTime = System.currentTimeMillis();
            DeviceStorage storage = new DeviceStorage(ctx);
            Map<Long, List> deviceRecords = storage.readBatteryLevels();
            List<Object> deviceWithTimestamp = new ArrayList<>();
            // Type 5 caches hold left, right and case: a matched device's one level goes where
            // DeviceBatteryState.updateLevels reads it back, in the middle.
            deviceWithTimestamp.add(getType() == 5 ? new int[]{-1, level, -1} : getLevels());
            deviceWithTimestamp.add(lastUpdateTime);
            // The address without colons is read as a 48-bit hex number: 00:00:00:00:01:0A gives
            // 0x10A = 266. put replaces any earlier record for the same device.
            deviceRecords.put(Long.parseLong(getAddress().replace(":", ""), 16), deviceWithTimestamp);
            storage.writeBatteryLevels(deviceRecords);

            // The intent carries the new level and time, because both were set above.
            Intent intent = new Intent();
            writeToIntent(intent);
            LocalDbInsertBatteryLevelsReadJob.enqueue(ctx, intent);
        }
        // True means the level changed, whether or not it was saved.
        return true;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastReadTime(long time) {
        lastUpdateTime = time;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isIgnored(Context context) {
        return new DeviceStorage(context).readIgnoredDevices().contains(getAddress());
    }

    public void setIgnored(Context context, boolean ignored) {
        DeviceStorage storage = new DeviceStorage(context);
        ArrayList<String> ignoredDevices = storage.readIgnoredDevices();
        // Removing first keeps the address from appearing twice when a device is ignored again.
        ignoredDevices.remove(getAddress());
        if (ignored) {
            ignoredDevices.add(getAddress());
        }
        storage.writeIgnoredDevices(ignoredDevices);
    }

    public boolean isNewDevice() {
        return lastUpdateTime == -1;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("bt_device", bluetoothDevice);
        intent.putExtra("bt_device_type", getType());
        intent.putExtra("battery_level", level);
        intent.putExtra("battery_levels", getLevels());
        intent.putExtra("last_update_time", lastUpdateTime);
        intent.putExtra("connected", connected);
    }

    public static BatteryDevice fromIntent(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("bt_device");
        // A missing type gives 0, so the device is rebuilt as a plain BatteryDevice.
        int type = intent.getIntExtra("bt_device_type", 0);
        int[] levels = intent.getIntArrayExtra("battery_levels");
        // A matched DeviceBatteryState writes a single level, kept in level below.
        BatteryDevice batteryDevice = type == 5
                ? new DeviceBatteryState(null, device, levels.length == 3 ? levels : new int[]{-1, -1, -1})
                : new BatteryDevice(new BluetoothDeviceType(type), device, -1);
        batteryDevice.level = intent.getIntExtra("battery_level", -1);
        batteryDevice.lastUpdateTime = intent.getLongExtra("last_update_time", -1);
        batteryDevice.connected = intent.getBooleanExtra("connected", false);
        return batteryDevice;
    }
}
