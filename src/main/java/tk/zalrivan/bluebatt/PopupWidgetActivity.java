/*
 * Shows a sliding popup for the bonded Bluetooth device named by the bt_device_address extra.
 * onCreate loads the device's battery history, stacks a 100 dp graph and, unless ads are turned
 * off, an ad area into contentLayout, then parks that content offset pixels below its resting Y of
 * 0. The first of several triggers (a 4 s timer, an ad load or failure, a waiting interstitial)
 * calls startSlideAnimation, which starts a SlideInLoop thread; DragStep then moves the content
 * toward zero and darkens the backdrop through updateBackgroundDim. Until the app's animating flag
 * is cleared, touches are swallowed; after that, taps and drags go to the ad, the splash screen,
 * closePanel or a DragAnimator. adClicked and interstitialShown, set from touches, ad callbacks
 * and a timer, decide in onPause and onResume whether the task is finished.
 */
package tk.zalrivan.bluebatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.c;
import android.support.v7.preference.j;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.e;
import com.facebook.ads.s;
import com.facebook.ads.u;
import com.facebook.ads.v;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;
import com.google.android.gms.ads.h;
import com.google.android.gms.ads.i;

import java.util.ArrayList;
import java.util.List;

import tk.zalrivan.bluebatt.animation.DragAnimator;
import tk.zalrivan.bluebatt.data.BatteryHistoryLoader;
import tk.zalrivan.bluebatt.data.DeviceBatteryState;
import tk.zalrivan.bluebatt.utils.DensityUtils;
import tk.zalrivan.bluebatt.utils.DrawableUtils;
import tk.zalrivan.bluebatt.utils.ErrorLogger;
import tk.zalrivan.bluebatt.utils.ScreenUtils;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;
import tk.zalrivan.bluebatt.views.BatteryGraphView;

public class PopupWidgetActivity extends c {
    BlueBatt app;
    SharedPreferences prefs;

    ErrorLogger notifier;

    /**
     * Its banner-network value picks the AdMob or the fan path in onCreate; any other value leaves
     * only the empty ad background, so the slide waits for the 4 s timer.
     */
    com.google.firebase.remoteconfig.a_2 remoteConfig;

    ConstraintLayout rootLayout;

    LinearLayout contentLayout;

    /**
     * Replaced with a fresh instance on each new drag and on every closePanel call; the touch code
     * only queries isAlive and getState on the current one.
     */
    DragAnimator dragAnimator;

    /**
     * Sum of the pixel heights of the views actually added to contentLayout; it is both the
     * content's starting Y and the zero point of updateBackgroundDim.
     */
    private int offset = 0;

    GestureDetector gestureDetector;

    /**
     * Null when an interstitial is used instead of a banner, which skips adding the ad area, skips
     * loadAdmobBanner and disables the ad-tap test in the touch listener.
     */
    FrameLayout adContainer;
    h interstitialAd;
    u fanBannerView;
    LinearLayout nativeAdView;
    s nativeAd;

    /**
     * Checked and set by startSlideAnimation under the activity's lock, so of all the triggers
     * (timer, ad loaded, ad failed, interstitial) only the first starts a slide.
     */
    private volatile boolean adLoadTimedOut = false;

    /**
     * Set by a tap inside the ad area or by an ad click callback; onPause then keeps the task
     * alive and onResume finishes it.
     */
    private volatile boolean adClicked = false;

    /**
     * Set on the UI thread once the 2 s timer shows the interstitial; while it and interstitialAd
     * are set, onPause returns early.
     */
    private boolean interstitialShown = false;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_popup_widget);

        g().b();

        app = (BlueBatt) getApplication();
        app.setPopupActivity(this);
        app.setPopupAnimating(true);

        prefs = j.a(this);
        // Ad setup here, and the whole ad area further down, runs only while the no-ads preference
        // is false, which is its default.
        if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            i.a(this, "ca-app-pub-0000000000000000~0000000000");
            com.facebook.ads.i.a(this);
        }

        notifier = new ErrorLogger(this);

        remoteConfig = com.google.firebase.remoteconfig.a_2.a();

        Intent intent = getIntent();
        String address = intent.getStringExtra("bt_device_address");

        // A missing extra gives a null address, which equals no bonded address, so it ends in the
        // same finish as an unbonded device.
        BluetoothDevice device = null;
        for (BluetoothDevice tmp : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (tmp.getAddress().equals(address)) {
                device = tmp;
                break;
            }
        }
        if (device == null) { //If the device is no longer bonded
            finishAndRemoveTask();
            return;
        }

        final DeviceBatteryState state = DeviceBatteryState.fromDevice(this, device);
        state.setShownInPopup(true);

        // With new_value the levels arrive in the intent and are persisted through notifier;
        // otherwise the loader's list must hold the int[] levels at index 0 and the Long update
        // time at index 1.
        boolean newValue = intent.getBooleanExtra("new_value", false);
        int[] historyValues;
        if (newValue) {
            historyValues = intent.getIntArrayExtra("battery_levels");
            notifier.saveBatteryLevels(state, historyValues);
        } else {
            List<Object> response = BatteryHistoryLoader.loadLastBatteryLevels(this, state);
            historyValues = (int[]) response.get(0);
            state.setLastUpdateTime((long) response.get(1));
        }
        state.setBatteryLevels(historyValues, newValue);

        StandardWidgetProvider.scheduleUpdate(this, 2000);

        rootLayout = (ConstraintLayout) findViewById(R.id.layout_activity_popup_widget);
        contentLayout = (LinearLayout) findViewById(R.id.ll_popup_widget);

        // Only onSingleTapUp returns true and the other callbacks keep SimpleOnGestureListener's
        // false, so onTouchEvent reports a finished tap and every other event goes on to
        // handleTouch.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        final BatteryGraphView graphView = new BatteryGraphView(this, state);
        final int height1 = (int) DensityUtils.dpToPx(100, this);
        graphView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(this), height1));

        // offset grows by each view actually added, so the content later starts exactly its own
        // height below its resting place.
        offset += height1;

        contentLayout.addView(graphView);

        if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            // The ad area is 270 dp unless graph plus 270 dp would leave under 50 dp of screen;
            // then it shrinks to the leftover height minus 50 dp. At density 2 with a 200 px graph
            // on a 700 px screen, 200 + 540 > 600, so the height is pxToDp(500) - 50 = 200 dp, or
            // 400 px; on a 1000 px screen it stays 540 px.
            final int height = (int) DensityUtils.dpToPx(offset + DensityUtils.dpToPx(270, this) > ScreenUtils.getScreenHeight(this) - DensityUtils.dpToPx(50, this) ?
                    DensityUtils.pxToDp(ScreenUtils.getScreenHeight(this) - offset, this) - 50 : 270, this);


            final float padding = DensityUtils.dpToPx(8, this);
            final Paint paint = new Paint();

            adContainer = new FrameLayout(this);
            adContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(this), height));

            // The bitmap is 3 paddings narrower and 1 padding shorter than the area, and onDraw
            // places it 1.5 paddings in and 1 padding down, so with 8 dp padding it gets 12 dp
            // side margins, an 8 dp top gap and no bottom gap.
            Bitmap bitmap = Bitmap
                    .createScaledBitmap(DrawableUtils.getBitmap(this,
                            R.drawable.background_sv_item_orange_dim2),
                            ScreenUtils.getScreenWidth(PopupWidgetActivity.this) - (int) padding * 3, height - (int) padding, true);
            // Added first, so the background is drawn beneath whatever banner the container
            // receives afterwards.
            View view1 = new View(this) {
                @Override
                protected void onDraw(Canvas pCanvas) {
                    pCanvas.drawBitmap(bitmap, (int) (padding*1.5), padding, paint);
                }
            };

            view1.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(this), height));

            adContainer.addView(view1);


            if (remoteConfig.a(getString(R.string.pref_frc_banner_ad_network)).equals(getString(R.string.pref_frc_val_banner_ad_network_admob))) {
                // A stored interstitial takes precedence over the banner: dropping adContainer
                // here keeps the ad area out of the layout and out of offset.
                if (app.getInterstitialAd() != null) {
                    interstitialAd = app.getInterstitialAd();
                    adContainer = null;
                } else if (app.getAdmobBannerView() != null) {
                    AdView globalAdView = app.getAdmobBannerView();

                    // The shared banner may still sit in an earlier popup's container.
                    try {
                        if (globalAdView.getParent() != null)
                            ((ViewGroup) globalAdView.getParent()).removeView(globalAdView);
                    } catch (Exception ignored) {}

                    // If addView still throws, the failure is logged and the popup goes on without
                    // the banner.
                    try {
                        adContainer.addView(globalAdView);
                    } catch (Exception e) {
                        ErrorLogger logger = new ErrorLogger(this);
                        logger.logError("Admob unit add fail popup widget");
                    }
                }
            }
            else if (remoteConfig.a(getString(R.string.pref_frc_banner_ad_network))
                    .equals(getString(R.string.pref_frc_val_banner_ad_network_fan))) {
                // The fan branch adds an empty view that onFanAdLoaded later fills with the
                // inflated native ad layout.
                fanBannerView = new u(PopupWidgetActivity.this);
                fanBannerView.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(this), height));
                adContainer.addView(fanBannerView);
            }


            if (adContainer != null) {
                offset += height;
                contentLayout.addView(adContainer);
            }


            // Loading is requested after the container has been added, so a removeAdBanner that
            // either loader calls straight away does take it out of contentLayout.
            if (remoteConfig.a(getString(R.string.pref_frc_banner_ad_network))
                    .equals(getString(R.string.pref_frc_val_banner_ad_network_admob))) {
                loadAdmobBanner();
            } else if (remoteConfig.a(getString(R.string.pref_frc_banner_ad_network))
                    .equals(getString(R.string.pref_frc_val_banner_ad_network_fan))) {
                loadFanBanner();
            }
        }

        // The content starts one full content height below its resting Y of 0; the slide-in lifts
        // it from here.
        contentLayout.setY(offset);

        // Created up front so the touch handlers always find an instance to query.
        dragAnimator = new DragAnimator(this, rootLayout, contentLayout);

        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the app's animating flag is set, from onCreate until the slide-in reaches
                // the top or onPause clears it, every touch is consumed and ignored.
                if (PopupWidgetActivity.this.app.isPopupAnimating())
                    return true;

                if (gestureDetector.onTouchEvent(event)) {
                    // Taps are split by Y relative to contentLayout: at or below the top of an ad
                    // area lying under the graph, the event is left unconsumed and adClicked is
                    // set; at or below the graph's top, SplashActivity replaces the popup;
                    // anything above closes the panel.
                    if (adContainer != null && adContainer.getY() > graphView.getY()
                            && event.getY() >= adContainer.getY()) {
                        adClicked = true;
                        return false;
                    } else if (event.getY() >= graphView.getY()) {
                        finishAndRemoveTask();
                        Intent splashIntent = new Intent(PopupWidgetActivity.this, SplashActivity.class);
                        startActivity(splashIntent);
                        return true;
                    }

                    closePanel();
                    return true;
                }

                handleTouch(event);

                return true;
            }
        });

        // Fallback trigger: wait(4000) on the runnable's own monitor acts as a 4 s sleep, since
        // nothing here notifies it, and the slide starts then if no ad event started it first.
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    wait(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!adLoadTimedOut)
                    startSlideAnimation();
            }
        }).start();

        // After 2 s, and only when onCreate picked up an interstitial, the show runs on the UI
        // thread; interstitialShown records that b() was reached.
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (interstitialAd == null)
                    return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitialAd.a()) {
                            interstitialAd.b();
                            interstitialShown = true;
                        }
                    }
                });
            }
        }).start();

        // With an interstitial there is no banner to wait for, so the slide starts at once.
        if (interstitialAd != null && !adLoadTimedOut)
            startSlideAnimation();
    }

    // Slides the popup content up into view on a background thread, once
    private synchronized void startSlideAnimation() {
        if (adLoadTimedOut)
            return;
        adLoadTimedOut = true;
        new Thread(new SlideInLoop(this)).start();
    }

    /**
     * Uses raw screen Y so the content's own movement does not shift the reference: ACTION_DOWN
     * starts a new DragAnimator unless one is still alive, ACTION_MOVE feeds it, and ACTION_UP
     * picks its direction.
     */
    private void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                if (!dragAnimator.isAlive()) {
                    dragAnimator = new DragAnimator(PopupWidgetActivity.this, rootLayout, contentLayout);
                    dragAnimator.setStartY(event.getRawY());
                    dragAnimator.setCurrentY(event.getRawY());
                    dragAnimator.start();
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                if (dragAnimator.isAlive()) {
                    dragAnimator.setCurrentY(event.getRawY());
                }
                break;
            case (MotionEvent.ACTION_UP):
                if (dragAnimator.getState() != 0)
                    break;
                // A release more than 100 dp below the press point gives direction 1, the one
                // closePanel uses; anything shorter or upward gives -1. At density 2 with a press
                // at 500 px, a release at 750 gives 1 and one at 650 gives -1. A nonzero
                // getState() leaves the direction unset.
                if (event.getRawY() > dragAnimator.getStartY() + DensityUtils.dpToPx(100, PopupWidgetActivity.this))
                    dragAnimator.setDirection(1);
                else
                    dragAnimator.setDirection(-1);
                break;
        }
    }

    /**
     * Stops any running animator and always starts a new one with direction 1, so back presses and
     * outside taps close the panel even mid-drag.
     */
    private void closePanel() {
        if (dragAnimator.isAlive())
            dragAnimator.stopAnimation();
        dragAnimator = new DragAnimator(PopupWidgetActivity.this, rootLayout, contentLayout);
        dragAnimator.setDirection(1);
        dragAnimator.start();
    }

    private void loadAdmobBanner() {
        // Null when an interstitial replaced the banner, so there is nothing to load.
        if (adContainer == null)
            return;
        AdView adView = app.getAdmobBannerView();

        if (adView == null) {
            removeAdBanner();
            return;
        }

        // In landscape the shared banner is taken out and a locally built AdView with its own
        // request fills the container; the listener below is then attached to that new view.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adContainer.removeView(adView);
            adView = new AdView(this);
            adView.setAdSize(e_2.c);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            d_2 adRequest = new d_2.a_2().a();
            adView.a(adRequest);

            adContainer.addView(adView);
        }

        // The app's stored state covers a shared banner that already loaded or failed before this
        // popup existed; the listener below covers outcomes that come later.
        if (app.isAdmobBannerLoaded() && !adLoadTimedOut)
            startSlideAnimation();

        if (app.isAdmobBannerFailed())
            removeAdBanner();

        adView.setAdListener(new com.google.android.gms.ads.b_2() {
            @Override
            public void a(int errorCode) {
                removeAdBanner();
            }

            @Override
            public void a() {
                if (!adLoadTimedOut)
                    startSlideAnimation();
            }

            @Override
            public void e() {
                adClicked = true;
            }
        });
    }

    private void loadFanBanner() {
        // Same pattern as the AdMob path: no shared ad drops the ad area, the app's stored state
        // handles an ad that already loaded or failed, and the listener handles later outcomes.
        nativeAd = app.getFanNativeAd();
        if (nativeAd == null) {
            removeAdBanner();
            return;
        }

        if (nativeAd.j()) {
            onFanAdLoaded((com.facebook.ads.a_2) nativeAd);
        }
        if (app.isFanNativeAdFailed()) {
            removeAdBanner();
        }

        nativeAd.a(new v() {
            @Override
            public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
                if (error.a() != -1)
                    removeAdBanner();
            }

            @Override
            public void a(com.facebook.ads.a_2 ad) {
                onFanAdLoaded(ad);
            }

            @Override
            public void c(com.facebook.ads.a_2 ad) {

            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {
                adClicked = true;
            }

            @Override
            public void d(com.facebook.ads.a_2 ad) {

            }
        });
    }

    private void onFanAdLoaded(com.facebook.ads.a_2 ad) {
        // Ignores callbacks for any ad other than the one this popup took from the app, and
        // everything once nativeAd is null.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }
        // Unregister last ad
        nativeAd.z();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view and add it into the ad container.
        nativeAdView = (LinearLayout) inflater.inflate(R.layout.fan_native_ad_layout, fanBannerView, false);
        fanBannerView.addView(nativeAdView);

        // Add the AdChoices view.
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        e adChoicesView = new e(this, nativeAd, fanBannerView);
        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);
        }

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) nativeAdView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.o());
        nativeAdCallToAction.setVisibility(nativeAd.k() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.r());
        nativeAdSocialContext.setText(nativeAd.t());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.a(nativeAdView, nativeAdMedia, nativeAdIcon, clickableViews);

        // A loaded native ad is one of the slide triggers.
        if (!adLoadTimedOut)
            startSlideAnimation();
    }

    private void removeAdBanner() {
        // Called on every failure path; repeat calls start no second slide because
        // startSlideAnimation runs only once.
        contentLayout.removeView(adContainer);
        if (!adLoadTimedOut)
            startSlideAnimation();
    }

    public void updateBackgroundDim() {
        int color;
        // Darkness grows with how far the content sits above its start at 0.2 alpha per pixel:
        // with offset 740, a Y of 240 gives alpha 100; values above 115 jump to 130 (Y 0 gives
        // 148, so 130); content dragged below its start is fully transparent.
        if ((offset - contentLayout.getY()) * 0.2 > 115)
            color = Color.argb(130, 0, 0, 0);
        else if (contentLayout.getY() > offset)
            color = Color.argb(0, 0, 0, 0);
        else
            color = Color.argb((int) ((offset - contentLayout.getY()) * 0.2), 0, 0, 0);

        rootLayout.setBackgroundColor(color);
        // The same color tints the status bar so it matches the backdrop.
        getWindow().setStatusBarColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning after an ad was clicked ends the popup instead of showing it again.
        if (adClicked)
            finishAndRemoveTask();

        overridePendingTransition(0, 0);
        // Locks the orientation in effect at resume, keeping the layout sizes computed in onCreate
        // in force.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    protected synchronized void onPause() {
        super.onPause();

        // An interstitial already shown keeps the task; one that is ready but not yet shown is
        // shown now instead of closing. Both returns skip the finish thread and leave the
        // animating flag as it was.
        if (interstitialShown && interstitialAd != null)
            return;
        else if (!interstitialShown && interstitialAd != null && interstitialAd.a()) {
            interstitialAd.b();
            return;
        }

        // Otherwise the task is finished after 100 ms unless adClicked is set by then, so leaving
        // for a clicked ad keeps the popup alive until onResume closes it.
        new Thread() {
            @Override
            public synchronized void run() {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!adClicked)
                    finishAndRemoveTask();
            }
        }.start();

        overridePendingTransition(0, 0);
        // Clears the touch lock even if the slide-in never reached the top.
        app.setPopupAnimating(false);
    }

    @Override
    public void onBackPressed() {
        // Back slides the panel closed through closePanel rather than finishing the activity at
        // once.
        closePanel();
    }
}
