/*
 * Starts AdsExpiryTask and calls jobFinished from its onPostExecute. Returning true keeps the job
 * alive until then, and a stopped job is not rescheduled.
 */
package tk.zalrivan.bluebatt.services

import android.app.job.JobParameters
import android.app.job.JobService
import app.bluetooth2.AdsExpiryTask

class AdsControllerJob : JobService() {

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        object : AdsExpiryTask(this) {
            override fun onPostExecute(result: Any?) {
                jobFinished(jobParameters, false)
            }
        }.execute()
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean = false

}
