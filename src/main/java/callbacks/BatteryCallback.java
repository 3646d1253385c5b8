/*
 * Receives each battery reading as the device and its levels array.
 */
package callbacks;

import app.bluetooth.BatteryDevice;

/**
 * The session BlueBatt holds: it gets every battery reading, from any reading path.
 */
public interface BatteryCallback {
    void onBatteryLevel(BatteryDevice device, int[] levels);
}
