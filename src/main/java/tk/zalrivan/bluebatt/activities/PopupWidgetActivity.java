/*
 * Shows a short-lived popup that slides up from the bottom with the battery levels of one bonded
 * Bluetooth device, plus either a native ad in its own container or an interstitial ad. onCreate
 * resolves the device and its levels, builds the popup, then starts a scroll-up thread that moves
 * the popup toward Y 0 while darkening the background. Touches are ignored until that scroll-up
 * ends, then go either to tap handling or to a PopupSwipeAnimator. The volatile flags
 * slideStarted, adClicked and interstitialShown are shared between the UI thread, worker threads
 * and ad callbacks. They decide when the activity finishes.
 */
package tk.zalrivan.bluebatt.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.swipe.PopupSwipeAnimator;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceRepository;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.BatteryView;

import app.battery.AnalyticsLogger;
import app.battery.BitmapLoader;
import app.battery.DensityUtils;
import app.battery.ScreenUtils;

public class PopupWidgetActivity extends AppCompatActivity {
    FirebaseRemoteConfig remoteConfig;
    ConstraintLayout rootLayout;
    LinearLayout popupLayout;
    FrameLayout adContainer;
    PopupSwipeAnimator slideThread;
    GestureDetector gestureDetector;
    ThemeManager themeManager;
    InterstitialAd interstitialAd;
    NativeAd nativeAd;
    NativeAdLayout nativeAdLayout;
    RelativeLayout nativeAdView;
    AnalyticsLogger analyticsLogger;
    SharedPreferences prefs;
    BlueBatt blueBatt;

    /**
     * Sum of the heights of the views added to the popup in onCreate. It is the popup's starting Y
     * and the zero point for the background alpha.
     */
    private int offset = 0;
    /**
     * Set by startScrollUp and read by the timer thread and the ad paths, so only the first caller
     * starts a scroll-up thread.
     */
    private volatile boolean slideStarted = false;
    /**
     * Written by ad callbacks and touches, and read by the pause thread and onResume. Once it is
     * true, the popup finishes when the user comes back rather than being closed on pause.
     */
    private volatile boolean adClicked = false;
    private boolean interstitialShown = false;

    /**
     * Replaces any running animator with a fresh one set to direction 1, the same value
     * handleSlideGesture picks for a drag released more than 100dp below its start.
     */
    private void startSlide() {
        if (slideThread.isAlive()) {
            slideThread.finishGesture();
        }
        slideThread = new PopupSwipeAnimator(this, rootLayout, popupLayout);
        slideThread.setDirection(1);
        slideThread.start();
    }

    /**
     * Runs a background loop that asks the UI thread to move the popup up by 7dp about every 16
     * ms. For example, at density 2 that is 14 px a step, so an offset of 200 px reaches the top
     * in about 15 steps.
     */
    private void startScrollUp() {
        slideStarted = true;
        Thread scrollUpThread = new Thread(new Runnable() {
            volatile boolean running = true;
            int stepPixels = (int) DensityUtils.dpToPx(7, PopupWidgetActivity.this);

            private void moveUp() {
                // The popup is clamped at 0 so it never overshoots the top. Clearing touchLocked
                // here is what lets handleTouch accept touches again.
                if (popupLayout.getY()-stepPixels < 0) {
                    popupLayout.setY(0);
                    running = false;
                    blueBatt.setTouchLocked(false);
                } else {
                    popupLayout.setY(popupLayout.getY() - stepPixels);
                    updateBackgroundAlpha();
                }
            }

            // The method is synchronized because wait() needs the thread to hold the object's
            // monitor, or it throws IllegalMonitorStateException.
            @Override
            public synchronized void run() {
                while (running) {
                    try {
                        wait(16); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                    // View positions may only be changed on the UI thread, so each step is posted
                    // there rather than run in the loop.
                    PopupWidgetActivity.this.runOnUiThread(() -> moveUp());
                }
            }
        });
        scrollUpThread.start();
    }

    /**
     * Ignores load callbacks for any ad other than the one now held in nativeAd. Once the ad is
     * shown, the scroll-up starts if it hasn't already.
     */
    private void showNativeAd(Ad ad) {
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        inflateNativeAd(nativeAd);
        if (!slideStarted) {
            startScrollUp();
        }
    }

    /**
     * When there is no ad to show, the empty container is dropped so the popup is not left with a
     * blank 120dp area.
     */
    private void removeAdContainer() {
        popupLayout.removeView(adContainer);
        if (!slideStarted) {
            startScrollUp();
        }
    }

    /**
     * Unregisters the ad from earlier views first, so a cached ad can be bound to this newly
     * inflated layout.
     */
    private void inflateNativeAd(NativeAd nativeAd) {
        nativeAd.unregisterView();
        LayoutInflater inflater = LayoutInflater.from(this);
        nativeAdView = (RelativeLayout) inflater.inflate(R.layout.fan_native_ad_layout, nativeAdLayout, false);
        nativeAdLayout.addView(nativeAdView);
        // Looked up through the activity because the inflated ad layout was just attached to
        // nativeAdLayout. A null result skips the ad-choices icon.
        RelativeLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeAd, nativeAdLayout);
        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }

        MediaView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
        Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setTextColor(themeManager.getTextPrimaryColor());
        nativeAdBody.setTextColor(themeManager.getTextPrimaryColor());
        nativeAdCallToAction.setBackgroundColor(themeManager.getAccentColor());

        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Only the title and the call-to-action button react to ad clicks; the body text does not.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(
                this.nativeAdView,
                nativeAdIcon,
                clickableViews);
    }

    private boolean onAdTouch(View v, MotionEvent event) {
        adClicked = true;
        return false;
    }

    /**
     * The event Y and the child positions are both measured inside popupLayout, so they can be
     * compared directly.
     */
    private boolean handleTouch(BatteryView batteryView, View v, MotionEvent ev) {
        // touchLocked is set in onCreate and cleared when the scroll-up reaches the top or on
        // pause. Until then every touch is consumed, so the popup can't be tapped or dragged while
        // it animates in.
        if (blueBatt.isTouchLocked()) {
            return true;
        }
        // Single taps
        if (gestureDetector.onTouchEvent(ev)) {
            // A tap at or below the top of the ad container records an ad click. Returning false
            // leaves the event unconsumed so the ad views can handle it.
            if (adContainer != null
                    && adContainer.getY() > batteryView.getY()
                    && ev.getY() >= adContainer.getY()) {
                adClicked = true;
                return false;
            }
            // A tap on or below the battery view opens the app's splash screen and closes the
            // popup. A tap above it slides the popup away.
            if (ev.getY() >= batteryView.getY()) {
                this.finishAndRemoveTask();
                startActivityLogged(this, new Intent(this, SplashActivity.class));
            } else {
                startSlide();
            }
        } else {
            // Gesture
            handleSlideGesture(ev);
        }
        return true;
    }

    /**
     * Reuses the ad cached in the application when one has already loaded. Otherwise it starts a
     * new load and caches that ad for later popups.
     */
    private void loadNativeAd() {
        // Request an ad
        nativeAd = blueBatt.getNativeAd();
        if (nativeAd == null) {
            removeAdContainer();
            return;
        }
        if (nativeAd.isAdLoaded()) {
            showNativeAd(nativeAd);
            nativeAd.setOnTouchListener(this::onAdTouch);
        } else {
            nativeAd = new NativeAd(this, "YOUR_NATIVE_PLACEMENT_ID");
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Native ad failed to load
                    if (adError.getErrorCode() != -1) {
                        removeAdContainer();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Native ad is loaded and ready to be displayed
                    showNativeAd(ad);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Native ad clicked
                    adClicked = true;
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                }
            };
            nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig()
                            .withAdListener(nativeAdListener)
                            .build());
            // Stored before loading finishes, so a later popup finds it and checks isAdLoaded
            // itself.
            blueBatt.setNativeAd(nativeAd);
        }
    }

    /**
     * Down starts a new animator at the touch point only if none is running, and move feeds it the
     * finger position. Up sets a direction only if the animator has none yet (direction 0).
     */
    private void handleSlideGesture(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start slide thread
                if (!slideThread.isAlive()) {
                    slideThread = new PopupSwipeAnimator(this, rootLayout, popupLayout);
                    slideThread.setStartY(ev.getRawY());
                    slideThread.setCurrentY(ev.getRawY());
                    slideThread.start();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (slideThread.isAlive()) {
                    slideThread.setCurrentY(ev.getRawY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release thread
                if (slideThread.getDirection() == 0) {
                    // Raw screen coordinates are used, so the drag is measured the same way while
                    // the popup itself moves under the finger.
                    if (ev.getRawY() > slideThread.getStartY() + DensityUtils.dpToPx(100, this)) {
                        slideThread.setDirection(1);
                    } else {
                        slideThread.setDirection(-1);
                    }
                }
                break;
        }
    }

    /**
     * Logs a fixed marker line, then starts the activity, doing nothing for a null intent.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        startSlide();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_widget);

        getSupportActionBar().hide();

        blueBatt = (BlueBatt)this.getApplication();
        blueBatt.setCurrentActivity(this);
        // Locks touches while the popup animates in. The lock is released at the end of the
        // scroll-up or in onPause.
        blueBatt.setTouchLocked(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        themeManager = new ThemeManager(this);
        if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            interstitialAd = blueBatt.getInterstitialAd();
        }
        analyticsLogger = new AnalyticsLogger(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        Intent intent = getIntent();
        String deviceAddress = intent.getStringExtra("bt_device_address");
        Set<BluetoothDevice> devicesSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        BluetoothDevice btDevice = null;
        // Matches the address from the intent against bonded devices only. If nothing matches,
        // including when the extra is missing, the activity closes at once.
        for (BluetoothDevice device : devicesSet) {
            if (device.getAddress().equals(deviceAddress)) {
                btDevice = device;
                break;
            }
        }

        if (btDevice == null) {
            this.finishAndRemoveTask();
            return;
        }

        BatteryDevice device = BatteryDevice.create(this, btDevice);
        device.setConnected(true);
        boolean newValue = intent.getBooleanExtra("new_value", false);
        int[] levelsData;
        // Fresh readings come from the intent and are logged. Otherwise the cached list is read as
        // element 0, the int[] levels, and element 1, the Long read time.
        if (newValue) {
            levelsData = intent.getIntArrayExtra("battery_levels");
            analyticsLogger.logBatteryLevel(device, levelsData);
        } else {
            List<Object> lastReading = DeviceRepository.getCachedLevels(this, device);
            levelsData = (int[]) lastReading.get(0);
            device.setLastReadTime((Long) lastReading.get(1));
        }
        device.updateLevels(this, levelsData, newValue);

        StandardWidgetProvider.scheduleUpdate(this, 2000L);

        rootLayout = findViewById(R.id.layout_activity_popup_widget);
        popupLayout = findViewById(R.id.ll_popup_widget);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        BatteryView batteryView = new BatteryView(this, device);
        int batteryViewHeight = (int) DensityUtils.dpToPx(100, this);
        batteryView.setLayoutParams(new LinearLayout.LayoutParams(
                ScreenUtils.getScreenWidth(this),
                batteryViewHeight));
        offset += batteryViewHeight;
        popupLayout.addView(batteryView);

        // A native ad container is built only when the no-ads preference is off and no
        // interstitial is available from the application.
        if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            if (interstitialAd != null) {
                adContainer = null;
            } else {
                // Prepare ad container
                int adContainerHeight = (int) DensityUtils.dpToPx(120, this);
                adContainer = new FrameLayout(this);
                adContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        ScreenUtils.getScreenWidth(this),
                        adContainerHeight));
                Paint paint = new Paint();
                // Draw background
                float paddingPixels = DensityUtils.dpToPx(8, this);
                Bitmap background = BitmapLoader.loadBitmap(this, themeManager.getIconResource(ThemeManager.WidgetIcon.BACKGROUND_SV_ITEM));
                // The bitmap is narrowed by three paddings and shortened by one padding, then
                // drawn at x = 1.5 padding and y = padding. At 8dp with density 2 (16 px) and a
                // 1080 px screen, it is 1032 px wide, drawn from 24 to 1056, leaving 24 px on each
                // side.
                background = Bitmap.createScaledBitmap(background,
                        ScreenUtils.getScreenWidth(this) - (int) paddingPixels * 3,
                        adContainerHeight - (int) paddingPixels,
                        true);
                Bitmap finalBackground = background;
                View backgroundView = new View(this) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        canvas.drawBitmap(finalBackground, (int) (paddingPixels*1.5), paddingPixels, paint);
                    }
                };
                backgroundView.setLayoutParams(new LinearLayout.LayoutParams(
                        ScreenUtils.getScreenWidth(this),
                        adContainerHeight));
                adContainer.addView(backgroundView);
                // Add native ad layout
                nativeAdLayout = new NativeAdLayout(this);
                nativeAdLayout.setLayoutParams(new FrameLayout.LayoutParams(
                        ScreenUtils.getScreenWidth(this),
                        adContainerHeight));
                adContainer.addView(nativeAdLayout);
                if (adContainer != null) {
                    offset += adContainerHeight;
                    popupLayout.addView(adContainer);
                }
                // Load ad
                loadNativeAd();
            }
        }

        // Starts the popup pushed down by exactly the height of its contents, which the scroll-up
        // then brings to 0.
        popupLayout.setY(offset);
        slideThread = new PopupSwipeAnimator(this, rootLayout, popupLayout);

        popupLayout.setOnTouchListener((v, event) -> handleTouch(batteryView, v, event));

        // Fallback that starts the scroll-up after 4 seconds if nothing else has started it yet.
        Thread timedSlideThread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    wait(4000);
                } catch (InterruptedException e) { e.printStackTrace(); }
                if (!slideStarted) {
                    startScrollUp();
                }
            }
        });
        timedSlideThread.start();

        Thread interstitialThread = new Thread(new Runnable() {
            // Setting interstitialShown here ends the polling loop and makes onPause return early,
            // so the ad is shown at most once.
            private void showInterstitial() {
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                    interstitialShown = true;
                }
            }

            @Override
            public synchronized void run() {
                // This checks once a second on the UI thread. The loop ends after a show succeeds
                // or once the activity is destroyed.
                while (!interstitialShown && !PopupWidgetActivity.this.isDestroyed()) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    PopupWidgetActivity.this.runOnUiThread(() -> showInterstitial());
                }
            }
        });
        interstitialThread.start();

        if (!slideStarted) {
            startScrollUp();
        }

    }

    @Override
    protected void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();
        if (interstitialShown && interstitialAd != null) {
            return;
        }
        // Leaving the popup with a loaded interstitial shows that ad instead of closing the
        // activity.
        if (!interstitialShown && interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialShown = true;
            return;
        }
        // The 100 ms wait gives ad-click callbacks time to set adClicked. The popup finishes only
        // when no click was recorded.
        new Thread() {
            @Override
            public synchronized void run() {
                try {
                    wait(100); // Wait briefly so an ad click can be registered
                    // before terminating the activity.
                } catch (InterruptedException e) { e.printStackTrace(); }
                if (!adClicked) {
                    PopupWidgetActivity.this.finishAndRemoveTask();
                }
            }
        }.start();
        this.overridePendingTransition(0, 0);
        blueBatt.setTouchLocked(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after an ad click closes the popup instead of showing it again.
        if (adClicked) {
            this.finishAndRemoveTask();
        }
        this.overridePendingTransition(0, 0);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * The alpha grows by 0.2 for each pixel the popup sits above its start. For example, with
     * offset 200 and Y 100 the alpha is 20. Once the product passes 115 the alpha jumps to 130,
     * and below the start it is 0.
     */
    public void updateBackgroundAlpha() {
        int alpha;
        int backgroundColor;
        if ((offset - popupLayout.getY()) * 0.2 > 115) {
            alpha = 130;
            backgroundColor = Color.argb(alpha, 0, 0, 0);
        } else if (popupLayout.getY() > offset) {
            alpha = 0;
            backgroundColor = Color.argb(alpha, 0, 0, 0);
        } else {
            alpha = (int) ((offset - popupLayout.getY()) * 0.2);
            backgroundColor = Color.argb(alpha, 0, 0, 0);
        }
        rootLayout.setBackgroundColor(backgroundColor);
        // The status bar gets the same color so the dimming covers the whole screen.
        getWindow().setStatusBarColor(backgroundColor);
    }
}
