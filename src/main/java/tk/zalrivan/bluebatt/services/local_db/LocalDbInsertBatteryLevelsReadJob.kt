/*
 * Records a device's battery levels in the background. enqueue queues the intent under work id
 * 2340, and onHandleWork rebuilds the BatteryDevice from it. The write goes through the helper
 * from getOpenHelper when one exists; otherwise this job opens a database and closes it in the
 * completion callback.
 */
package tk.zalrivan.bluebatt.services.local_db

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.battery.closeDatabase
import app.battery.getOpenHelper
import app.battery.openDatabase
import app.bluetooth.BatteryDevice

class LocalDbInsertBatteryLevelsReadJob : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val device = BatteryDevice.fromIntent(intent)
        var db = getOpenHelper(this)
        // The default callback does nothing, so a helper opened elsewhere stays open after this
        // write.
        var onFinished: () -> Unit = InsertBatteryLevelsReadNoOp
        if (db == null) {
            // No open database: open one here and close it when the write is done
            db = openDatabase(this, false)
            onFinished = { closeDatabase(this, db) }
        }

        db.recordBatteryLevels(device, onFinished)
    }

    private object InsertBatteryLevelsReadNoOp : () -> Unit {
        override fun invoke() {}
    }

    companion object {

        @JvmStatic
        fun enqueue(context: Context, work: Intent) {
            // All work for this class must use the same id, and it must not clash with the other
            // local-db jobs (2341, 2342).
            JobIntentService.enqueueWork(
                context,
                LocalDbInsertBatteryLevelsReadJob::class.java,
                2340,
                work
            )
        }

    }
}
