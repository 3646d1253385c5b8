/*
 * Records that a device connected. The intent's address is added to the list kept by
 * DeviceStorage, and that list is written back. Then startConnection runs on the open helper, or
 * on a database this job opens and later closes. Work arrives through enqueue under id 2341.
 */
package tk.zalrivan.bluebatt.services.local_db

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.battery.DeviceStorage
import app.battery.closeDatabase
import app.battery.getOpenHelper
import app.battery.openDatabase

class LocalDbInsertDeviceConnectionJob : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // Work without a deviceAddress extra is dropped: neither the stored list nor the database
        // is touched.
        val deviceAddress = intent.getStringExtra("deviceAddress") ?: return
        val deviceStorage = DeviceStorage(this)
        val addressSet = deviceStorage.readConnectedDevices()
        // The contains check keeps duplicates out, so a device that connects twice is stored once.
        if (!addressSet.contains(deviceAddress))
            addressSet.add(deviceAddress)
        deviceStorage.writeConnectedDevices(addressSet)

        var db = getOpenHelper(this)
        var onFinished: () -> Unit = InsertDeviceConnectionNoOp
        if (db == null) {
            // No open database: open one here and close it when the write is done
            db = openDatabase(this, false)
            onFinished = { closeDatabase(this, db) }
        }

        db.startConnection(deviceAddress, true, onFinished)
    }

    private object InsertDeviceConnectionNoOp : () -> Unit {
        override fun invoke() {}
    }

    companion object {

        @JvmStatic
        fun enqueue(context: Context, work: Intent) {
            JobIntentService.enqueueWork(
                context,
                LocalDbInsertDeviceConnectionJob::class.java,
                2341,
                work
            )
        }

    }

}
