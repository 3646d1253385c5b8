/*
 * Reacts to Bluetooth broadcasts in two ways. It records connection start and end events through
 * the local DB jobs, and it starts or stops the jobs that show battery levels. On an ACL
 * connection it queries purchases: a premium purchase schedules the periodic NBIJob, and the
 * billing handler's finish step may schedule a one-off PopupWidgetJob. Disconnection, or Bluetooth
 * turning off, cancels the ongoing notification and the periodic job. The context, preferences and
 * device fields are filled in by onReceive and then read by the scheduling methods and the billing
 * callbacks, so those methods depend on onReceive having run for the current broadcast.
 */
package tk.zalrivan.bluebatt.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import billing.BillingHandler;
import billing.PurchaseUtils;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.services.local_db.LocalDbInsertDeviceConnectionJob;
import tk.zalrivan.bluebatt.services.local_db.LocalDbSetDeviceConnectionEndJob;

public class ConnectedDevicesEventsBR extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive, and so is device below. preferences is set only in the
     * ACL connection branch, and the schedule methods read it.
     */
    Context context;
    SharedPreferences preferences;
    BluetoothDevice device;

    /**
     * Schedules NBIJob as a periodic job with id 1343, the id that cancelNotificationAndJobs
     * cancels, so scheduling again replaces the earlier job. hasToShowNotification is 1 to post
     * the battery notification or 0 to only refresh widgets. The popup flag and the scheduling
     * time are passed along so NBIJob can limit the popup and the voice prompt to the first
     * minutes after the connection.
     */
    public void scheduleNbiJob(BluetoothDevice device, int hasToShowNotification) {
        boolean popupWidgetMode = preferences.getBoolean(context.getString(R.string.pref_popup_widget), false);
        int hasToShowPopupWidget = popupWidgetMode ? 1 : 0;
        final JobScheduler serviceScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("bt_device_address", device.getAddress());
        extras.putInt("has_to_show_notification", hasToShowNotification);
        extras.putInt("has_to_show_popup_widget", hasToShowPopupWidget);
        extras.putLong("scheduling_time_millis", System.currentTimeMillis());
        // The period is the preference in minutes times 60000 ms; with the default 15 it is 900000
        // ms.
        serviceScheduler.schedule(new JobInfo.Builder(1343, new ComponentName(context, NBIJob.class))
                .setPeriodic(60000 * preferences.getInt(context.getString(R.string.pref_auto_refresh_interval), 15))
                .setExtras(extras)
                .build());
    }

    /**
     * One-off job with id 1340 that must run within 20 seconds through the override deadline; only
     * the device address is passed.
     */
    public void schedulePopupWidgetJob(BluetoothDevice device) {
        final JobScheduler serviceScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("bt_device_address", device.getAddress());
        serviceScheduler.schedule(new JobInfo.Builder(1340, new ComponentName(context, PopupWidgetJob.class))
                .setOverrideDeadline(20000)
                .setExtras(extras)
                .build());
    }

    /**
     * Cancels notification 3051, which NBIJob posts, and the periodic job 1343. It is static so
     * other code can call it with just a Context.
     */
    public static void cancelNotificationAndJobs(Context context) {
        NotificationManagerCompat.from(context).cancel(3051);
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(1343);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();

        // if bluetooth is turned off, cancel the notification.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Control falls through after this block; a state-change intent with no device extra
            // ends at the null check below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if(state == BluetoothAdapter.STATE_OFF){
                // save connection end event on DB
                LocalDbSetDeviceConnectionEndJob.enqueue(context, new Intent());
                // cancel the notification and the periodic job
                cancelNotificationAndJobs(context);
            }
        }

        // Kept in the field so the schedule methods and callbacks work on the same device.
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device == null) {
            return;
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // save connection start event on DB
            Intent saveConnEventJobIntent = new Intent();
            saveConnEventJobIntent.putExtra("deviceAddress", device.getAddress());
            LocalDbInsertDeviceConnectionJob.enqueue(context, saveConnEventJobIntent);

            Log.i(getClass().getName(), "Device connected");

            // Must be set before the billing callbacks run, since they and scheduleNbiJob read
            // this field.
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            final BluetoothDevice btDevice = device;
            // An array so the anonymous callback can change it.
            final boolean[] stopFlag = new boolean[]{false};
            new BillingHandler(context) {
                @Override
                public void onPurchase(Purchase purchase) {
                    // If several purchases are reported, only the first premium one gets through;
                    // the flag keeps later ones from scheduling the job again.
                    if(!stopFlag[0] && PurchaseUtils.isPremiumPurchase(purchase)){
                        stopFlag[0] = true;
                        // show the notification when the notification bar icon is enabled
                        if (preferences.getBoolean(context.getString(R.string.pref_notification_bar_icon), false)) {
                            scheduleNbiJob(btDevice, 1);
                        }
                        // otherwise keep the standard widget updated if it is enabled
                        if (!preferences.getBoolean(context.getString(R.string.pref_notification_bar_icon), false)
                                && preferences.getBoolean(context.getString(R.string.pref_standard_widget), false)) {
                            // Flag 0 keeps NBIJob refreshing the widgets without posting the
                            // notification.
                            scheduleNbiJob(btDevice, 0);
                        }
                    }
                }

                @Override
                public void onFinished() {
                    // show a popup as a widget
                    if (preferences.getBoolean(context.getString(R.string.pref_popup_widget), false)
                            && !preferences.getBoolean(context.getString(R.string.pref_notification_bar_icon), false)
                            && System.currentTimeMillis() - preferences.getLong(context.getString(R.string.pref_popup_widget_last_open_time), 1) > 30000) { // at least 30 seconds since last open
                        // The last-open default of 1 makes the check pass the first time.
                        // PopupWidgetJob writes the real time when it runs, so two connections
                        // within 30 seconds open one popup.
                        schedulePopupWidgetJob(btDevice);
                    }
                }
            }.queryPurchases();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // save connection end event on DB
            Intent saveConnEventJobIntent = new Intent();
            saveConnEventJobIntent.putExtra("deviceAddress", device.getAddress());
            LocalDbSetDeviceConnectionEndJob.enqueue(context, saveConnEventJobIntent);

            Log.i(getClass().getName(), "Device disconnected");

            // The job and notification ids are fixed, so this cancels them whatever device they
            // were showing.
            cancelNotificationAndJobs(context);
        }
    }
}
