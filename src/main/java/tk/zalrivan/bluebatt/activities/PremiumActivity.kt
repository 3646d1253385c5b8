/*
 * Shows the premium plans screen and starts purchases through a BillingHandler. onCreate binds and
 * themes the views, then creates the handler before any other setup, because price loading and the
 * purchase button both call it. When billing is ready, subscription and one-time prices are
 * queried in parallel. Once both have loaded, owned purchases are queried, and each owned purchase
 * comes back through onPurchase into applyPurchase on the UI thread, which records the owned SKU
 * and token and reshapes the plan cards. The purchase button reads the selected card plus that
 * recorded SKU and token to launch a new purchase or a plan change.
 */
package tk.zalrivan.bluebatt.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import billing.BillingHandler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dialogs.ChangePlanDialog
import app.battery.AnalyticsLogger
import app.battery.applyTheme
import kotlin.concurrent.thread
import tk.zalrivan.bluebatt.BlueBatt
import tk.zalrivan.bluebatt.R
import tk.zalrivan.bluebatt.utils.ThemeManager

class PremiumActivity : AppCompatActivity() {

    private lateinit var rootLayout: ConstraintLayout
    private lateinit var premiumLayout: LinearLayout
    private lateinit var backButton: ImageView
    private lateinit var titleText: TextView
    private lateinit var loadingLayout: LinearLayout
    private lateinit var listingLayout: LinearLayout
    private lateinit var loadingText: TextView
    private lateinit var userText: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var noAdsText: TextView
    private lateinit var notificationIconText: TextView
    private lateinit var voicePromptsText: TextView
    private lateinit var standardWidgetText: TextView
    private lateinit var insightsText: TextView
    private lateinit var usersSayText: TextView
    private lateinit var buttonFrame: FrameLayout
    private lateinit var pickFavouritePlanText: TextView
    private lateinit var pickFavouritePlanChangeText: TextView
    private lateinit var monthlyPlanFrame: FrameLayout
    private lateinit var annuallyPlanFrame: FrameLayout
    private lateinit var foreverPlanFrame: FrameLayout
    private lateinit var monthlyPriceText: TextView
    private lateinit var annuallyPriceText: TextView
    private lateinit var annuallyDiscountText: TextView
    private lateinit var annuallyYearText: TextView
    private lateinit var monthlyMonthText: TextView
    private lateinit var foreverPriceText: TextView
    private lateinit var annuallySelectedIcon: ImageView
    private lateinit var monthlySelectedIcon: ImageView
    private lateinit var foreverSelectedIcon: ImageView
    private lateinit var annuallyOwnedIcon: ImageView
    private lateinit var monthlyOwnedIcon: ImageView
    private lateinit var foreverOwnedIcon: ImageView

    private lateinit var premiumButton: Button

    @Volatile private var subsPricesLoaded = false
    @Volatile private var foreverPriceLoaded = false

    /**
     * Both are filled only by applyPurchase. They stay null until an owned purchase is reported,
     * so a first-time buyer launches a purchase with no old SKU or token.
     */
    private var currentSku: String? = null
    private var purchaseToken: String? = null

    private lateinit var sharedPref: SharedPreferences

    private lateinit var themeManager: ThemeManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeManager = applyTheme(this)
        supportActionBar?.hide()
        setContentView(R.layout.activity_premium)
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        rootLayout = findViewById(R.id.cl_premium)
        premiumLayout = findViewById(R.id.ll_premium)
        backButton = findViewById(R.id.iv_premium_back)
        titleText = findViewById(R.id.tv_premium_title)
        listingLayout = findViewById(R.id.ll_premium_listing)
        loadingLayout = findViewById(R.id.ll_premium_loading)
        loadingText = findViewById(R.id.tv_premium_loading)
        userText = findViewById(R.id.tv_premium_user)
        scrollView = findViewById(R.id.sv_premium)
        buttonFrame = findViewById(R.id.fl_premium_btn)
        noAdsText = findViewById(R.id.tv_premium_no_ads)
        notificationIconText = findViewById(R.id.tv_premium_show_notification_bar_icon)
        voicePromptsText = findViewById(R.id.tv_premium_voice_prompts)
        standardWidgetText = findViewById(R.id.tv_premium_standard_widget)
        insightsText = findViewById(R.id.tv_premium_insights)
        pickFavouritePlanText = findViewById(R.id.tv_pick_favourite_plan)
        pickFavouritePlanChangeText = findViewById(R.id.tv_pick_favourite_plan_change)
        monthlyPlanFrame = findViewById(R.id.fl_premium_subs_monthly)
        annuallyPlanFrame = findViewById(R.id.fl_premium_subs_annually)
        foreverPlanFrame = findViewById(R.id.fl_premium_purchase_forever)
        annuallyPriceText = findViewById(R.id.tv_premium_price_annually)
        annuallyYearText = findViewById(R.id.tv_premium_price_annually_year)
        annuallyDiscountText = findViewById(R.id.tv_premium_price_annually_discount)
        annuallySelectedIcon = findViewById(R.id.iv_premium_annually_selected)
        annuallyOwnedIcon = findViewById(R.id.iv_premium_annually_owned)
        monthlyPriceText = findViewById(R.id.tv_premium_price_monthly)
        monthlyMonthText = findViewById(R.id.tv_premium_price_monthly_month)
        monthlySelectedIcon = findViewById(R.id.iv_premium_monthly_selected)
        monthlyOwnedIcon = findViewById(R.id.iv_premium_monthly_owned)
        foreverPriceText = findViewById(R.id.tv_premium_price_forever)
        foreverSelectedIcon = findViewById(R.id.iv_premium_forever_selected)
        foreverOwnedIcon = findViewById(R.id.iv_premium_forever_owned)
        usersSayText = findViewById(R.id.tv_what_users_say)
        premiumButton = findViewById(R.id.btn_premium)

        backButton.setImageDrawable(getDrawable(themeManager.getIconResource(ThemeManager.WidgetIcon.ARROW_BACK)))
        backButton.setOnClickListener { onBackPressed() }
        titleText.text = getString(R.string.app_name) + " " + getString(R.string.settings_premium)
        titleText.setTextColor(themeManager.textPrimaryColor)
        loadingText.setTextColor(themeManager.textPrimaryColor)
        rootLayout.setBackgroundColor(themeManager.backgroundColor)
        userText.setTextColor(themeManager.textPrimaryColor)
        noAdsText.setTextColor(themeManager.textPrimaryColor)
        notificationIconText.setTextColor(themeManager.textPrimaryColor)
        voicePromptsText.setTextColor(themeManager.textPrimaryColor)
        standardWidgetText.setTextColor(themeManager.textPrimaryColor)
        insightsText.setTextColor(themeManager.textPrimaryColor)
        pickFavouritePlanText.setTextColor(themeManager.textPrimaryColor)
        usersSayText.setTextColor(themeManager.textPrimaryColor)

        // Must be assigned before bindPlanClicks, startPriceLoading and bindPurchaseButton run,
        // because the lateinit property is read by startPriceLoading immediately and by the button
        // listener later. The overrides hop to the UI thread because they touch views.
        billingHandler = object : BillingHandler(this) {
            override fun onPurchase(p: Purchase) = runOnUiThread { applyPurchase(p) }
            override fun onBillingConnected() {
                // Only reveals the listing if the loading panel is still up. A purchase applied
                // earlier may already have swapped the panels, and the forever case hides the
                // button frame that showListing would make visible again.
                if (loadingLayout.visibility == View.VISIBLE) runOnUiThread { showListing() }
            }
        }

        bindPlanClicks()
        startPriceLoading()
        bindPurchaseButton()

    }

    private fun bindPurchaseButton() {
        premiumButton.setOnClickListener {
            // These are locals so the forever branch can clear them without touching currentSku
            // and purchaseToken. A monthly or annual selection passes the owned subscription
            // along, so launchPurchase can treat it as a change from that plan.
            var oldSku: String? = currentSku
            var oldPurchaseToken: String? = purchaseToken
            val skuDetails = billingHandler.getSkuDetails()
            // The selected plan is read from whichever check icon is visible, and the plan click
            // listeners keep at most one visible. If none is visible, the SKU is the empty string,
            // no details entry matches, setSelectedSku is skipped, and launchPurchase runs with
            // whatever SKU the handler already holds.
            val purchaseSku = if (monthlySelectedIcon.visibility == View.VISIBLE) "bluebatt_premium_subs_monthly"
            else if (annuallySelectedIcon.visibility == View.VISIBLE) "bluebatt_premium_subs_annually"
            else if (foreverSelectedIcon.visibility == View.VISIBLE) {
                // Choosing the one-time plan while subscribed shows ChangePlanDialog. Purchase
                // launch still continues below, with the old SKU and token cleared, so it is not
                // sent as a subscription change.
                if (oldSku == "bluebatt_premium_subs_monthly" || oldSku == "bluebatt_premium_subs_annually") ChangePlanDialog().show(supportFragmentManager, "dialog")
                oldSku = null
                oldPurchaseToken = null
                "bluebatt_premium_purchase_forever"
            } else ""

            // The details are matched by SKU string, so they must come from the same product IDs
            // queried in startPriceLoading. The first match wins.
            for (details in skuDetails) {
                if (details.getSku() != purchaseSku) continue
                billingHandler.setSelectedSku(details)
                break
            }

            billingHandler.launchPurchase(oldSku, oldPurchaseToken)
            AnalyticsLogger(this).logPremiumButtonPressed(purchaseSku)
        }
    }

    private lateinit var billingHandler: BillingHandler

    private fun showListing() {
        loadingLayout.visibility = View.GONE
        listingLayout.visibility = View.VISIBLE
        buttonFrame.visibility = View.VISIBLE
        // Posted so the scroll runs after the panels that just became visible have been laid out,
        // which returns the view to the top.
        scrollView.post { scrollView.smoothScrollTo(0, 0) }
    }

    private fun setNoAdsPref() {
        val editor = sharedPref.edit()
        editor.putBoolean(getString(R.string.pref_no_ads), true)
        // commit writes synchronously on the calling thread, so the flag is stored before
        // applyPurchase goes on to change the UI.
        editor.commit()
    }

    private fun applyPurchase(p: Purchase) {
        p.getPurchaseState()
        // Only the first SKU of the purchase selects the branch. A purchase whose first SKU
        // matches none of the three product IDs changes nothing.
        when (p.getSkus()[0]) {
            "bluebatt_premium_subs_monthly" -> {
                currentSku = "bluebatt_premium_subs_monthly"
                purchaseToken = p.getPurchaseToken()
                setNoAdsPref()
                // The owned monthly card stops reacting to taps, and the annual card is
                // preselected. Pressing the button, now labelled as a plan change, therefore
                // targets the other subscription unless the user picks again.
                monthlyPlanFrame.isClickable = false
                monthlyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
                monthlySelectedIcon.visibility = View.GONE
                annuallyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape_selected)
                annuallySelectedIcon.visibility = View.VISIBLE
                foreverPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
                foreverSelectedIcon.visibility = View.GONE
                monthlyOwnedIcon.visibility = View.VISIBLE
                annuallyOwnedIcon.visibility = View.GONE
                foreverOwnedIcon.visibility = View.GONE
                userText.visibility = View.VISIBLE
                premiumButton.text = getString(R.string.change_plan)
                premiumButton.background = null
                premiumButton.setTextColor(resources.getColor(R.color.colorAccent))
                showListing()
            }
            "bluebatt_premium_subs_annually" -> {
                currentSku = "bluebatt_premium_subs_annually"
                purchaseToken = p.getPurchaseToken()
                setNoAdsPref()
                // Mirror of the monthly case: the owned annual card is locked, and the monthly
                // card is preselected as the change target.
                annuallyPlanFrame.isClickable = false
                annuallyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
                annuallySelectedIcon.visibility = View.GONE
                monthlyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape_selected)
                monthlySelectedIcon.visibility = View.VISIBLE
                foreverPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
                foreverSelectedIcon.visibility = View.GONE
                annuallyOwnedIcon.visibility = View.VISIBLE
                monthlyOwnedIcon.visibility = View.GONE
                foreverOwnedIcon.visibility = View.GONE
                userText.visibility = View.VISIBLE
                premiumButton.text = getString(R.string.change_plan)
                premiumButton.background = null
                premiumButton.setTextColor(resources.getColor(R.color.colorAccent))
                showListing()
            }
            "bluebatt_premium_purchase_forever" -> {
                currentSku = "bluebatt_premium_purchase_forever"
                purchaseToken = p.getPurchaseToken()
                setNoAdsPref()
                // A one-time purchase hides all plan cards, the plan prompts and the button frame.
                // It sets the panel visibility directly instead of calling showListing, which
                // would make the button frame visible again.
                loadingLayout.visibility = View.GONE
                userText.visibility = View.VISIBLE
                pickFavouritePlanText.visibility = View.GONE
                pickFavouritePlanChangeText.visibility = View.GONE
                annuallyPlanFrame.visibility = View.GONE
                monthlyPlanFrame.visibility = View.GONE
                foreverPlanFrame.visibility = View.GONE
                listingLayout.visibility = View.VISIBLE
                buttonFrame.visibility = View.GONE
            }
        }
    }

    /**
     * Results arrive asynchronously through the handler's onPurchase override, not as a return
     * value.
     */
    private fun queryOwnedPurchases() { billingHandler.queryPurchases() }

    private fun startPriceLoading() {
        // Both queries are issued from the UI thread once billing is ready. Their callbacks set
        // TextViews, and each checks both loaded flags so the owned-purchase query starts only
        // after both sets of prices are known.
        billingHandler.onReady {
            runOnUiThread {
                billingHandler.querySkuDetails(BillingClient.SkuType.SUBS, arrayListOf("bluebatt_premium_subs_monthly", "bluebatt_premium_subs_annually")) { result, detailsList ->
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null) return@querySkuDetails
                    var monthlyPrice = 0L; var annualPrice = 0L; var found = 0
                    for (details in detailsList) when (details.getSku()) {
                        "bluebatt_premium_subs_monthly" -> {
                            // Micros divided by 1000 keeps three decimal places of the currency as
                            // a whole number. The displayed text comes from getPrice, not from
                            // this number.
                            monthlyPrice = details.getPriceAmountMicros() / 1000
                            monthlyPriceText.text = details.getPrice(); monthlyMonthText.text = "/" + getString(R.string.month); found++
                        }
                        "bluebatt_premium_subs_annually" -> {
                            annualPrice = details.getPriceAmountMicros() / 1000
                            annuallyPriceText.text = details.getPrice(); annuallyYearText.text = "/" + getString(R.string.year); found++
                        }
                    }
                    // The discount is only computed when both subscriptions were found. Example:
                    // monthly 2990000 micros gives 2990, and annual 19990000 gives 19990. Then 12
                    // × 2990 = 35880, and 1999000 / 35880 truncates to 55 paid, so the label shows
                    // 45%. Truncation rounds the shown discount up.
                    if (found == 2) {
                        val oneYearAtMonthly = 12 * monthlyPrice
                        val percentPaid = (100 * annualPrice) / oneYearAtMonthly
                        annuallyDiscountText.text = getString(R.string.fifty_discount)
                            .replace("50%", "${100 - percentPaid.toInt()}%")
                        subsPricesLoaded = true
                    }
                    if (subsPricesLoaded && foreverPriceLoaded) queryOwnedPurchases()
                }
                billingHandler.querySkuDetails(BillingClient.SkuType.INAPP, arrayListOf("bluebatt_premium_purchase_forever")) { result, detailsList ->
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null) return@querySkuDetails
                    var found = 0
                    // Counts matches so the flag is set only when exactly one entry with the
                    // forever SKU is returned.
                    for (details in detailsList) if (details.getSku() == "bluebatt_premium_purchase_forever") {
                        foreverPriceText.text = details.getPrice(); found++
                    }
                    if (found == 1) foreverPriceLoaded = true
                    if (subsPricesLoaded && foreverPriceLoaded) queryOwnedPurchases()
                }
            }
        }
        // Show the loading hint if the prices are still loading after three seconds
        thread { Thread.sleep(3000); runOnUiThread { if (loadingLayout.visibility == View.VISIBLE) loadingText.visibility = View.VISIBLE } }
    }

    private fun bindPlanClicks() {
        // Each listener gives its own card the selected shape and check icon and resets the other
        // two. This keeps exactly one selected icon visible, which bindPurchaseButton relies on to
        // pick the SKU.
        annuallyPlanFrame.setOnClickListener {
            annuallyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape_selected)
            annuallySelectedIcon.visibility = View.VISIBLE
            monthlyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            monthlySelectedIcon.visibility = View.GONE
            foreverPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            foreverSelectedIcon.visibility = View.GONE
        }
        monthlyPlanFrame.setOnClickListener {
            monthlyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape_selected)
            monthlySelectedIcon.visibility = View.VISIBLE
            annuallyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            annuallySelectedIcon.visibility = View.GONE
            foreverPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            foreverSelectedIcon.visibility = View.GONE
        }
        foreverPlanFrame.setOnClickListener {
            foreverPlanFrame.background = getDrawable(R.drawable.premium_plan_shape_selected)
            foreverSelectedIcon.visibility = View.VISIBLE
            annuallyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            annuallySelectedIcon.visibility = View.GONE
            monthlyPlanFrame.background = getDrawable(R.drawable.premium_plan_shape)
            monthlySelectedIcon.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        (application as BlueBatt).setActivityVisible(false)
    }

    override fun onResume() {
        super.onResume()
        (application as BlueBatt).setActivityVisible(true)
    }
}
