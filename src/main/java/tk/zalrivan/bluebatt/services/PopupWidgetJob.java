/*
 * Opens the popup widget activity for a Bluetooth device. It uses a fresh battery reading if one
 * arrives within 10 seconds and the stored levels otherwise. Unless the no-ads preference is set,
 * it also starts loading an ad and hands it to the app object. onStartJob records the open time,
 * builds the device from the job extras, registers a session callback that launches the activity,
 * starts a DeviceSyncTask and starts a fallback thread. A shared one-element flag lets only the
 * first of the callback and the fallback open the popup.
 */
package tk.zalrivan.bluebatt.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;

import java.util.Random;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceRepository;

import app.bluetooth2.DeviceSyncTask;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;

import app.battery.DeviceStorage;

public class PopupWidgetJob extends JobService {

    SharedPreferences preferences;
    BlueBatt app;
    FirebaseRemoteConfig remoteConfig;

    InterstitialAd interstitialAd;

    /**
     * Clears the app's ad flag when the listener is created; onError sets it again for any error
     * code other than -1.
     */
    private NativeAdListener createNativeAdListener(){

        app.setAdShowing(false);

        return new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if(adError.getErrorCode() != -1){
                    app.setAdShowing(true);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
    }
    /**
     * Remote config gives a percentage, and nextInt(100) returns 0 to 99. A value of 30 therefore
     * picks the interstitial in about 30 of 100 runs and the native ad otherwise; 0 never picks
     * the interstitial, and 100 always does.
     */
    private void loadAudienceAd(AudienceNetworkAds.InitResult initResult){
        if(remoteConfig.getLong(getString(R.string.pref_frc_popup_widget_ad_interstitial_percentage)) > new Random().nextInt(100)){
            interstitialAd = new InterstitialAd(PopupWidgetJob.this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
            interstitialAd.loadAd();

            app.setInterstitialAd(interstitialAd);
        } else {
            NativeAd nativeAd = new NativeAd(this, "YOUR_NATIVE_PLACEMENT_ID");

            nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig()
                            .withAdListener(createNativeAdListener())
                            .build());

            app.setNativeAd(nativeAd);
        }
    }

    /**
     * Called from the session callback with fresh levels. It passes them with new_value true and
     * then finishes the job.
     */
    private void launchPopupActivity(boolean[] activityLaunchedFlag, JobParameters params, BatteryDevice device, int[] levels) {
        // Checked and set under the flag's lock, so this and the fallback thread open one popup.
        synchronized (activityLaunchedFlag) {
            if (activityLaunchedFlag[0])
                return;
            activityLaunchedFlag[0] = true;
        }
        Intent intent = new Intent();
        intent.setClassName("tk.zalrivan.bluebatt", "tk.zalrivan.bluebatt.activities.PopupWidgetActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bt_device_address", device.getBluetoothDevice().getAddress());
        intent.putExtra("battery_levels", levels);
        intent.putExtra("new_value", true);
        startActivityFromJob(this, intent);
        jobFinished(params, false);
    }

    /**
     * Opens the popup without levels (new_value false), and only when stored levels exist for the
     * device. The lookup key is the MAC address without colons read as hex, so AA:BB:CC:DD:EE:FF
     * becomes 0xAABBCCDDEEFF.
     */
    public static void showPopupWidgetIfKnown(Context context, BatteryDevice device){
        DeviceStorage deviceStorage = new DeviceStorage(context);
        if (deviceStorage.readBatteryLevels().containsKey(Long.parseLong(device.getBluetoothDevice().getAddress().replace(":", ""), 16))) {
            Intent intent = new Intent();
            intent.setClassName("tk.zalrivan.bluebatt", "tk.zalrivan.bluebatt.activities.PopupWidgetActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bt_device_address", device.getBluetoothDevice().getAddress());
            intent.putExtra("new_value", false);
            startActivityFromContext(context, intent);
        }
    }

    /**
     * Logs the call, then starts the activity; a null intent is ignored. Starting from a
     * non-activity context needs FLAG_ACTIVITY_NEW_TASK, which both callers set.
     */
    public static void startActivityFromContext(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Works like startActivityFromContext, but starts the activity from the job service.
     */
    public static void startActivityFromJob(JobService service, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/job/JobService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        service.startActivity(intent);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        app = (BlueBatt) getApplication();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Written first and with commit, so ConnectedDevicesEventsBR's 30-second check sees this
        // open even when the job returns false below.
        editor.putLong(getString(R.string.pref_popup_widget_last_open_time), System.currentTimeMillis());
        editor.commit();


        remoteConfig = FirebaseRemoteConfig.getInstance();

        // While the main or device screen is visible, the job returns false without showing
        // anything.
        if(!app.isMainScreenVisible() && !app.isDeviceScreenVisible()) {
            // Finishes whatever app activity is in front, which here is neither of the two screens
            // checked above, so the popup takes its place.
            if(!app.isDeviceScreenVisible() && app.getCurrentActivity() != null)
                app.getCurrentActivity().finishAndRemoveTask();

            // Initialization runs asynchronously; loadAudienceAd is called through the init
            // listener once it completes.
            if(!preferences.getBoolean(getString(R.string.pref_no_ads), false)) {
                // init audience network ads
                AudienceNetworkAds.buildInitSettings(PopupWidgetJob.this)
                        .withInitListener(this::loadAudienceAd)
                        .initialize();
            }

            final BatteryDevice device = DeviceRepository.deviceFromJob(this, params);

            if (device == null) {
                return false;
            }

            // Shared by the session callback and the fallback thread; whichever sets it first
            // opens the popup.
            final boolean[] activityLaunchedFlag = {false};

            app.setSession(
                    (readDevice, levels) -> launchPopupActivity(activityLaunchedFlag, params, readDevice, levels));

            // fall back to the stored levels if no fresh reading arrives within 10 seconds
            new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    try {
                        wait(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean launched;
                    synchronized (activityLaunchedFlag) {
                        launched = activityLaunchedFlag[0];
                        // Setting the flag even when not launching also blocks a reading that
                        // arrives after the 10 seconds.
                        activityLaunchedFlag[0] = true;
                    }
                    if(!launched){
                        showPopupWidgetIfKnown(PopupWidgetJob.this, device);
                        // Only a fallback that opened the popup finishes the job here; otherwise
                        // launchPopupActivity has already done so.
                        jobFinished(params, false);
                    }
                }
            }).start();

            new DeviceSyncTask(this, device).execute();

            // True because the popup is opened later, by the callback or by the fallback thread.
            return true;
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
