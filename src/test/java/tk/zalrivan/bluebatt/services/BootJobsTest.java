/*
 * Checks that a boot broadcast leaves exactly three periodic jobs pending, and that each job,
 * started by hand, reports itself finished. The test sends ACTION_BOOT_COMPLETED and idles the
 * main looper so the receiver runs. It then reads the pending jobs back from the JobScheduler and
 * builds each job's service by loading its class name.
 */
package tk.zalrivan.bluebatt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Boot: BootCompletedReceiver schedules the three periodic jobs, and each one runs its task and
 * finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {

    @Test
    public void bootSchedulesThePeriodicJobsAndEachRunsToItsEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask bodies on the calling thread, so the work a job starts completes during
        // the test rather than on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric's paused looper delivers nothing until idled, so this is what hands the boot
        // intent to its receiver.
        shadowOf(Looper.getMainLooper()).idle();

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        TreeSet<String> services = new TreeSet<>();
        for (JobInfo job : jobs) {
            // Every job scheduled on boot must be periodic; a one-shot job fails here.
            assertTrue(job.isPeriodic());
            services.add(job.getService().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService service = Robolectric.buildService(type).create().get();
            // True means the job keeps running after onStartJob returns and will call jobFinished
            // itself. The parameters carry the scheduled job's id and extras.
            assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null)));
            // Lets the job's queued work run so it can reach jobFinished.
            shadowOf(Looper.getMainLooper()).idle();
            // The short class name labels the failure, so a job that never finished is
            // identifiable.
            assertTrue(job.getService().getShortClassName(), shadowOf(service).getIsJobFinished());
        }
        // Comparing sorted sets ignores order. A missing or extra service class fails, but two
        // jobs for one service collapse to one entry.
        assertEquals(new TreeSet<>(Arrays.asList(AdsControllerJob.class.getName(), FrcFetcherJob.class.getName(),
                PurchasesControllerJob.class.getName())), services);
    }
}
