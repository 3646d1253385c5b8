/*
 * Hosts the settings fragment under the app theme, with a banner ad at the bottom unless the
 * no-ads preference is set. While it is in the foreground it also marks the application as having
 * a visible activity.
 */
package tk.zalrivan.bluebatt.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.SettingsFragment;

import app.battery.ThemeKt;

public class SettingsActivity extends AppCompatActivity {

    FirebaseRemoteConfig remoteConfig;
    SharedPreferences prefs;
    private volatile boolean active = false;
    private ThemeManager themeManager;
    SettingsFragment settingsFragment;
    MaxAdView bannerAd;
    FrameLayout settingsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        themeManager = ThemeKt.applyTheme(this);
        setContentView(R.layout.activity_settings);

        // Google Remote Config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Ads
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The banner is loaded only when ads are allowed. With ads off, the container's bottom
        // margin is cleared so the settings fill the space the banner would take.
        if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            bannerAd = findViewById(R.id.max_banner);
            bannerAd.loadAd();
        }
        settingsContainer = findViewById(R.id.settings_container);
        if (prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)settingsContainer.getLayoutParams();
            layoutParams.bottomMargin = 0;
            settingsContainer.setLayoutParams(layoutParams);
        }

        // The fragment is given this activity as its context before the transaction is committed,
        // and it replaces whatever is in the container.
        settingsFragment = new SettingsFragment();
        settingsFragment.setContext(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().
                replace(R.id.settings_container, settingsFragment).
                commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        BlueBatt app = (BlueBatt) this.getApplication();
        // The app-wide flag says this screen is visible. It is turned off on pause and back on in
        // onResume.
        app.setActivityVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BlueBatt app = (BlueBatt) this.getApplication();
        app.setActivityVisible(true);
    }
}
