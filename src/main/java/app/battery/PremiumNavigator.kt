/*
 * Sends the user to the premium screen, logging the forward before the activity starts, so the log
 * entry is written even if starting fails.
 */
package app.battery

import android.content.Context
import android.content.Intent
import tk.zalrivan.bluebatt.activities.PremiumActivity

object PremiumNavigator {
    /** Opens the premium screen and logs that the user was sent there. */
    @JvmStatic
    fun openPremiumPage(context: Context) {
        AnalyticsLogger(context).logForwardedToPremium()
        context.startActivity(Intent(context, PremiumActivity::class.java))
    }
}
