/*
 * Starts a purchase check and calls jobFinished from the onPurchasesChecked callback. Returning
 * true keeps the job alive until then, and neither completion nor a stop asks for a reschedule.
 */
package tk.zalrivan.bluebatt.services

import android.app.job.JobParameters
import android.app.job.JobService
import app.bluetooth2.PurchaseManager

class PurchasesControllerJob : JobService() {

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        object : PurchaseManager(this) {
            override fun onPurchasesChecked() {
                jobFinished(jobParameters, false)
            }
        }.checkPurchases()
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean = false

}
