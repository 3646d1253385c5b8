/*
 * Background task that reads, from the default preferences, when ads were last removed through a
 * rewarded video, and commits an editor on those preferences once that time is in the future or
 * the ad-free period has run out. A missing value defaults to 1, which counts as expired.
 */
package app.bluetooth2

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask

import androidx.preference.PreferenceManager

import tk.zalrivan.bluebatt.R

open class AdsExpiryTask(private val context: Context) : AsyncTask<Any, Any, Any>() {
    /**
     * Three days, as 3 * 24 * 3600 * 1000 = 259,200,000 ms, which still fits in Int arithmetic.
     */
    private val EXPIRY_DAYS: Int = 3

    lateinit var sharedPref: SharedPreferences

    override fun doInBackground(vararg objects: Any): Any? {

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        val time = sharedPref.getLong(context.getString(R.string.pref_last_time_removed_ads_with_rewarded_video), 1L)

        // the stored time lies in the future or the ad-free period is over
        if (time > System.currentTimeMillis() ||
            System.currentTimeMillis() - time > EXPIRY_DAYS * 24 * 3600 * 1000
        ) {
            sharedPref.edit().commit()
        }

        return null
    }
}
