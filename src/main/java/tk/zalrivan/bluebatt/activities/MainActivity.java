/*
 * Runs the main screen of a Bluetooth battery app: it seeds Firebase Remote Config defaults, does
 * first-launch setup, starts rating, analytics, purchase and ad work, and turns vertical swipes
 * into animations between a paired-devices panel and a found-devices panel. Touches on the root
 * layout and the paired list go through dispatchSwipeTouch, which picks handlePairedTouch or
 * handleFoundTouch from swipeMode; setMode changes that mode and the title. Ads start as a chain:
 * the Audience Network init callback initializes AppLovin, whose callback creates the interstitial
 * and loads the native ad loaders that addDeviceAdRows built. The swipeViews list made in onCreate
 * is shared by both animators, DeviceRepository and the Bluetooth receiver, so initSwipeViews must
 * fill the found-list fields before that list is built.
 */
package tk.zalrivan.bluebatt.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import hotchemi.android.rate.AppRate;

import app.swipe.DeviceListAnimator;
import app.swipe.MainPanelAnimator;

import billing.PurchaseUtils;

import app.bluetooth.DeviceRepository;

import app.bluetooth2.BluetoothEventReceiver;
import app.bluetooth2.RemoteConfigFetchTask;
import app.bluetooth2.PurchaseManager;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.LockableScrollView;

import app.battery.AdPromo;
import app.battery.BatteryDbKt;
import app.battery.BitmapLoader;
import app.battery.ThemeKt;
import app.battery.DensityUtils;
import app.battery.ScreenUtils;

public class MainActivity extends AppCompatActivity implements MaxAdViewAdListener {

    /**
     * True only when this launch opened the intro; it blocks the interstitial from loading or
     * showing and hides the rate menu item.
     */
    public boolean introShown = false;
    /**
     * Read from preferences in onCreate; when true the Audience Network init is skipped, so the
     * whole ad chain never starts, showInterstitialAfterDelay returns at once and addDeviceAdRows
     * adds no rows.
     */
    public boolean noAds = false;
    /**
     * Created only in onAppLovinInitialized, so it stays null until AppLovin is ready;
     * showAdIfReady checks for that.
     */
    public MaxInterstitialAd interstitialAd;
    /**
     * Set false in onCreate when billing is unavailable; it then stops premium promos from filling
     * ad slots, both up front and after a native ad fails.
     */
    public boolean purchasesAvailable = true;
    BlueBatt blueBatt;
    FirebaseAnalytics analytics;
    FirebaseRemoteConfig remoteConfig;
    SharedPreferences preferences;
    ConstraintLayout rootLayout;
    LockableScrollView pairedDevicesScroll;
    LinearLayout pairedDevicesList;
    ImageView swipeUpIcon;
    TextView swipeUpText;
    TextView swipeDownText;
    ImageView swipeDownIcon;
    ScrollView foundDevicesScroll;
    LinearLayout foundDevicesList;
    /**
     * Filled by addDeviceAdRows, which replaces the list on each call, loaded by loadNativeAds and
     * destroyed in onDestroy.
     */
    ArrayList<MaxNativeAdLoader> nativeAdLoaders = new ArrayList<>();

    /**
     * The nine views are added in onCreate in a fixed order, and the same list is handed to both
     * animators, the repository and the Bluetooth receiver.
     */
    ArrayList<View> swipeViews;

    /**
     * A new animator is built for each gesture that begins while the current one is not alive,
     * instead of restarting the old object.
     */
    MainPanelAnimator pairedSwiper;
    DeviceListAnimator foundSwiper;

    BluetoothAdapter bluetoothAdapter;
    DeviceRepository repository;

    private ThemeManager themeManager;

    private MotionEvent lastTouchEvent;
    /**
     * True when the paired list is at its bottom or too short to scroll; it then lets a swipe
     * start from the top of the list instead of only below it.
     */
    private volatile boolean scrolledToEnd;
    /**
     * Written through setMode, which can be called from other threads because it posts the title
     * change with runOnUiThread.
     */
    private volatile int swipeMode; //0 : paired, 1 : found
    /**
     * Positions recorded by initSwipeViews once the found-panel views are pushed below the screen;
     * read back through the getters.
     */
    private float swipeDownTextY, swipeDownIconY, foundListY;
    /**
     * Stays 0 on the first launch, because only the later-launch branch reads it; the rate item is
     * hidden then anyway, since introShown is true.
     */
    private long firstOpenTime;

    BluetoothEventReceiver bluetoothReceiver;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        themeManager = ThemeKt.applyTheme(this);
        setContentView(R.layout.activity_main);
        blueBatt = (BlueBatt) getApplication();
        blueBatt.setCurrentActivity(this);

        //init remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // These defaults apply until a fetched config is activated; the percentage keys are later
        // compared against a random number from 0 to 99.
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        remoteConfigDefaults.put(getString(R.string.pref_frc_banner_ad_network), "admob");
        remoteConfigDefaults.put(getString(R.string.pref_frc_popup_widget_ad_interstitial_percentage), 0);
        remoteConfigDefaults.put(getString(R.string.pref_frc_premium_ad_banner_percentage), 10);
        remoteConfigDefaults.put(getString(R.string.pref_frc_premium_subs_info), getString(R.string.tv_premium_subs_info));
        remoteConfigDefaults.put(getString(R.string.pref_frc_premium_purchase_info), getString(R.string.tv_premium_purchase_info));
        remoteConfigDefaults.put(getString(R.string.pref_frc_show_premium_monthly_subs), true);
        remoteConfigDefaults.put(getString(R.string.pref_frc_show_premium_annually_subs), false);
        remoteConfigDefaults.put(getString(R.string.pref_frc_show_premium_forever_purchase), true);
        remoteConfigDefaults.put(getString(R.string.pref_frc_premium_page_background_color), "#FFE0B2");
        remoteConfigDefaults.put(getString(R.string.pref_frc_home_ad_interstitial_percentage), 0);

        // Remote values are fetched at most once every 1800 seconds, which is 30 minutes.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchInterval(1800L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);

        //find if this is the first start of the app
        //if it is, open intro activity
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so a fresh install counts as first launch; the branch flips
        // the flag and writes defaults for the other settings, with commit storing them
        // synchronously before the rest of onCreate runs.
        if (preferences.getBoolean(getString(R.string.pref_first_open), true)) {
            introShown = true;
            //open intro activity
            startActivityLogged(this, new Intent(this, IntroActivity.class));
            //set shared preferences
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_first_open), false);
            editor.putLong(getString(R.string.pref_time_first_open), Calendar.getInstance().getTimeInMillis());
            editor.putBoolean(getString(R.string.pref_popup_widget), false);
            editor.putBoolean(getString(R.string.pref_dark_theme), false);
            editor.putBoolean(getString(R.string.pref_no_ads), false);
            editor.putBoolean(getString(R.string.pref_notification_bar_icon), false);
            editor.putBoolean(getString(R.string.pref_voice_prompts), false);
            editor.putBoolean(getString(R.string.pref_standard_widget), false);
            editor.putInt(getString(R.string.pref_auto_refresh_interval), 15);
            editor.commit();
        } else {
            // Fallback is now minus 259,200,000 ms (three days), so an install without a stored
            // timestamp counts as old enough for the rate item: now < now - 3 days + 3 days is
            // false.
            long defaultFirstOpenTime = Calendar.getInstance().getTimeInMillis() - (3 * 24 * 60 * 60 * 1000);
            firstOpenTime = preferences.getLong(getString(R.string.pref_time_first_open), defaultFirstOpenTime);
        }

        if (!PurchaseUtils.isBillingAvailable(this)) {
            purchasesAvailable = false;
        }
        if (getCallingActivity() != null) {
            String callingActivity = getCallingActivity().getClassName();
            if (callingActivity.equals(IntroActivity.class.getName())) {
            }
        }

        //configure the rate prompt
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(3)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(MainActivity::logRateButtonClick)
                .monitor();
        // AppRate counts launches and install days on every start, but its dialog is only offered
        // on the light theme.
        if (!themeManager.isDarkTheme())
            AppRate.showRateDialogIfMeetsConditions(this);

        analytics = FirebaseAnalytics.getInstance(this);
        // noAds gates the start of every ad SDK below.
        noAds = preferences.getBoolean(getString(R.string.pref_no_ads), false);
        if (!noAds) {
            AudienceNetworkAds.buildInitSettings(this)
                    .withInitListener(this::onAudienceNetworkInit)
                    .initialize();
        }
        // Opened here and closed in onDestroy, so the database lives as long as this activity.
        BatteryDbKt.openDatabase(this, true);

        new RemoteConfigFetchTask().execute();

        new PurchaseManager(this).checkPurchases();

        // ScreenUtils is set up before initSwipeViews and addDeviceAdRows read screen sizes from
        // it; setMode(0) starts in the paired-devices panel.
        ScreenUtils.setup(this);
        setMode(0);

        rootLayout = findViewById(R.id.layout_activity_main);
        pairedDevicesScroll = findViewById(R.id.sv_paired_devices);
        pairedDevicesList = findViewById(R.id.ll_paired_devices);

        swipeUpIcon = findViewById(R.id.iv_swipe_up_to_pair);
        swipeUpText = findViewById(R.id.tv_swipe_up_to_pair);
        swipeDownIcon = findViewById(R.id.iv_swipe_down_back);
        swipeDownText = findViewById(R.id.tv_swipe_down_back);

        // Must run before swipeViews is built, because it assigns foundDevicesScroll and
        // foundDevicesList, which would otherwise go into the list as null.
        initSwipeViews();

        lastTouchEvent = null;
        scrolledToEnd = false;

        swipeUpIcon.setImageDrawable(this.getDrawable(themeManager.getIconResource(ThemeManager.WidgetIcon.SWIPE_UP)));
        swipeUpText.setTextColor(themeManager.getTextPrimaryColor());
        swipeDownIcon.setImageDrawable(this.getDrawable(themeManager.getIconResource(ThemeManager.WidgetIcon.SWIPE_DOWN)));
        swipeDownText.setTextColor(themeManager.getTextPrimaryColor());

        swipeViews = new ArrayList<>();
        swipeViews.add(rootLayout);
        swipeViews.add(pairedDevicesScroll);
        swipeViews.add(pairedDevicesList);
        swipeViews.add(swipeUpIcon);
        swipeViews.add(swipeUpText);
        swipeViews.add(swipeDownText);
        swipeViews.add(swipeDownIcon);
        swipeViews.add(foundDevicesScroll);
        swipeViews.add(foundDevicesList);

        // These first animators are not started; they exist so the touch handlers can call isAlive
        // and getDirection before any gesture.
        pairedSwiper = new MainPanelAnimator(this, swipeViews);
        foundSwiper = new DeviceListAnimator(this, swipeViews);

        blueBatt.setPairedDevicesLayout(pairedDevicesList);

        // getDefaultAdapter returns null on a device without Bluetooth, and addDeviceAdRows calls
        // this adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        repository = new DeviceRepository(this, swipeViews);

        // The root listener always returns true so the layout keeps receiving the MOVE and UP
        // events of a gesture.
        rootLayout.setOnTouchListener((view, event) -> {
            // Swipes are ignored while the application has touches locked; the event is still
            // consumed.
            if (!blueBatt.isTouchLocked())
                dispatchSwipeTouch(event, false);
            return true;
        });

        // The event is passed to the scroll view first so the list still scrolls, and then to the
        // swipe logic.
        pairedDevicesScroll.setOnTouchListener((view, event) -> {
            lastTouchEvent = event;
            pairedDevicesScroll.onTouchEvent(event);
            // A list whose children would not fill the viewport cannot scroll, so it counts as at
            // its end; for example two 300 px children in an 800 px view give 600 < 800.
            if (pairedDevicesScroll.getChildCount() == 0 ||
                    (pairedDevicesScroll.getChildCount() * pairedDevicesScroll.getChildAt(0).getHeight()) < pairedDevicesScroll.getHeight())
                scrolledToEnd = true;
            // At the end of the list, swipes may start from the list's top rather than only from
            // below it.
            if (scrolledToEnd)
                dispatchSwipeTouch(event, true);
            else
                dispatchSwipeTouch(event, false);

            return true;
        });

        // Every scroll change rechecks whether the list has come to rest at its bottom.
        pairedDevicesScroll.getViewTreeObserver().
                addOnScrollChangedListener(() -> checkScrollEnd());
    }

    /**
     * Estimates the deepest scroll as the first child's height times the child count minus the
     * viewport height, e.g. three 400 px children in a 900 px view give 300. At that depth the
     * flag is only set after 200 ms with no further movement; any other position clears it at
     * once.
     */
    private void checkScrollEnd() {
        int maxScroll;
        if (pairedDevicesScroll.getChildCount() == 0)
            maxScroll = 0;
        else
            maxScroll = pairedDevicesScroll.getChildAt(0).getHeight() * pairedDevicesScroll.getChildCount() - pairedDevicesScroll.getHeight();
        if (pairedDevicesScroll.getScrollY() == maxScroll) {
            //wait 200 ms and if there is no scroll, set to true scrolledToEnd
            new Handler().postDelayed(() -> checkScrollPosition(maxScroll), 200);
        } else {
            scrolledToEnd = false;
        }
    }

    /**
     * Applies themed icons, hides the rate item while the intro was shown this launch or less than
     * three days have passed since first open, and hides premium when billing is unavailable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem refreshItem = menu.findItem(R.id.menu_main_refresh);
        MenuItem rateItem = menu.findItem(R.id.menu_main_rate);
        MenuItem shareItem = menu.findItem(R.id.menu_main_share);
        MenuItem settingsItem = menu.findItem(R.id.menu_main_settings);
        MenuItem infoItem = menu.findItem(R.id.menu_main_info);
        MenuItem premiumItem = menu.findItem(R.id.menu_main_premium);

        refreshItem.setIcon(themeManager.getIconResource(ThemeManager.WidgetIcon.MENU_MAIN_REFRESH));
        rateItem.setIcon(themeManager.getIconResource(ThemeManager.WidgetIcon.MENU_MAIN_RATE));
        shareItem.setIcon(themeManager.getIconResource(ThemeManager.WidgetIcon.MENU_MAIN_SHARE));
        settingsItem.setIcon(themeManager.getIconResource(ThemeManager.WidgetIcon.MENU_MAIN_SETTINGS));
        infoItem.setIcon(themeManager.getIconResource(ThemeManager.WidgetIcon.MENU_MAIN_INFO));

        //hide rate button if user is recent
        if (introShown || Calendar.getInstance().getTimeInMillis() < (firstOpenTime + (3 * 24 * 60 * 60 * 1000)))
            rateItem.setVisible(false);
        if (!PurchaseUtils.isBillingAvailable(this))
            premiumItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Loaders are destroyed before the database is closed and the activity torn down; null
        // entries are skipped.
        for (MaxNativeAdLoader adLoader : nativeAdLoaders) {
            if (adLoader != null)
                adLoader.destroy();
        }
        BatteryDbKt.closeDatabase(this, null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String menu = "";
        // Each handled item sets a label that logMenuPressed sends to analytics; unknown items
        // return early and are not logged.
        switch (item.getItemId()) {
            case R.id.menu_main_refresh:
                refreshDevices();
                menu = "Refresh";
                break;
            case R.id.menu_main_rate:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://short.example/rate"));
                startActivityLogged(this,intent);
                menu = "Rate";
                break;
            case R.id.menu_main_share:
                // The share image is a drawable addressed by an android.resource URI, and the
                // read-permission flag lets the receiving app open it.
                Uri sharingImageUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/sharing_ad");
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text));
                intent.putExtra(Intent.EXTRA_STREAM, sharingImageUri);
                intent.setType("image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityLogged(this,Intent.createChooser(intent, getString(R.string.sharing_title)));
                menu = "Share";
                break;
            case R.id.menu_main_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivityLogged(this,intent);
                menu = "Settings";
                break;
            case R.id.menu_main_info:
                startActivityLogged(this,new Intent(this, InfoActivity.class));
                menu = "Info";
                break;
            case R.id.menu_main_premium:
                startActivityLogged(this,new Intent(this, PremiumActivity.class));
                menu = "Premium";
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        logMenuPressed(menu);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The application is told the main screen is hidden; onResume sets it visible again.
        blueBatt.setMainScreenVisible(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is for device discovery: when denied, the found panel still opens without
        // scanning. Code 2 only shows a toast asking the user to swipe again or to grant
        // permission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    repository.startDiscovery();
                } else {
                    Toast.makeText(MainActivity.this, this.getString(R.string.enable_location_permission), Toast.LENGTH_LONG).show();
                    showFoundDevices();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, this.getString(R.string.swipe_again_to_read_the_airpods_battery), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, this.getString(R.string.enable_location_permission_for_airpods), Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The repository listener is registered on every resume; if the stored theme differs from
        // the applied one the activity is restarted, and the current panel is refreshed.
        blueBatt.setMainScreenVisible(true);
        repository.registerListener();
        if (themeManager.isDarkTheme() != themeManager.isDarkThemeStored())
            ScreenUtils.restartActivity(this);
        refreshDevices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created in onStart and unregistered in onStop, so it only listens while
        // the activity is visible.
        bluetoothReceiver = BluetoothEventReceiver.createWithList(this, swipeViews);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * A found-panel swipe only starts when the touch lies between 0 and the top of the found list;
     * MOVE events feed raw Y to the running animator, and an UP that leaves the direction at 0
     * sets it to -1.
     */
    private void handleFoundTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float devicesListY = foundDevicesScroll.getY();
                if ((event.getY() > 0) && event.getY() < devicesListY)
                    if (!foundSwiper.isAlive()) {
                        foundSwiper = new DeviceListAnimator(MainActivity.this, swipeViews);
                        foundSwiper.setStartY(event.getRawY());
                        foundSwiper.setCurrentY(event.getRawY());
                        foundSwiper.start();
                    }
                break;

            case MotionEvent.ACTION_MOVE:
                if (foundSwiper.isAlive()) {
                    foundSwiper.setCurrentY(event.getRawY());
                }
                break;

            case MotionEvent.ACTION_UP:
                if (foundSwiper.getDirection() == 0)
                    foundSwiper.setDirection(-1);
                break;
        }
    }

    /**
     * The start zone runs from the list's top (at list end) or bottom (otherwise) to the root
     * layout's bottom; with the list at y=100 and 600 px tall, a touch must be below 700 unless
     * the list is at its end, when anything below 100 qualifies.
     */
    private void handlePairedTouch(MotionEvent event, boolean atListEnd) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float devicesListY = atListEnd ? pairedDevicesScroll.getY() : pairedDevicesScroll.getY() + pairedDevicesScroll.getHeight();
                float lowestY = rootLayout.getY() + rootLayout.getHeight();
                if (event.getY() > devicesListY && event.getY() < lowestY)
                    if (!pairedSwiper.isAlive()) {
                        pairedSwiper = new MainPanelAnimator(MainActivity.this, swipeViews);
                        pairedSwiper.setStartY(event.getRawY());
                        pairedSwiper.setCurrentY(event.getRawY());
                        pairedSwiper.start();
                    }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pairedSwiper.isAlive()) {
                    pairedSwiper.setCurrentY(event.getRawY());
                }
                break;

            case MotionEvent.ACTION_UP:
                if (pairedSwiper.getDirection() == 0)
                    pairedSwiper.setDirection(-1);
                break;
        }
    }

    /**
     * Modes other than 0 and 1 drop the event.
     */
    private void dispatchSwipeTouch(MotionEvent event, boolean atListEnd) {
        switch (swipeMode) {
            case 0:
                handlePairedTouch(event, atListEnd);
                break;
            case 1:
                handleFoundTouch(event);
                break;
        }
    }

    /**
     * Paired mode reloads the bonded list; found mode restarts discovery.
     */
    private void refreshDevices() {
        switch (swipeMode) {
            case 0:
                repository.refreshDeviceList();
                break;
            case 1:
                repository.restartDiscovery();
                break;
        }
    }

    /**
     * The mode is stored at once while the title change is queued on the UI thread, so the title
     * can lag the mode briefly.
     */
    public void setMode(int mode) {
        runOnUiThread(() -> updateTitle(mode));
        swipeMode = mode;
    }

    private void updateTitle(int mode) {
        switch (mode) {
            case 0:
                this.setTitle(this.getString(R.string.paired_devices));
                break;
            case 1:
                this.setTitle(this.getString(R.string.found_devices));
                break;
            default:
        }
    }

    /**
     * Pushes the found-panel views below the screen in steps of a twentieth of the screen height
     * until the text passes the height plus 50 dp; per step the text moves half a step, the icon
     * three quarters and the list a full step. With a 2000 px screen, deltaY is 100, so they move
     * 50, 75 and 100. The resting positions, with 10 dp and 60 dp added to icon and list, are then
     * saved.
     */
    private void initSwipeViews() {
        swipeDownText = findViewById(R.id.tv_swipe_down_back);
        swipeDownIcon = findViewById(R.id.iv_swipe_down_back);
        foundDevicesScroll = findViewById(R.id.sv_found_devices);
        foundDevicesList = findViewById(R.id.ll_found_devices);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float deltaY = ScreenUtils.getScreenHeight(MainActivity.this) / 20;
                while (swipeDownText.getY() < ScreenUtils.getScreenHeight(MainActivity.this) + DensityUtils.dpToPx(50, MainActivity.this)) {
                    swipeDownText.setY(swipeDownText.getY() + deltaY - deltaY / 2);
                    swipeDownIcon.setY(swipeDownIcon.getY() + deltaY - deltaY / 4);
                    foundDevicesScroll.setY(foundDevicesScroll.getY() + deltaY);
                }
                swipeDownTextY = swipeDownText.getY();
                swipeDownIconY = swipeDownIcon.getY() + DensityUtils.dpToPx(10, MainActivity.this);
                foundListY = foundDevicesScroll.getY() + DensityUtils.dpToPx(60, MainActivity.this);
            }
        });
    }

    /**
     * Logs the interstitial event with an empty bundle.
     */
    private void logInterstitialShown() {
        Bundle bundle = new Bundle();
        analytics.logEvent(getString(R.string.firebase_log_home_interstitial_ad_shown), bundle);
    }

    /**
     * Sends the pressed item's label under a single event name.
     */
    private void logMenuPressed(String menu) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.firebase_log_main_menu_button), menu);
        analytics.logEvent(getString(R.string.firebase_log_main_menu_button_pressed), bundle);
    }

    /**
     * Runs 200 ms after checkScrollEnd saw the bottom and sets the flag only if the scroll has not
     * moved since.
     */
    private void checkScrollPosition(int maxScroll) {
        if (pairedDevicesScroll.getScrollY() == maxScroll) {
            scrolledToEnd = true;
        }
    }

    /**
     * Logs the index of the rate-dialog button pressed.
     */
    private static void logRateButtonClick(int which) {
        Log.d(MainActivity.class.getName(), Integer.toString(which));
    }

    /**
     * Waits delay milliseconds on a worker thread, then keeps asking the UI thread to show the
     * interstitial. run is synchronized because wait needs the thread object's monitor; without it
     * wait would throw IllegalMonitorStateException.
     */
    public void showInterstitialAfterDelay(int delay) {
        if (noAds)
            return;
        Thread thread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    wait(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A one-element array lets the UI-thread lambda report back. The loop polls every
                // 500 ms and keeps going until an ad is actually shown or the activity is destroyed.
                boolean[] shownAd = new boolean[]{false};
                while (!shownAd[0] && !MainActivity.this.isDestroyed()) {
                    MainActivity.this.runOnUiThread(() -> showAdIfReady(shownAd));
                    try {
                        wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs on the UI thread; it only shows the ad when the intro was not shown this launch
            // and the ad has finished loading.
            private void showAdIfReady(boolean[] shownAd) {
                if (!introShown && interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                    shownAd[0] = true;
                    logInterstitialShown();
                }
            }
        };
        thread.start();
    }

    /**
     * The interstitial loads only when the remote percentage beats a random value from 0 to 99; a
     * value of 25 loads for 25 of the 100 draws, and the default 0 never loads. Native loaders
     * already built by addDeviceAdRows are loaded as well.
     */
    private void onAppLovinInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
        interstitialAd = new MaxInterstitialAd("b7b269159dcbe2a9", this);
        if (!introShown && remoteConfig.getLong(getString(R.string.pref_frc_home_ad_interstitial_percentage)) > new Random().nextInt(100))
            interstitialAd.loadAd();
        loadNativeAds();
    }

    /**
     * An exception from one loader is swallowed so the remaining loaders still load.
     */
    private void loadNativeAds() {
        for (MaxNativeAdLoader adLoader : nativeAdLoaders) {
            try {
                adLoader.loadAd();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The mediation provider and targeting keywords are set before initializeSdk, whose callback
     * continues the chain in onAppLovinInitialized.
     */
    private void onAudienceNetworkInit(AudienceNetworkAds.InitResult initResult) {
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.getInstance(this).getTargetingData().setKeywords(AdPromo.keywords);
        AppLovinSdk.initializeSdk(this, appLovinSdkConfiguration -> onAppLovinInitialized(appLovinSdkConfiguration));
    }

    /**
     * Writes a fixed log line, then starts the activity; a null intent starts nothing.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the found panel without a touch by starting an animator with direction 1; used when
     * location permission is denied.
     */
    public void showFoundDevices() {
        foundSwiper = new DeviceListAnimator(this, swipeViews);
        foundSwiper.setDirection(1);
        foundSwiper.start();
    }

    /**
     * Computes ad slots from how many 100 dp rows fit the screen; 800 dp gives (800-100)/100 = 7.
     * With fewer than 6 bonded devices one slot is appended at the end. Otherwise each index i
     * with i % 7 == 5 becomes a slot and the count grows by one to include the inserted row: 12
     * devices give slots 5 and 12.
     */
    public void addDeviceAdRows() {
        int deviceNumber = bluetoothAdapter.getBondedDevices().size();

        if (!noAds && deviceNumber != 0) {
            ArrayList<Integer> positions = new ArrayList<>();
            int screenHeightDp = (int) DensityUtils.pxToDp(ScreenUtils.getScreenHeight(this), this);
            int itemDp = 100;
            int numberOfElements = (screenHeightDp - itemDp) / (itemDp);
            //add to the positions list all the alternate positions

            if (deviceNumber < (numberOfElements - 1)) {
                positions.add(pairedDevicesList.getChildCount());
            } else {
                for (int i = 0; i < deviceNumber; i++) {
                    if (i % numberOfElements == (numberOfElements - 2)) {
                        positions.add(i);
                        deviceNumber++;
                    }
                }
            }

            // A fresh loader list per call, so loadNativeAds and onDestroy only see the loaders of
            // the latest rows.
            nativeAdLoaders = new ArrayList<>();

            for (int p = 0; p < positions.size(); p++) {
                // Each slot is a 120 dp frame whose custom view draws the themed background scaled
                // to width minus three margins and height minus one, drawn 1.5 margins from the
                // left so it sits centered.
                final int height = (int) DensityUtils.dpToPx(120, this);
                final FrameLayout layout = new FrameLayout(this);
                layout.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(this), height));

                final Paint paint = new Paint();
                float margin = DensityUtils.dpToPx(8, this);
                int screenWidth = ScreenUtils.getScreenWidth(this);
                Bitmap imageBackground = BitmapLoader.loadBitmap(this, themeManager.getIconResource(ThemeManager.WidgetIcon.BACKGROUND_SV_ITEM));
                imageBackground = Bitmap.createScaledBitmap(imageBackground, screenWidth - (int) margin * 3, height - (int) margin, true);
                final Bitmap background = imageBackground;

                final View adView = new View(this) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        canvas.drawBitmap(background, (int) (margin * 1.5), margin, paint);
                    }
                };

                adView.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(this), height));
                layout.removeAllViews();
                layout.addView(adView);
                // Slots are inserted in ascending order, so each index already accounts for ad
                // rows added before it.
                pairedDevicesList.addView(layout, positions.get(p));
                // The remote percentage, 10 by default, is compared with a random 0 to 99 to
                // choose a premium promo over a native ad.
                boolean showPromo = remoteConfig.getLong(getString(R.string.pref_frc_premium_ad_banner_percentage)) > new Random().nextInt(100);
                // Without billing support, purchasesAvailable is false, so every slot takes the
                // native ad path.
                if (showPromo && purchasesAvailable) {
                    AdPromo.addAdPromo(this, themeManager, layout);
                } else {
                    // Maps the native ad layout's title, body, icon, options and button ids so the
                    // SDK can fill them.
                    MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.max_native_home_list_item)
                            .setTitleTextViewId(R.id.max_native_home_list_item_title)
                            .setBodyTextViewId(R.id.max_native_home_list_item_text)
                            .setIconImageViewId(R.id.max_native_home_list_item_icon_image)
                            .setOptionsContentViewGroupId(R.id.max_native_home_list_item_options)
                            .setCallToActionButtonId(R.id.max_native_home_list_item_cta)
                            .build();
                    MaxNativeAdView nativeAdView = new MaxNativeAdView(binder, this);
                    final MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader("eb622adfaee9dbbc", this);
                    nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                        @Override
                        public void onNativeAdLoaded(final MaxNativeAdView adView, final MaxAd ad) {
                            layout.addView(nativeAdView);
                            TextView title = layout.findViewById(R.id.max_native_home_list_item_title);
                            TextView text = layout.findViewById(R.id.max_native_home_list_item_text);
                            Button cta = layout.findViewById(R.id.max_native_home_list_item_cta);

                            title.setTextColor(themeManager.getTextPrimaryColor());
                            text.setTextColor(themeManager.getTextPrimaryColor());
                            cta.setBackgroundColor(themeManager.getAccentColor());
                            nativeAdLoader.render(nativeAdView, ad);
                        }

                        @Override
                        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                            // A failed native ad falls back to a premium promo only when purchases
                            // are available; otherwise the slot keeps only its background.
                            if (purchasesAvailable) {
                                AdPromo.addAdPromo(MainActivity.this, MainActivity.this.themeManager, layout);
                            }
                        }

                        @Override
                        public void onNativeAdClicked(final MaxAd ad) {
                        }
                    });

                    nativeAdLoaders.add(nativeAdLoader);
                }
            }
            // If AppLovin is already initialized the loaders start now; otherwise
            // onAppLovinInitialized loads them once the SDK is ready.
            if (AppLovinSdk.getInstance(this).isInitialized()) {
                loadNativeAds();
            }
        }
    }

    /**
     * The three getters return positions saved by initSwipeViews; each is 0 until its runnable has
     * run.
     */
    public float getSwipeDownIconY() {
        return swipeDownIconY;
    }

    public float getFoundListY() {
        return foundListY;
    }

    public float getSwipeDownTextY() {
        return swipeDownTextY;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Display failures are routed to onAdLoadFailed so both go through one handler.
        onAdLoadFailed(ad.getAdUnitId(), error);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    /**
     * Returns 0 for the paired panel or 1 for the found panel, as last set by setMode.
     */
    public int getMode() {
        return swipeMode;
    }
}
