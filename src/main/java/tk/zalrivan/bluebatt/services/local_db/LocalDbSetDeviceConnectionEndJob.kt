/*
 * Records that a device disconnected. The address is removed from the DeviceStorage list, or the
 * list is emptied when no address came. endConnections then runs with that same possibly-null
 * address, on the open helper or on a database opened and closed here. Work arrives under id 2342.
 */
package tk.zalrivan.bluebatt.services.local_db

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.battery.DeviceStorage
import app.battery.closeDatabase
import app.battery.getOpenHelper
import app.battery.openDatabase

class LocalDbSetDeviceConnectionEndJob : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val deviceAddress: String? = intent.getStringExtra("deviceAddress")
        val deviceStorage = DeviceStorage(this)
        // Without an address the stored list of connected devices is cleared
        val addressSet = deviceAddress?.let {
            val addressSet = deviceStorage.readConnectedDevices()
            // Removing only when present leaves the list unchanged for an address that was never
            // stored.
            if (addressSet.contains(it))
                addressSet.remove(it)
            addressSet
        } ?: ArrayList()
        deviceStorage.writeConnectedDevices(addressSet)

        var db = getOpenHelper(this)
        var onFinished: () -> Unit = SetDeviceConnectionEndNoOp
        if (db == null) {
            // No open database: open one here and close it when the write is done
            db = openDatabase(this, false)
            onFinished = { closeDatabase(this, db) }
        }

        // deviceAddress is passed even when null; by then the stored list has already been written
        // empty.
        db.endConnections(deviceAddress, onFinished)
    }

    private object SetDeviceConnectionEndNoOp : () -> Unit {
        override fun invoke() {}
    }

    companion object {

        @JvmStatic
        fun enqueue(context: Context, work: Intent) {
            JobIntentService.enqueueWork(
                context,
                LocalDbSetDeviceConnectionEndJob::class.java,
                2342,
                work
            )
        }

    }
}
