/*
 * Hands every broadcast it receives to ScreenUtils.scheduleJobs, without looking at the intent's
 * action or extras.
 */
package tk.zalrivan.bluebatt.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.battery.ScreenUtils

class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ScreenUtils.scheduleJobs(context)
    }

}
