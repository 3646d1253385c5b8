/*
 * Caches the main window's display metrics for screen-size lookups, recreates activities so a
 * changed theme takes effect, and schedules three periodic background jobs. setup should run from
 * an activity before the size getters matter; until it does, each getter falls back to the
 * caller's own resource metrics. The cached metrics are one static snapshot shared by every caller
 * and stay as read until setup runs again, for example after a rotation.
 */
package app.battery;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.DisplayMetrics;

import tk.zalrivan.bluebatt.services.AdsControllerJob;
import tk.zalrivan.bluebatt.services.FrcFetcherJob;
import tk.zalrivan.bluebatt.services.PurchasesControllerJob;

/**
 * Screen size in pixels, activity restart and the periodic jobs.
 */
public class ScreenUtils {

    /**
     * Job ids next to the ones ConnectedDevicesEventsBR uses (1340 and 1343).
     */
    private static final int ADS_CONTROLLER_JOB_ID = 1341;
    private static final int FRC_FETCHER_JOB_ID = 1342;
    private static final int PURCHASES_CONTROLLER_JOB_ID = 1344;

    /**
     * The main window's metrics, read by setup. Until then each context's own metrics are used.
     */
    private static DisplayMetrics metrics;

    public static void setup(Activity activity) {
        // The metrics are filled into a fresh object and only then stored, so the static field
        // never holds a half-filled object.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        metrics = displayMetrics;
    }

    private static DisplayMetrics getMetrics(Context context) {
        return metrics != null ? metrics : context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * Builds the activity again, so a theme changed meanwhile is applied.
     */
    public static void restartActivity(Activity activity) {
        activity.recreate();
    }

    /**
     * Scheduling an id again replaces its job.
     */
    public static void scheduleJobs(Context context) {
        // AdsControllerJob and PurchasesControllerJob run once a day and FrcFetcherJob every half
        // day; each has its own id, so scheduling one never replaces another.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(ADS_CONTROLLER_JOB_ID, new ComponentName(context, AdsControllerJob.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .build());
        scheduler.schedule(new JobInfo.Builder(FRC_FETCHER_JOB_ID, new ComponentName(context, FrcFetcherJob.class))
                .setPeriodic(AlarmManager.INTERVAL_HALF_DAY)
                .build());
        scheduler.schedule(new JobInfo.Builder(PURCHASES_CONTROLLER_JOB_ID, new ComponentName(context, PurchasesControllerJob.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .build());
    }
}
