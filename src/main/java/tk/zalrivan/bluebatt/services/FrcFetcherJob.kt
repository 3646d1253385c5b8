/*
 * Starts RemoteConfigFetchTask and calls jobFinished from its onPostExecute. Returning true keeps
 * the job alive until then, and neither a finished nor a stopped job is rescheduled.
 */
package tk.zalrivan.bluebatt.services

import android.app.job.JobParameters
import android.app.job.JobService
import app.bluetooth2.RemoteConfigFetchTask

class FrcFetcherJob : JobService() {

    override fun onStartJob(jobParameters: JobParameters): Boolean {
        object : RemoteConfigFetchTask() {
            override fun onPostExecute(result: Any?) {
                jobFinished(jobParameters, false)
            }
        }.execute()
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean = false

}
