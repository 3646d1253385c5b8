/*
 * A Robolectric shadow of the platform JobSchedulerImpl. It records every enqueue(job, work)
 * together with the application current at the time, then passes the call on. Tests call reset
 * before sending intents, so JobIntentService looks up its enqueuer again. They call runQueued
 * afterwards to run each captured item through its service's onHandleWork.
 */
package tk.zalrivan.bluebatt.services.local_db;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's job scheduler drops the work of JobIntentService.enqueueWork; this keeps it, so a
 * test can hand it to the job as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so it outlives a test. Access is synchronized, and each entry keeps its application
     * so later tests can tell their own work apart.
     */
    private static final List<Object[]> queued = new ArrayList<>();

    @Implementation(minSdk = 26)
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            // Each entry holds the job, the work item and the current application, in that order,
            // as runQueued reads them by index.
            queued.add(new Object[]{job, work, RuntimeEnvironment.getApplication()});
        }
        // Still forwards to Robolectric's scheduler, so its pending-job state stays as usual.
        return super.enqueue(job, work);
    }

    /** Forgets the enqueuers JobIntentService keeps from earlier tests, so the work comes here. */
    public static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** Runs the work this test queued, in order, through each job's onHandleWork. */
    @SuppressWarnings("unchecked")
    public static void runQueued() throws Exception {
        List<Object[]> work;
        synchronized (queued) {
            // Copies and clears under the lock, so work queued while the jobs run waits for the
            // next call instead of altering this list.
            work = new ArrayList<>(queued);
            queued.clear();
        }
        for (Object[] w : work) {
            // Identity check: each test gets a new application object, so entries queued under an
            // earlier one are skipped.
            if (w[2] != RuntimeEnvironment.getApplication()) {
                continue;
            }
            Class<? extends Service> job = (Class<? extends Service>) Class.forName(((JobInfo) w[0]).getService().getClassName());
            // A new service is built for each item. onHandleWork is protected in JobIntentService,
            // so it is reached by reflection.
            Service service = Robolectric.buildService(job).create().get();
            ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                    ClassParameter.from(Intent.class, ((JobWorkItem) w[1]).getIntent()));
        }
    }
}
