/*
 * Info screen that applies the current theme, shows two text blocks with clickable links and a
 * button back, and loads a banner ad unless the no-ads preference is set. When the theme is dark
 * it recolours both texts and the button. It also reports its visibility to the BlueBatt
 * application from onPause and onResume.
 */
package tk.zalrivan.bluebatt.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.applovin.mediation.ads.MaxAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import app.battery.applyTheme

import tk.zalrivan.bluebatt.BlueBatt
import tk.zalrivan.bluebatt.R
import tk.zalrivan.bluebatt.utils.ThemeManager

class InfoActivity : AppCompatActivity() {
    private var adView: MaxAdView? = null
    lateinit var sharedPref: SharedPreferences

    private lateinit var remoteConfig: FirebaseRemoteConfig
    lateinit var textView: TextView
    lateinit var textView2: TextView
    lateinit var okButton: Button
    lateinit var themeManager: ThemeManager

    /**
     * Delegates to onBackPressed, so it leaves the screen the same way the back key does.
     */
    fun goBackToMainActivity(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView; the returned manager is kept for the dark-theme check
        // below.
        themeManager = applyTheme(this)
        setContentView(R.layout.activity_info)
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        remoteConfig = FirebaseRemoteConfig.getInstance()

        // adView stays null when ads are removed, which is why onDestroy uses a safe call.
        if (!sharedPref.getBoolean(this.getString(R.string.pref_no_ads), false)) {
            adView = findViewById(R.id.max_banner)
            adView!!.loadAd()
        }

        textView = findViewById(R.id.textView)
        // LinkMovementMethod makes the links in the text clickable.
        textView.movementMethod = LinkMovementMethod.getInstance()

        textView2 = findViewById(R.id.textView2)
        textView2.movementMethod = LinkMovementMethod.getInstance()

        okButton = findViewById(R.id.btn_info_to_home)

        if (themeManager.isDarkTheme) {
            textView.setTextColor(resources.getColor(R.color.colorDarkTextPrimary))
            textView2.setTextColor(resources.getColor(R.color.colorDarkTextPrimary))
            okButton.setTextColor(resources.getColor(R.color.colorDarkAccent))

        }
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        (application as BlueBatt).setActivityVisible(false)
    }

    override fun onResume() {
        // Sets the app-wide visible flag again each time this screen returns to the foreground.
        super.onResume()
        (application as BlueBatt).setActivityVisible(true)
    }
}
