package tk.zalrivan.bluebatt.activities

import functions.Action

import kotlin.jvm.internal.Ref

/**
 * Waits delayMillis, then keeps trying to show the interstitial until it is shown or the activity
 * finishes; on the first open it does not try. This blocks the calling thread, so it must not run
 * on the UI thread.
 */
internal class AdDelayTask(private val delayMillis: Int, private val activity: DeviceActivity) : Action {

    override fun invoke() {
        waitAndShowAd()
    }

    fun waitAndShowAd() {
        // delayMillis is in milliseconds; 2000 means a two-second wait.
        Thread.sleep(delayMillis.toLong())

        val adShown: Ref.BooleanRef = Ref.BooleanRef()
        // retry every half second until the interstitial has been shown or the activity finishes;
        // nothing is shown on the first open, so there is nothing to retry then
        while (!adShown.element && !activity.firstOpen && !activity.isFinishing) {
            activity.runOnUiThread { showAdIfReady(activity, adShown) }
            Thread.sleep(500)
        }
    }

    /**
     * Called on the UI thread. Nothing is shown during the first open or before the ad is loaded.
     */
    private fun showAdIfReady(activity: DeviceActivity, adShown: Ref.BooleanRef) {
        if (!activity.firstOpen && activity.maxInterstitialAd != null && activity.maxInterstitialAd!!.isReady()) {
            activity.maxInterstitialAd!!.showAd()
            adShown.element = true
            activity.onAdShown()
        }
    }
}
