/*
 * Background task that builds a DeviceRepository and connects the given device only when
 * canConnect agrees, passing null as the second argument to both calls.
 */
package app.bluetooth2

import android.content.Context
import android.os.AsyncTask

import app.bluetooth.BatteryDevice
import app.bluetooth.DeviceRepository

class DeviceSyncTask(private val context: Context, private val device: BatteryDevice) : AsyncTask<Any, Any, Any>() {

    override fun doInBackground(vararg objects: Any): Any? {
        val repository = DeviceRepository(context)
        if (repository.canConnect(device, null)) {
            repository.connect(device, null)
        }

        return null
    }
}
