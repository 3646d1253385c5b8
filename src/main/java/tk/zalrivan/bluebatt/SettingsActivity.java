/*
 * Hosts the settings fragment and, while the no-ads preference is off at creation, loads a banner
 * and a rewarded video. Each reward either counts down a stored remaining-views value or turns ads
 * off at once, depending on rewardWatched. When the count hits zero, the no-ads flag and time are
 * saved. The listener also updates the fragment's ads preference and requests another video while
 * ads stay on. The rewarded ad receives calls in onPause, onResume and onDestroy.
 */
package tk.zalrivan.bluebatt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tk.zalrivan.bluebatt.views.AdsSettingsFragment;

public class SettingsActivity extends AppCompatActivity {

	SharedPreferences prefs;
	FirebaseRemoteConfig remoteConfig;
	AdView bannerAd;
	RewardedVideoAd rewardedAd;
	FrameLayout settingsContainer;
	AdsSettingsFragment settingsFragment;

	/**
	 * Set in f() and cleared in b(); onRewarded uses it to choose between counting down and
	 * removing ads immediately.
	 */
	private volatile boolean rewardWatched = false;
	private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
		@Override
		public void a() {
			settingsFragment.getAdsPreference().a(true);
		}

		@Override
		public void b() {
			rewardWatched = false;
			settingsFragment.getAdsPreference().a(false);
		}

		@Override
		public void onRewarded(RewardItem reward) {
			SharedPreferences.Editor editor = prefs.edit();
			// The value from remote config is both the default when nothing is stored and the
			// value the count resets to.
			int clicksNeeded = (int) remoteConfig.c(
					getString(R.string.pref_frc_remove_ads_rva_num_clicks_needed));
			if (rewardWatched) {
				// With clicksNeeded 3 and nothing stored, the first reward stores 2 and the next
				// stores 1. The third reaches 0, so it turns ads off, records the time and resets
				// the count to 3. With clicksNeeded 1 or less, the first reward removes ads.
				int remainingTimes = prefs.getInt(
						getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
						clicksNeeded) - 1;
				if (remainingTimes <= 0) {
					editor.putBoolean(getString(R.string.pref_no_ads), true);
					editor.putLong(getString(R.string.pref_last_time_removed_ads_with_rewarded_video),
							System.currentTimeMillis());
					editor.putInt(
							getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
							clicksNeeded);
				} else {
					editor.putInt(
							getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
							remainingTimes);
				}
			} else {
				editor.putBoolean(getString(R.string.pref_no_ads), true);
				editor.putLong(getString(R.string.pref_last_time_removed_ads_with_rewarded_video),
						System.currentTimeMillis());
				editor.putInt(
						getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads),
						clicksNeeded);
				// Only this branch also calls rewardedAd.c with the activity, the same call
				// onDestroy makes.
				rewardedAd.c(SettingsActivity.this);
			}
			editor.commit();
		}

		@Override
		public void c() {

		}

		@Override
		public void d() {
			// When nothing is stored this falls back to 3, not the remote config value used in
			// onRewarded.
			updatePausedAdsText(prefs.getInt(
					getString(R.string.pref_remaining_times_to_see_rewarded_video_to_remove_ads), 3));
			// Another video is requested only while ads are still enabled.
			if (!prefs.getBoolean(getString(R.string.pref_no_ads), false))
				rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000",
						new AdRequest.Builder().build());
		}

		@Override
		public void e() {
		}

		@Override
		public void f() {
			rewardWatched = true;
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int i) {

		}
	};

	/**
	 * Builds descr1 + clicks + descr2 + the remote config days value + descr3; for example, clicks
	 * 2 puts "2" between the first two parts.
	 */
	public void updatePausedAdsText(int clicks) {
		settingsFragment.getAdsPreference().a(getString(
				R.string.settings_watch_and_pause_ads_descr1) + clicks +
				getString(R.string.settings_watch_and_pause_ads_descr2) +
				remoteConfig.c(getString(R.string.pref_frc_remove_ads_rva_num_days_ads_paused)) +
				getString(R.string.settings_watch_and_pause_ads_descr3));
	}

	/**
	 * b() is called only when a() returns true.
	 */
	public void showRewardedAd() {
		if (rewardedAd.a())
			rewardedAd.b();
	}

	public RewardedVideoAd getRewardedAd() {
		return rewardedAd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		remoteConfig = FirebaseRemoteConfig.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// When the flag is already on, bannerAd and rewardedAd stay null, which is why the
		// lifecycle methods check rewardedAd for null.
		if (!prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
			// Init Ads
			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

			// Banner Ad
			bannerAd = findViewById(R.id.ad_banner);
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerAd.loadAd(adRequest);

			// Rewarded Ad
			rewardedAd = MobileAds.a(this);
			rewardedAd.setRewardedVideoAdListener(rewardListener);
			rewardedAd.loadAd("ca-app-pub-0000000000000000/0000000000",
					new AdRequest.Builder().build());
		}

		settingsContainer = findViewById(R.id.settings_container);

		// Change bottom margin if the banner ads are removed
		if (prefs.getBoolean(getString(R.string.pref_no_ads), false)) {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
					settingsContainer.getLayoutParams();
			params.bottomMargin = 0;
			settingsContainer.setLayoutParams(params);
		}

		// Display the fragment as the main content.
		settingsFragment = new AdsSettingsFragment();
		// The fragment is attached to this activity before the transaction places it in
		// settings_container.
		settingsFragment.attach(this);
		f()
				.a()
				.a(R.id.settings_container, settingsFragment)
				.b();
	}

	@Override
	protected void onDestroy() {
		// rewardedAd is null when ads were off at creation, so the call is skipped.
		if (rewardedAd != null)
			rewardedAd.c(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((BlueBatt) getApplication()).setActivityVisible(false);
		if (rewardedAd != null)
			rewardedAd.a(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((BlueBatt) getApplication()).setActivityVisible(true);
		if (rewardedAd != null)
			rewardedAd.b(this);
	}
}
