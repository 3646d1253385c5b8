/*
 * Shows the premium purchase options and reflects what the user already owns. Once billing
 * connects, it queries the two subscription products and the lifetime product. When both queries
 * succeed, it asks the billing manager for existing purchases, and each purchase found comes back
 * through handlePurchase. Any owned product stores the no-ads preference. An owned subscription
 * disables its own option and preselects lifetime as an upgrade, while lifetime collapses the
 * screen to the user notice. The buy button maps the checked radio to a product id and billing
 * type before launching the purchase.
 */
package tk.zalrivan.bluebatt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import tk.zalrivan.bluebatt.billing.BillingManager;
import tk.zalrivan.bluebatt.dialogs.PremiumDialog;
import tk.zalrivan.bluebatt.utils.ErrorLogger;

public class PremiumActivity extends AppCompatActivity {

	SharedPreferences prefs;
	BillingManager billingManager;

	LinearLayout premiumLayout;
	TextView connectionFailedView, userView;
	ScrollView scrollView;
	FrameLayout buttonContainer;

	TextView monthlyView, annualView, foreverView;
	TextView monthlyInfo, annualInfo, foreverInfo;
	RadioButton monthlyRadio, annualRadio, radioForever;
	Button buyButton;

	/**
	 * These flags are set by two independent query callbacks that may finish in either order;
	 * whichever callback finishes second sees both true and refreshes purchases.
	 */
	private volatile boolean productsLoaded = false, foreverLoaded = false;
	/**
	 * Holds the id of an owned subscription, set in handlePurchase, and is passed as the product
	 * being replaced on the next purchase; null means no subscription is owned.
	 */
	private String selectedSku = null;
	FirebaseRemoteConfig remoteConfig;

	/**
	 * Unknown ids fall through every branch and are ignored, so no preference is stored and the UI
	 * is unchanged.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase.getSku().equals("bluebatt_premium_subs_monthly")) {
			selectedSku = purchase.getSku();
			saveNoAdsPreference();

			monthlyRadio.setEnabled(false);
			monthlyRadio.setChecked(false);
			// Checking lifetime fires its listener, which also unchecks the other subscription
			// option, so only lifetime stays selected and the buy button offers the upgrade.
			radioForever.setChecked(true);
			userView.setVisibility(View.VISIBLE);
			showPurchaseButton();
		} else if (purchase.getSku().equals("bluebatt_premium_subs_annually")) {
			selectedSku = purchase.getSku();
			saveNoAdsPreference();

			annualRadio.setEnabled(false);
			annualRadio.setChecked(false);
			radioForever.setChecked(true);
			userView.setVisibility(View.VISIBLE);
			showPurchaseButton();
		} else if (purchase.getSku().equals("bluebatt_premium_purchase_forever")) {
			saveNoAdsPreference();

			connectionFailedView.setVisibility(View.GONE);
			userView.setVisibility(View.VISIBLE);
			// Clearing the layout and re-adding only userView leaves the notice as the sole
			// content; hiding the button container removes any way to buy again.
			premiumLayout.removeAllViews();
			premiumLayout.addView(userView);
			scrollView.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.GONE);
		}
	}

	private void startPurchase(String sku, String oldSku, String billingType) {
		billingManager.launchPurchase(sku, oldSku, billingType);
	}

	private void setupRadioListeners() {
		monthlyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					annualRadio.setChecked(false);
					radioForever.setChecked(false);
				}
			}
		});
		annualRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					monthlyRadio.setChecked(false);
					radioForever.setChecked(false);
				}
			}
		});
		radioForever.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					monthlyRadio.setChecked(false);
					annualRadio.setChecked(false);
				}
			}
		});
	}

	private void queryProducts() {
		// Both queries are issued back to back from this task, so their responses can arrive in
		// either order.
		Runnable connectedTask = new Runnable() {
			@Override
			public void run() {
				ArrayList<String> skuList = new ArrayList<>();
				skuList.add("bluebatt_premium_subs_monthly");
				skuList.add("bluebatt_premium_subs_annually");
				billingManager.querySkuDetails("subs", skuList, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						// Response code 0 is the billing library's success code; on any other code
						// the labels keep their layout text and the flags stay false.
						if (responseCode == 0 && skuDetailsList != null) {
							int productsQueried = 0;
							for (SkuDetails skuDetails : skuDetailsList) {
								String text;
								TextView view;
								if (skuDetails.getSku().equals("bluebatt_premium_subs_monthly")) {
									text = getString(R.string.settings_premium) +
											" (" + getString(R.string.monthly) + ")  -  " + skuDetails.c();
									view = monthlyView;
								} else if (skuDetails.getSku().equals("bluebatt_premium_subs_annually")) {
									text = getString(R.string.settings_premium) +
											" (" + getString(R.string.annually) + ")  -  " + skuDetails.c();
									view = annualView;
								} else {
									// Products other than the two subscriptions are skipped and
									// not counted.
									continue;
								}
								view.setText(text);
								productsQueried++;
							}
							// Both subscription products were found
							if (productsQueried == 2)
								productsLoaded = true;
							// If either subscription is missing from the list, for example only
							// the annual one is returned, the count is 1 and this callback never
							// triggers a refresh.
							if (productsLoaded && foreverLoaded)
								refreshPurchases();
						}
					}
				});
				ArrayList<String> skuList2 = new ArrayList<>();
				skuList2.add("bluebatt_premium_purchase_forever");
				billingManager.querySkuDetails("inapp", skuList2, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
						if (responseCode == 0 && skuDetailsList != null) {
							int productsQueried = 0;
							for (SkuDetails skuDetails : skuDetailsList) {
								String text;
								TextView view;
								if (skuDetails.getSku().equals("bluebatt_premium_purchase_forever")) {
									text = getString(R.string.settings_premium) + " (" + getString(R.string.forever) + ")  -  " + skuDetails.c();
									view = foreverView;
									view.setText(text);
									productsQueried++;
								}
							}
							// The lifetime product was found
							if (productsQueried == 1)
								foreverLoaded = true;
							if (productsLoaded && foreverLoaded)
								refreshPurchases();
						}
					}
				});
			}
		};
		billingManager.runWhenConnected(connectedTask);
	}

	private void setupBuyButton() {
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no radio checked, the launch uses an empty sku and "subs". oldSku starts as
				// the owned subscription so that switching between monthly and annual passes it as
				// the product being replaced.
				String sku = "", oldSku = selectedSku, billingType = "subs";
				if (monthlyRadio.isChecked()) {
					sku = "bluebatt_premium_subs_monthly";
					billingType = "subs";
				} else if (annualRadio.isChecked()) {
					sku = "bluebatt_premium_subs_annually";
					billingType = "subs";
				} else if (radioForever.isChecked()) {
					sku = "bluebatt_premium_purchase_forever";
					billingType = "inapp";
					// A lifetime purchase never replaces anything, so oldSku is cleared in both
					// branches; a current subscriber is additionally shown PremiumDialog.
					if (oldSku != null && (oldSku.equals("bluebatt_premium_subs_monthly") ||
							oldSku.equals("bluebatt_premium_subs_annually"))) {
						oldSku = null;
						new PremiumDialog().show(f(), "dialog");
					} else {
						oldSku = null;
					}
				}
				// The attempt is logged right after the launch call, whatever the purchase
				// outcome.
				startPurchase(sku, oldSku, billingType);
				new ErrorLogger(PremiumActivity.this).logPurchaseAttempt(sku);
			}
		});
	}

	private void saveNoAdsPreference() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.pref_no_ads), true);
		// commit writes synchronously, so the flag is stored before handlePurchase continues;
		// SettingsActivity reads this same key to decide whether to load ads.
		editor.commit();
	}

	private void showPurchaseButton() {
		connectionFailedView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
	}

	private void refreshPurchases() {
		billingManager.queryPurchases();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		remoteConfig = FirebaseRemoteConfig.getInstance();

		premiumLayout = findViewById(R.id.ll_premium);
		connectionFailedView = findViewById(R.id.tv_premium_connection_failed);
		userView = findViewById(R.id.tv_premium_user);
		scrollView = findViewById(R.id.sv_premium);
		buttonContainer = findViewById(R.id.fl_premium_btn);

		monthlyView = findViewById(R.id.tv_premium_subs_monthly);
		annualView = findViewById(R.id.tv_premium_subs_annually);
		foreverView = findViewById(R.id.tv_premium_purchase_forever);
		monthlyRadio = findViewById(R.id.rb_premium_subs_monthly);
		annualRadio = findViewById(R.id.rb_premium_subs_annually);
		radioForever = findViewById(R.id.rb_premium_purchase_forever);
		monthlyInfo = findViewById(R.id.tv_premium_subs_monthly_info);
		annualInfo = findViewById(R.id.tv_premium_subs_annually_info);
		foreverInfo = findViewById(R.id.tv_premium_purchase_forever_info);
		buyButton = findViewById(R.id.btn_premium);

		// Remote config text uses underscores as line breaks, so "a_b" becomes "a \n b"; the same
		// subscription text is shown under both the monthly and annual options.
		String subsInfo = remoteConfig.getString(getString(R.string.pref_frc_premium_subs_info));
		subsInfo = TextUtils.join(" \n ", subsInfo.split("_"));
		// This local shadows the foreverInfo field, which is why the field is set through
		// this.foreverInfo below.
		String foreverInfo = remoteConfig.getString(getString(R.string.pref_frc_premium_purchase_info));
		foreverInfo = TextUtils.join(" \n ", foreverInfo.split("_"));
		monthlyInfo.setText(subsInfo);
		annualInfo.setText(subsInfo);
		this.foreverInfo.setText(foreverInfo);

		// onBillingConnected only reveals the purchase UI while the connection-failed notice is
		// still visible.
		billingManager = new BillingManager(this) {
			@Override
			public void onBillingConnected() {
				// Show the purchase options once billing is available
				if (connectionFailedView.getVisibility() == View.VISIBLE)
					showPurchaseButton();
			}

			@Override
			public void onPurchaseFound(Purchase purchase) {
				handlePurchase(purchase);
			}
		};
		// The radio listeners are installed before the queries, so a checked change made later by
		// handlePurchase also unchecks the other options.
		setupRadioListeners();
		queryProducts();

		setupBuyButton();
	}

	/**
	 * The application-wide visibility flag is cleared on pause and set again on resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((BlueBatt) getApplication()).setActivityVisible(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((BlueBatt) getApplication()).setActivityVisible(true);
	}
}
