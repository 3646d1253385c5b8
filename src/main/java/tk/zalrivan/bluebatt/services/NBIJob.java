/*
 * Runs as a job that reads a Bluetooth device's battery levels and then acts on the reading. It
 * posts an ongoing battery notification, may speak the level, may open the popup widget and
 * refreshes the standard widgets. onStartJob builds the device from the job extras, registers a
 * BatteryCallback as the app's session and starts a DeviceSyncTask. The reading arrives in that
 * callback, which does all the output and then finishes the job. The extras written by
 * ConnectedDevicesEventsBR decide whether the notification is shown. Their scheduling time limits
 * the popup to the first minute and lets the voice prompt play in the first two minutes even when
 * the level has not changed.
 */
package tk.zalrivan.bluebatt.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceBatteryState;
import app.bluetooth.DeviceRepository;

import app.bluetooth2.DeviceSyncTask;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.SplashActivity;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.BatteryView;

import app.battery.AnalyticsLogger;

import callbacks.BatteryCallback;

public class NBIJob extends JobService {

    /**
     * Set at the start of each onStartJob and read later from the battery callback.
     */
    ThemeManager iconProvider;
    AnalyticsLogger analyticsLogger;
    BlueBatt app;
    SharedPreferences preferences;

    /**
     * Posts or replaces notification 3051, the id ConnectedDevicesEventsBR cancels on disconnect.
     * For an unmatched type 5 device the text lists each known entry of the three values from
     * getLevels. For example, levels 80, -1, 50 give the left entry at 80% and the casee entry at
     * 50%, and skip right. Other devices show a single percentage.
     */
    private void showBatteryNotification(BatteryDevice device) {
        String notificationText = "";

        // type 5 devices report separate left, right and case levels
        if(device.getType() == 5 && !((DeviceBatteryState) device).isMatched()){
            final DeviceBatteryState airpods = (DeviceBatteryState) device;
            if (airpods.getLevels()[0] != -1)
                notificationText = notificationText + getString(R.string.left) + ": " + airpods.getLevels()[0] + "%  ";
            if (airpods.getLevels()[1] != -1)
                notificationText = notificationText + getString(R.string.right) + ": " + airpods.getLevels()[1] + "%  ";
            if (airpods.getLevels()[2] != -1)
                notificationText = notificationText + getString(R.string.casee) + ": " + airpods.getLevels()[2] + "%";
        } else {
            notificationText = device.getBatteryLevel() + "%";
        }

        // The small icon follows the battery level, except for an unmatched type 5 device, which
        // gets the theme's AIRPODS icon.
        int notificationIconResId = device.getType() != 5 || ((DeviceBatteryState) device).isMatched()
                ? BatteryView.getBatteryIconResId(this, device)
                : iconProvider.getIconResource(ThemeManager.WidgetIcon.AIRPODS);

        Bitmap icon = BatteryView.getDeviceIcon(this, device);

        // Ongoing, so the notification cannot be swiped away; it goes away only when cancelled.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "bluebatt")
                        .setSmallIcon(notificationIconResId)
                        .setLargeIcon(icon)
                        .setContentTitle(device.getBluetoothDevice().getName())
                        .setContentText(notificationText)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // On API 26+ the channel must exist before notify; it uses the same id and settings as
        // CustomFirebaseMessagingService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("bluebatt", "BlueBatt", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            channel.setShowBadge(false);

            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(3051, notificationBuilder.build());
    }

    /**
     * Maps the level to a clip in steps of ten. Each band runs from 5 below to 4 above a multiple
     * of ten, so 87 gives battery_90 and 95 or more gives battery_100. Below 15 the low charge
     * clip is used.
     */
    private int getBatterySoundResource(BatteryDevice device) {
        int batteryRes;
        int batteryPercentage = device.getBatteryLevel();

        if (batteryPercentage >= 95)
            batteryRes = R.raw.battery_100;
        else if (batteryPercentage >= 85)
            batteryRes = R.raw.battery_90;
        else if (batteryPercentage >= 75)
            batteryRes = R.raw.battery_80;
        else if (batteryPercentage >= 65)
            batteryRes = R.raw.battery_70;
        else if (batteryPercentage >= 55)
            batteryRes = R.raw.battery_60;
        else if (batteryPercentage >= 45)
            batteryRes = R.raw.battery_50;
        else if (batteryPercentage >= 35)
            batteryRes = R.raw.battery_40;
        else if (batteryPercentage >= 25)
            batteryRes = R.raw.battery_30;
        else if (batteryPercentage >= 15)
            batteryRes = R.raw.battery_20;
        else
            batteryRes = R.raw.low_battery_charge;
        return batteryRes;
    }

    /**
     * The prompt needs the voice prompt preference on, a device of type 2, 3 or 6 or a matched
     * type 5, and stored earlier levels. When those hold, it plays during the first two minutes
     * after scheduling, or later only when the level differs from the stored first level. So later
     * periodic runs with an unchanged level stay silent.
     */
    private boolean shouldPlayVoicePrompt(JobParameters params, BatteryDevice device, int[] previousLevels){


        boolean isSingleLevelAudioDevice = device.getType() == 2
                || device.getType() == 6
                || device.getType() == 3
                || (device.getType() == 5 && (((DeviceBatteryState) device).isMatched()));

        long schedulingTime = params.getExtras().getLong("scheduling_time_millis");

        long millisecondsFromScheduling = System.currentTimeMillis() - schedulingTime;

        // 2 * 60000 ms is two minutes.
        boolean isMaybePairingPhase = millisecondsFromScheduling < 2 * 60000;

        return preferences.getBoolean(getString(R.string.pref_voice_prompts), false)
                && isSingleLevelAudioDevice
                && previousLevels != null
                && (isMaybePairingPhase || previousLevels[0] != device.getBatteryLevel());
    }


    /**
     * A missing extra reads as 0, which skips the notification.
     */
    private boolean hasToShowNotification(JobParameters params) {
        return params.getExtras().getInt("has_to_show_notification") == 1;
    }

    /**
     * True only within 60 seconds of scheduling, so later periodic runs of the same job do not
     * reopen the popup.
     */
    private boolean hasToShowPopupWidget(JobParameters params) {
        long schedulingTime = params.getExtras().getLong("scheduling_time_millis");
        return params.getExtras().getInt("has_to_show_popup_widget") == 1 && System.currentTimeMillis() - schedulingTime < 60000;
    }

    /**
     * Focus is requested as transient on STREAM_SYSTEM. The completion listener gives focus back
     * and releases the player once the clip ends.
     */
    private void playBatterySound(BatteryDevice device) {
        int batteryRes = getBatterySoundResource(device);

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            // Focus changes are ignored; the listener only identifies this request when focus is
            // abandoned.
            public void onAudioFocusChange(int focusChange) { }
        };

        final MediaPlayer mp = MediaPlayer.create(NBIJob.this, batteryRes);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                am.abandonAudioFocus(afChangeListener);
                mp.release();
            }

        });

        // Waits 3 seconds and then takes transient focus and plays. wait needs the runnable's own
        // monitor, hence synchronized. Focus and the player are released on completion.
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                am.requestAudioFocus(afChangeListener, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                mp.start();
            }
        }).start();
    }

    /**
     * Returns true because the work finishes later in the callback, which calls jobFinished. It
     * returns false when no device can be built from the extras, which ends the job at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        app = (BlueBatt) getApplication();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        iconProvider = new ThemeManager(this);

        analyticsLogger = new AnalyticsLogger(this);

        final BatteryDevice device = DeviceRepository.deviceFromJob(this, params);

        if (device == null)
            return false;

        // Read before the callback saves the new reading, so shouldPlayVoicePrompt compares
        // against the earlier levels.
        final int[] previousLevels = DeviceRepository.getBatteryLevels(this, device);

        // set the current session
        app.setSession(new BatteryCallback() {
            @Override
            public void onBatteryLevel(BatteryDevice readDevice, int[] levels) {
                // log the battery event
                analyticsLogger.logBatteryLevel(readDevice, levels);

                // save battery levels
                readDevice.updateLevels(NBIJob.this, levels, true);

                // show a notification
                if (hasToShowNotification(params)) {
                    showBatteryNotification(readDevice);
                    // play battery charge sound
                    if (shouldPlayVoicePrompt(params, readDevice, previousLevels)) {
                        playBatterySound(readDevice);
                    }
                }

                // show a popup as a widget
                if(hasToShowPopupWidget(params) && !app.isMainScreenVisible() && !app.isDeviceScreenVisible()) {
                    if(!app.isDeviceScreenVisible() && app.getCurrentActivity() != null)
                        app.getCurrentActivity().finishAndRemoveTask();
                    PopupWidgetJob.showPopupWidgetIfKnown(NBIJob.this, readDevice);
                }

                // update the standard widgets
                StandardWidgetProvider.scheduleUpdate(NBIJob.this, 2000);

                // No reschedule is asked for; the periodic schedule brings the next run.
                jobFinished(params, false);
            }
        });

        // Starts the read; its result comes back through the session callback set above.
        new DeviceSyncTask(this, device).execute();

        return true;
    }

    /**
     * A stopped run is not retried; the periodic schedule brings the next one.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
