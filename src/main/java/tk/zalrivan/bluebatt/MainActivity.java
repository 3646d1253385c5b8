/*
 * Runs the main screen, which shows the phone's paired Bluetooth devices and slides to a second
 * list of found devices when the user swipes vertically. Touch events are routed by the current
 * mode (0 for paired, 1 for found) to a swipe thread that animates the shared views list between
 * the two screens. On start-up it seeds remote-config defaults, writes first-open preferences,
 * sets up rating, analytics and ads, and loads the paired list. onStart and onStop pair the
 * registration of a Bluetooth broadcast receiver. The found-screen hint and scroll views are
 * pushed off screen first, and their resting positions are kept for the getters.
 */
package tk.zalrivan.bluebatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import rating.prompt.core.RatingPrompt;
import rating.prompt.core.RatingPromptListener;
import tk.zalrivan.bluebatt.animations.FoundSwipeThread;
import tk.zalrivan.bluebatt.animations.PairedSwipeThread;
import tk.zalrivan.bluebatt.billing.PremiumChecker;
import tk.zalrivan.bluebatt.devices.BatteryHistoryLoader;
import tk.zalrivan.bluebatt.dialogs.WelcomeDialog;
import tk.zalrivan.bluebatt.services.BackgroundTask;
import tk.zalrivan.bluebatt.services.BatteryMonitor;
import tk.zalrivan.bluebatt.services.BluetoothStateReceiver;
import tk.zalrivan.bluebatt.utils.DensityUtils;
import tk.zalrivan.bluebatt.utils.DrawableUtils;
import tk.zalrivan.bluebatt.utils.ErrorLogger;
import tk.zalrivan.bluebatt.utils.ScreenUtils;
import tk.zalrivan.bluebatt.views.LockableScrollView;

public class MainActivity extends AppCompatActivity {

    /**
     * Read only in onCreateOptionsMenu to hide the rate item; set only when this is not the first
     * open, so it stays 0 on first launch, where firstOpen hides the item anyway.
     */
    private long firstOpenTime;

    ConstraintLayout rootLayout;
    LockableScrollView pairedScrollView;
    ScrollView foundScrollView;
    LinearLayout pairedList;
    LinearLayout foundList;
    ImageView swipeUpIcon;
    ImageView swipeDownIcon;
    TextView swipeUpText;
    TextView swipeDownText;

    com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    BlueBatt app;
    /**
     * True when the paired list is at its bottom or too short to scroll; a touch on the paired
     * list can start a swipe only then.
     */
    private volatile boolean scrolledToBottom;
    /**
     * Last event seen by the paired scroll view's listener.
     */
    private MotionEvent lastTouchEvent;
    tk.zalrivan.bluebatt.services.BluetoothStateReceiver stateReceiver;
    /**
     * Holds the nine views that the swipe threads, the loader and the Bluetooth receiver all get;
     * it is filled in onCreate after initSwipeHints, because several of these views are looked up
     * there.
     */
    ArrayList<View> views;
    /**
     * 0 shows paired devices and 1 shows found devices; setMode writes it from whatever thread
     * calls setMode, and dispatchTouch and the refresh menu item read it.
     */
    private volatile int mode;
    tk.zalrivan.bluebatt.animations.PairedSwipeThread pairedSwiper;
    FoundSwipeThread foundSwiper;
    BluetoothAdapter bluetoothAdapter;
    tk.zalrivan.bluebatt.devices.BatteryHistoryLoader scanner;
    /**
     * Resting positions saved by initSwipeHints once the found-screen views are off screen; read
     * through the getters.
     */
    private float swipeDownTextY;
    private float swipeDownIconY;
    private float foundScrollY;
    FirebaseAnalytics analytics;

    private boolean firstOpen = false;
    /**
     * Read from the no-ads preference in onCreate; when true, no interstitial is built and no
     * banners are added.
     */
    private boolean noAds = false;
    /**
     * Set to firstOpen for users who are not premium, so those users see the premium promo banner
     * only on the first open.
     */
    private boolean adsEnabled = true;
    InterstitialAd interstitialAd;
    SharedPreferences prefs;

    /**
     * Starts a found-screen swipe only when ACTION_DOWN lands above the top of the found list (y
     * between 0 and the found scroll view's y) and no swipe thread is running. MOVE feeds the raw
     * y to the running thread. On UP, a direction still at 0 is set to -1.
     */
    private void handleFoundTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float foundListY = foundScrollView.getY();
                if (event.getY() > 0 && event.getY() < foundListY) {
                    // A thread cannot be restarted, so a new one is created for each swipe; a live
                    // thread keeps the current gesture.
                    if (!foundSwiper.isAlive()) {
                        foundSwiper = new FoundSwipeThread(this, views);
                        foundSwiper.setStartY(event.getRawY());
                        foundSwiper.setCurrentY(event.getRawY());
                        foundSwiper.start();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // No direction chosen yet: swipe back
                if (foundSwiper.getDirection() == 0) {
                    foundSwiper.setDirection(-1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (foundSwiper.isAlive()) {
                    foundSwiper.setCurrentY(event.getRawY());
                }
                break;
        }
    }

    /**
     * Sends the event to the handler for the current mode; any mode other than 0 or 1 drops it.
     */
    private void dispatchTouch(MotionEvent event, boolean allow) {
        switch (mode) {
            case 0:
                handlePairedTouch(event, allow);
                break;
            case 1:
                handleFoundTouch(event);
                break;
        }
    }

    /**
     * Logs one main-menu press with the item label under the menu-button parameter key.
     */
    private void logMainMenuEvent(String eventName) {
        Bundle params = new Bundle();
        params.putString(getString(R.string.firebase_log_main_menu_button), eventName);
        analytics.logEvent(getString(R.string.firebase_log_main_menu_button_pressed), params);
    }

    /**
     * With allow true, a press anywhere from the top of the paired scroll view down to the bottom
     * of the root layout can start a swipe. With allow false, it must land below the bottom of the
     * paired scroll view. The other actions update or end the running thread in the same way as
     * handleFoundTouch.
     */
    private void handlePairedTouch(MotionEvent event, boolean allow) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float pairedListY = allow ? pairedScrollView.getY()
                        : pairedScrollView.getY() + pairedScrollView.getHeight();
                float rootLayoutY = rootLayout.getY();
                float rootLayoutHeight = rootLayout.getHeight();
                if (event.getY() > pairedListY && event.getY() < rootLayoutY + rootLayoutHeight) {
                    if (!pairedSwiper.isAlive()) {
                        pairedSwiper = new PairedSwipeThread(this, views);
                        pairedSwiper.setStartY(event.getRawY());
                        pairedSwiper.setCurrentY(event.getRawY());
                        pairedSwiper.start();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // No direction chosen yet: swipe back
                if (pairedSwiper.getDirection() == 0) {
                    pairedSwiper.setDirection(-1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pairedSwiper.isAlive()) {
                    pairedSwiper.setCurrentY(event.getRawY());
                }
                break;
        }
    }

    /**
     * Looks up the found-screen views, then pushes them below the screen on the UI thread and
     * stores where they ended up.
     */
    private void initSwipeHints() {
        swipeDownText = findViewById(R.id.tv_swipe_down_back);
        swipeDownIcon = findViewById(R.id.iv_swipe_down_back);
        foundScrollView = findViewById(R.id.sv_found_devices);
        foundList = findViewById(R.id.ll_found_devices);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each step moves the found scroll view one twentieth of the screen height, the
                // icon three quarters of that and the text half, so the three spread apart as they
                // go down.
                float move = ScreenUtils.getScreenHeight(MainActivity.this) / 20;
                // Push the found-devices views below the bottom of the screen
                while (swipeDownText.getY() < ScreenUtils.getScreenHeight(tk.zalrivan.bluebatt.MainActivity.this) + DensityUtils.dpToPx(50, tk.zalrivan.bluebatt.MainActivity.this)) {
                    swipeDownText.setY(swipeDownText.getY() + move - move / 2);
                    swipeDownIcon.setY(swipeDownIcon.getY() + move - move / 4);
                    foundScrollView.setY(foundScrollView.getY() + move);
                }
                swipeDownTextY = swipeDownText.getY();
                // The saved icon and list positions are 10 dp and 60 dp below where the loop left
                // them; the text position is kept as is.
                swipeDownIconY = swipeDownIcon.getY() + DensityUtils.dpToPx(10, tk.zalrivan.bluebatt.MainActivity.this);
                foundScrollY = foundScrollView.getY() + DensityUtils.dpToPx(60, tk.zalrivan.bluebatt.MainActivity.this);
            }
        });
    }

    private void logInterstitialShown() {
        Bundle params = new Bundle();
        analytics.logEvent(getString(R.string.firebase_log_home_interstitial_ad_shown), params);
    }

    /**
     * Waits the given seconds on a background thread, then shows the interstitial on the UI thread
     * if it has loaded; does nothing when ads are off.
     */
    public void showInterstitialDelayed(final int seconds) {
        if (noAds) return;
        new Thread() {
            @Override
            public synchronized void run() {
                try {
                    wait(seconds * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the ad has not loaded yet, the call ends without showing anything or
                        // retrying.
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            logInterstitialShown();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The title is changed on the UI thread, but mode is assigned at once on the calling thread,
     * so touches may follow the new mode before the title changes.
     */
    public void setMode(final int newMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (newMode) {
                    case 0:
                        setTitle(getString(R.string.paired_devices));
                        break;
                    case 1:
                        setTitle(getString(R.string.found_devices));
                        break;
                }
            }
        });
        mode = newMode;
    }

    /**
     * Starts a found-screen swipe with its direction already set to 1, without any touch; it
     * replaces the current found swipe thread.
     */
    public void startFoundSwipe() {
        foundSwiper = new FoundSwipeThread(this, views);
        foundSwiper.setDirection(1);
        foundSwiper.start();
    }

    /**
     * Adds banner slots to the paired list when ads are on and at least one device is bonded. Each
     * slot is either a banner ad or, by a remote-config percentage, a remove-ads promo that opens
     * PremiumActivity.
     */
    public void addAdBanners() {
        int deviceCount = bluetoothAdapter.getBondedDevices().size();
        if (!noAds && deviceCount != 0) {
            final ArrayList<Integer> positions = new ArrayList<>();
            // Rows that fit on screen: screen height in dp, less 100, divided by 100. For a 740 dp
            // screen this gives (740 - 100) / 100 = 6.
            int maxViewsPerRow = ((int) DensityUtils.pxToDp(ScreenUtils.getScreenHeight(tk.zalrivan.bluebatt.MainActivity.this), tk.zalrivan.bluebatt.MainActivity.this)
                    - 100) / 100;
            // Few devices: a single banner at the end, otherwise one banner every few rows
            if (deviceCount < maxViewsPerRow - 1) {
                positions.add(pairedList.getChildCount());
            } else {
                for (int i = 0; i < deviceCount; i++) {
                    // Adds a slot at each index i with i mod n equal to n - 2, and raises the
                    // count for each slot so the loop also covers the items the slots push down.
                    // With n = 6 and 11 devices, i = 4 gives slot 4 (count 12), i = 10 gives slot
                    // 10 (count 13), and no more follow.
                    if (i % maxViewsPerRow == maxViewsPerRow - 2) {
                        positions.add(i);
                        deviceCount += 1;
                    }
                }
            }
            for (int i = 0; i < positions.size(); i++) {
                AdView adView = new AdView(tk.zalrivan.bluebatt.MainActivity.this);
                adView.setAdSize(AdSize.c);
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                // A one-element array, so the listener keeps this banner's index in positions.
                final int[] adIndex = {i};
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A banner that fails to load is removed from its recorded index, and
                        // every later position moves down by one so later removals still hit their
                        // own slots.
                        try {
                            pairedList.removeViewAt(positions.get(adIndex[0]));
                            // Following banners move up by one slot
                            for (int i = adIndex[0] + 1; i < positions.size(); i++) {
                                positions.set(i, (positions.get(i) - 1));
                            }
                        } catch (NullPointerException e) {
                            ErrorLogger logger = new ErrorLogger(tk.zalrivan.bluebatt.MainActivity.this);
                            logger.logError("Ad view failed to remove");
                        }
                    }
                });
                int height = (int) (DensityUtils.dpToPx(120, tk.zalrivan.bluebatt.MainActivity.this));
                final FrameLayout fl = new FrameLayout(tk.zalrivan.bluebatt.MainActivity.this);
                fl.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(tk.zalrivan.bluebatt.MainActivity.this), height));
                final Paint paint = new Paint();
                final float padding = DensityUtils.dpToPx(8, tk.zalrivan.bluebatt.MainActivity.this);
                // The orange background is scaled to the screen width minus three paddings and the
                // slot height minus one padding; onDraw draws it 1.5 paddings from the left and
                // one padding from the top, which centres it across the width.
                final Bitmap bitmap = Bitmap.createScaledBitmap(
                        DrawableUtils.getBitmap(tk.zalrivan.bluebatt.MainActivity.this, R.drawable.background_sv_item_orange),
                        ScreenUtils.getScreenWidth(tk.zalrivan.bluebatt.MainActivity.this) - 3 * (int) padding,
                        height - (int) padding,
                        true
                );
                View whiteBackground = new View(tk.zalrivan.bluebatt.MainActivity.this) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        canvas.drawBitmap(bitmap, (int) (1.5 * padding), padding, paint);
                    }
                };
                whiteBackground.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(tk.zalrivan.bluebatt.MainActivity.this), height));

                fl.removeAllViews();
                fl.addView(whiteBackground);

                // The promo replaces the ad when the remote-config value for the premium-banner
                // percentage is greater than a random number from 0 to 99; with the default of 10,
                // about one slot in ten is a promo.
                boolean isPremiumBannerNext = remoteConfig.c(getString(R.string.pref_frc_premium_ad_banner_percentage))
                        > new Random().nextInt(100);
                if (isPremiumBannerNext && adsEnabled) {
                    ImageView removeAdsImage = new ImageView(tk.zalrivan.bluebatt.MainActivity.this);
                    removeAdsImage.setImageDrawable(getDrawable(R.drawable.ic_no_ads));
                    removeAdsImage.setLayoutParams(new FrameLayout.LayoutParams((int) DensityUtils.dpToPx(80, tk.zalrivan.bluebatt.MainActivity.this),
                            (int) DensityUtils.dpToPx(80, tk.zalrivan.bluebatt.MainActivity.this)));
                    fl.addView(removeAdsImage);
                    float icony = removeAdsImage.getY() + DensityUtils.dpToPx(25, tk.zalrivan.bluebatt.MainActivity.this);
                    removeAdsImage.setY(icony);
                    float iconx = removeAdsImage.getX() + DensityUtils.dpToPx(25, tk.zalrivan.bluebatt.MainActivity.this);
                    removeAdsImage.setX(iconx);
                    ArrayList<String> removeAdsPhrases = new ArrayList<>();
                    removeAdsPhrases.add(getString(R.string.remove_all_ads));
                    removeAdsPhrases.add(getString(R.string.get_rid_of_ads));
                    removeAdsPhrases.add(getString(R.string.stop_seing_ads));
                    TextView removeAdsText = new TextView(tk.zalrivan.bluebatt.MainActivity.this);
                    // Picks one of the three remove-ads phrases at random; the bound 3 matches the
                    // list size.
                    removeAdsText.setText(removeAdsPhrases.get(new Random().nextInt(3)));
                    removeAdsText.setTextColor(getResources().getColor(R.color.colorIconsText));
                    removeAdsText.setTextSize(DensityUtils.dpToPx(7, tk.zalrivan.bluebatt.MainActivity.this));
                    removeAdsText.setGravity(Gravity.CENTER_HORIZONTAL);
                    removeAdsText.setTypeface(null, Typeface.BOLD);
                    removeAdsText.setLayoutParams(new FrameLayout.LayoutParams((int) DensityUtils.dpToPx(200, tk.zalrivan.bluebatt.MainActivity.this),
                            (int) DensityUtils.dpToPx(80, tk.zalrivan.bluebatt.MainActivity.this)));
                    fl.addView(removeAdsText);
                    float texty = removeAdsImage.getY() + DensityUtils.dpToPx(15, tk.zalrivan.bluebatt.MainActivity.this);
                    removeAdsText.setY(texty);
                    float textx = removeAdsImage.getX() + DensityUtils.dpToPx(100, tk.zalrivan.bluebatt.MainActivity.this);
                    removeAdsText.setX(textx);
                    fl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(MainActivity.this, PremiumActivity.class);
                            startActivity(i);
                            new ErrorLogger(tk.zalrivan.bluebatt.MainActivity.this).logPremiumBannerClicked();
                        }
                    });
                    // A promo slot holds no ad, so nothing is requested for it and its AdView is
                    // never added.
                    pairedList.addView(fl, (int) positions.get(i));
                } else {
                    fl.addView(adView);
                    pairedList.addView(fl, (int) positions.get(i));
                    // The banner is added to the list first, then moved down 5 dp, and only then
                    // is an ad requested.
                    adView.setY(adView.getY() + DensityUtils.dpToPx(5, tk.zalrivan.bluebatt.MainActivity.this));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        }
    }

    public int getMode() {
        return this.mode;
    }

    public float getSwipeDownTextY() {
        return swipeDownTextY;
    }

    public float getSwipeDownIconY() {
        return swipeDownIconY;
    }

    /**
     * Builds the main screen; the order matters, since initSwipeHints fills fields that the views
     * list needs, and the list must exist before the swipe threads, the loader and the touch
     * listeners use it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (BlueBatt) getApplication();
        app.setMainActivity(this);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults used until remote values are fetched; the premium-banner default is 10 percent
        // and the rewarded-video click count is 3.
        HashMap<String, Object> defaultConfigMap = new HashMap<>();
        defaultConfigMap.put(getString(R.string.pref_frc_banner_ad_network), "admob");
        defaultConfigMap.put(getString(R.string.pref_frc_remove_ads_rva_showed), false);
        defaultConfigMap.put(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed), 3);
        defaultConfigMap.put(getString(R.string.pref_frc_remove_ads_rva_num_days_ads_paused), 3);
        defaultConfigMap.put(getString(R.string.pref_frc_popup_widget_ad_interstitial_percentage), 0);
        defaultConfigMap.put(getString(R.string.pref_frc_premium_ad_banner_percentage), 10);
        defaultConfigMap.put(getString(R.string.pref_frc_premium_subs_info), getString(R.string.tv_premium_subs_info));
        defaultConfigMap.put(getString(R.string.pref_frc_premium_purchase_info), getString(R.string.tv_premium_purchase_info));
        remoteConfig.setDefaults(defaultConfigMap);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing first-open flag counts as first launch: the intro is started and the starting
        // preferences are written with commit, which writes them at once, so later reads in this
        // method see them.
        if (prefs.getBoolean(getString(R.string.pref_first_open), true)) {
            firstOpen = true;
            startActivity(new Intent(this, IntroActivity.class));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.pref_first_open), false);
            long timeNow = Calendar.getInstance().getTimeInMillis();
            editor.putLong(getString(R.string.pref_time_first_open), timeNow);
            editor.putBoolean(getString(R.string.pref_popup_widget), false);
            editor.putInt(getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
                    (int) remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed)));
            editor.putInt(getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads_first_time),
                    (int) remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed)));
            editor.putBoolean(getString(R.string.pref_no_ads), true);
            editor.putBoolean(getString(R.string.pref_notification_bar_icon), true);
            editor.putBoolean(getString(R.string.pref_voice_prompts), true);
            editor.putBoolean(getString(R.string.pref_standard_widget), true);
            editor.commit();
        } else {
            // If the first-open time is missing, it defaults to three days ago (259200000 ms), so
            // the rate item is not hidden.
            firstOpenTime = prefs.getLong(getString(R.string.pref_time_first_open),
                    Calendar.getInstance().getTimeInMillis() - 259200000L);
        }
        // When the configured click count differs from the stored first-time value (default 3),
        // both remaining-count preferences are reset to the configured count, so a changed remote
        // value reaches users who already installed the app.
        if ((int) remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed))
                != prefs.getInt(getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads_first_time),3)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
                    (int) remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed)));
            editor.putInt(getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads_first_time),
                    (int) remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed)));
            editor.commit();
        }
        if (!PremiumChecker.isPremium(this)) {
            adsEnabled = firstOpen;
        }
        // getCallingActivity is non-null only when this activity was started for a result; the
        // welcome dialog shows only when the intro started it that way.
        if (getCallingActivity() != null) {
            if (getCallingActivity().getClassName().equals(IntroActivity.class.getName())) {
                new WelcomeDialog().show(getSupportFragmentManager(), "dialog");
            }
        }
        RatingPrompt.init(this)
                .setMinDays(3)
                .setMinLaunches(3)
                .setReminderDays(1)
                .setLaterButtonShown(true)
                .setDebugMode(firstOpen)
                .setListener(new RatingPromptListener() {
                    @Override
                    public void onAction(int numberOfLaunches) {
                        Log.d(MainActivity.class.getName(), Integer.toString(numberOfLaunches));
                    }
                })
                .startTracking();
        RatingPrompt.showIfDue(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // The first-open branch already stored true for this key, so the default firstOpen applies
        // only if the key is absent.
        noAds = prefs.getBoolean(getString(R.string.pref_no_ads), firstOpen);
        if (!noAds) {
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            // On first open the interstitial is created but no ad is requested.
            if (!firstOpen) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }

        BackgroundTask task = new BackgroundTask();
        // The task gets an array whose length is 1 on first open and 0 otherwise.
        task.execute(new Object[firstOpen ? 1 : 0]);

        BatteryMonitor monitor = new BatteryMonitor(this);
        monitor.startMonitoring();

        ScreenUtils.init(this);

        // First open starts in found mode, later opens in paired mode.
        setMode(firstOpen ? 1 : 0);
        rootLayout = findViewById(R.id.layout_activity_main);
        pairedScrollView = findViewById(R.id.sv_paired_devices);
        pairedList = findViewById(R.id.ll_paired_devices);
        swipeUpIcon = findViewById(R.id.iv_swipe_up_to_pair);
        swipeUpText = findViewById(R.id.tv_swipe_up_to_pair);
        initSwipeHints();

        lastTouchEvent = null;
        // On first open a touch on the paired list may start a swipe at once.
        scrolledToBottom = firstOpen;
        views = new ArrayList<>();
        views.add(rootLayout);
        views.add(pairedScrollView);
        views.add(pairedList);
        views.add(swipeUpIcon);
        views.add(swipeUpText);
        views.add(swipeDownText);
        views.add(swipeDownIcon);
        views.add(foundScrollView);
        views.add(foundList);

        pairedSwiper = new PairedSwipeThread(this, views);
        foundSwiper = new FoundSwipeThread(this, views);

        ((BlueBatt) getApplication()).setPairedDevicesLayout(pairedList);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanner = new BatteryHistoryLoader(this, views);
        scanner.showPairedDevices();

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches on the root layout never use allow, so they can start a paired swipe
                // only below the paired list; they are ignored while the app reports touch as
                // locked.
                if (!app.isTouchLocked()) dispatchTouch(event, false);
                return true;
            }
        });
        pairedScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                lastTouchEvent = event;
                // The event is passed on to the scroll view so it still scrolls, since this
                // listener returns true and consumes the event.
                pairedScrollView.onTouchEvent(event);
                // A list that is empty, or whose children are shorter than the view, is treated as
                // already at the bottom.
                if (pairedScrollView.getChildCount() == 0
                    || pairedScrollView.getChildCount() * pairedScrollView.getChildAt(0).getHeight() < pairedScrollView.getHeight()) {
                    scrolledToBottom = true;
                }
                if (scrolledToBottom) {
                    dispatchTouch(event, true);
                } else {
                    dispatchTouch(event, false);
                }
                return true;
            }
        });
        pairedScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int bottom;
                if (pairedScrollView.getChildCount() == 0) {
                    bottom = 0;
                } else {
                    // Bottom scroll offset: child height times child count minus the view height;
                    // for one 900 px child in a 600 px view it is 300.
                    bottom = pairedScrollView.getChildAt(0).getHeight() * pairedScrollView.getChildCount()
                            - pairedScrollView.getHeight();
                }
                // Counts as scrolled to the bottom only if it is still there after 200 ms
                if (pairedScrollView.getScrollY() == bottom) {
                    final int finalBottom = bottom;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pairedScrollView.getScrollY() == finalBottom) {
                                scrolledToBottom = true;
                            }
                        }
                    }, 200);
                } else {
                    // Any scroll away from the bottom turns the flag off at once, while reaching
                    // the bottom turns it on only after the 200 ms check.
                    scrolledToBottom = false;
                }
            }
        });
    }

    /**
     * Hides the rate item on first open and until three days after the stored first-open time; the
     * premium item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem rateItem = menu.findItem(R.id.menu_main_rate);
        long timeNow = Calendar.getInstance().getTimeInMillis();
        if (firstOpen || timeNow < (firstOpenTime + 259200000L)) {
            rateItem.setVisible(false);
        }
        MenuItem premiumItem = menu.findItem(R.id.menu_main_premium);
        PremiumChecker.isPremium(this);
        premiumItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each handled item is logged with its label before the call to the superclass; items not
     * listed here go to the superclass without being logged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String analyticsLabel = "";
        switch (item.getItemId()) {
            case R.id.menu_main_info:
                Intent i = new Intent(this, InfoActivity.class);
                startActivity(i);
                analyticsLabel = "Info";
                break;
            case R.id.menu_main_refresh:
                // Refresh reloads the list for the current mode; other modes do nothing.
                switch (mode) {
                    case 0:
                        scanner.showPairedDevices();
                        break;
                    case 1:
                        scanner.showFoundDevices();
                        break;
                }
                analyticsLabel = "Refresh";
                break;
            case R.id.menu_main_settings:
                Intent ii = new Intent(this, SettingsActivity.class);
                startActivity(ii);
                analyticsLabel = "Settings";
                break;
            case R.id.menu_main_rate:
                Intent iii = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rate-link.example/app"));
                startActivity(iii);
                analyticsLabel = "Rate";
                break;
            case R.id.menu_main_premium:
                Intent iv = new Intent(this, PremiumActivity.class);
                startActivity(iv);
                analyticsLabel = "Premium";
                break;
            case R.id.menu_main_share:
                // Shares the text with a drawable from this app's own resources as the image, and
                // grants read access on the URI.
                String imagePath = "android.resource://" + getPackageName() + "/drawable/sharing_ad";
                Uri imageUri = Uri.parse(imagePath);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text));
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.setType("image/jpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.sharing_title)));
                analyticsLabel = "Share";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        logMainMenuEvent(analyticsLabel);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the app's foreground flag, which onResume sets again.
        app.setInForeground(false);
    }

    /**
     * Request code 1 starts discovery once permission is granted; otherwise it shows a message and
     * starts the found swipe without a touch. Code 2 only tells the user what to do next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is cancelled, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanner.startDiscovery();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.enable_location_permission), Toast.LENGTH_LONG).show();
                    startFoundSwipe();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.swipe_again_to_read_the_airpods_battery), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.enable_location_permission_for_airpods), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setInForeground(true);
        // Refreshes the device lists each time the screen comes back.
        scanner.refresh();
    }

    /**
     * A new receiver is made on each start and gets the shared views list; it listens for adapter
     * state, discovery start and finish, found devices and connect/disconnect events.
     */
    @Override
    protected void onStart() {
        super.onStart();
        stateReceiver = new BluetoothStateReceiver(this, views);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(stateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart, so the two calls always come in pairs.
        unregisterReceiver(stateReceiver);
    }

    /**
     * Resting y of the found scroll view saved by initSwipeHints, 60 dp below its off-screen
     * position; it is 0 until that UI-thread task has run.
     */
    public float getFoundScrollY() {
        return foundScrollY;
    }
}
