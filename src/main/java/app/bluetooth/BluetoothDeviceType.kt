/*
 * Maps a BluetoothDevice to an integer type code by checking its transport type and then the
 * service UUIDs it reports, in a fixed priority order. classify is the only logic; the constants
 * are the UUIDs it compares against, and the result is 0 when no rule matches.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import java.util.UUID

class BluetoothDeviceType(val type: Int) {
    companion object {
        val HEADSET = UUID.fromString("00001108-0000-1000-8000-00805f9b34fb")
        val HANDS_FREE = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb")
        val AUDIO = UUID.fromString("0000110d-0000-1000-8000-00805f9b34fb")
        val HEALTH_DEVICE = UUID.fromString("00001400-0000-1000-8000-00805f9b34fb")
        val AIRPODS = UUID.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a")
        val AIRPODS_REVERSED = UUID.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")

        @JvmStatic
        fun classify(btDevice: BluetoothDevice): BluetoothDeviceType {
            // An LE-only device gets type 1 without its UUIDs being read.
            return if (btDevice.type == BluetoothDevice.DEVICE_TYPE_LE) BluetoothDeviceType(1)
            else {
                val uuids = btDevice.uuids
                // With no UUID array, only the transport type decides: dual-mode gives 1, anything
                // else gives 0.
                if (uuids == null) {
                    if (btDevice.type == BluetoothDevice.DEVICE_TYPE_DUAL) BluetoothDeviceType(1)
                    else BluetoothDeviceType(0)
                } else {
                    // Separate passes make priority independent of UUID order. The AirPods UUIDs
                    // beat HANDS_FREE, which beats HEADSET.
                    uuids.forEach {
                        if (it.uuid == AIRPODS || it.uuid == AIRPODS_REVERSED) return BluetoothDeviceType(5)
                    }
                    uuids.forEach {
                        if (it.uuid == HANDS_FREE) return BluetoothDeviceType(6)
                    }
                    uuids.forEach {
                        if (it.uuid == HEADSET) return BluetoothDeviceType(2)
                    }
                    // A dual-mode device with none of the three priority UUIDs gets 1 before AUDIO
                    // or HEALTH_DEVICE are checked, so it never reaches types 3 or 4.
                    if (btDevice.type == BluetoothDevice.DEVICE_TYPE_DUAL) return BluetoothDeviceType(1)
                    // The first UUID matching either profile decides
                    uuids.forEach {
                        if (it.uuid == AUDIO) return BluetoothDeviceType(3)
                        if (it.uuid == HEALTH_DEVICE) return BluetoothDeviceType(4)
                    }
                    // Reached for an empty UUID array too, or when no UUID matches any constant.
                    BluetoothDeviceType(0)
                }
            }
        }
    }
}
