/*
 * Builds a small premium-upgrade banner inside a FrameLayout supplied by the caller. It adds an
 * 80dp icon, white or black depending on the theme, and a bold caption picked at random from three
 * string resources. Both views are placed with x/y translation offsets rather than margins, and
 * the caption's offsets are taken from the icon's position. Tapping anywhere on the frame opens
 * the premium page through PremiumNavigator.
 */
package app.battery

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.ArrayList
import java.util.Random
import tk.zalrivan.bluebatt.R
import tk.zalrivan.bluebatt.utils.ThemeManager

/**
 * Class used to show ads to promote the premium package
 */
object AdPromo {
    @JvmField
    var keywords: ArrayList<String> = arrayListOf("bluetooth", "battery", "technology", "tech",
            "headphones", "headset", "speaker", "music", "sound")

    @JvmStatic
    fun randomAdSentence(context: Context): String {
        val adSentences = arrayListOf(
                context.getString(R.string.remove_all_ads),
                context.getString(R.string.get_rid_of_ads),
                context.getString(R.string.stop_seing_ads)
        )
        // nextInt(3) returns 0, 1 or 2, so each of the three sentences is equally likely on each
        // call.
        val index = Random().nextInt(adSentences.size)
        return adSentences[index]
    }

    @JvmStatic
    fun addAdPromo(activity: Activity, themeManager: ThemeManager, frameLayout: FrameLayout) {
        //add image view (icon) into layout
        val imageView = ImageView(activity)
        // On a dark theme the white icon is used so that it contrasts with the background.
        imageView.setImageDrawable(
                if (themeManager.isDarkTheme)
                    activity.getDrawable(R.drawable.ic_no_ads_white)!!
                else
                    activity.getDrawable(R.drawable.ic_no_ads_black)!!
        )

        // The icon is an 80dp square; at 480 dpi, dpToPx(80) = 80 * 3 = 240 px per side.
        val imageLp = FrameLayout.LayoutParams(
                DensityUtils.dpToPx(80f, activity).toInt(),
                DensityUtils.dpToPx(80f, activity).toInt()
        )
        imageView.layoutParams = imageLp
        frameLayout.addView(imageView)

        //apply padding with translation
        imageView.y = imageView.y + DensityUtils.dpToPx(25f, activity)
        // The translation shifts where the view is drawn without changing its layout params, so
        // the icon appears 25dp in from the frame's top-left corner.
        imageView.x = imageView.x + DensityUtils.dpToPx(25f, activity)

        //add textview (text) into layout
        val textView = TextView(activity)
        textView.text = randomAdSentence(activity)
        textView.setTextColor(themeManager.textPrimaryColor)
        // Because the unit is COMPLEX_UNIT_PX, the 7dp size is converted here and is not scaled by
        // the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(7f, activity))
        textView.gravity = Gravity.CENTER_HORIZONTAL
        textView.setTypeface(null, Typeface.BOLD)

        val textLp = FrameLayout.LayoutParams(
                DensityUtils.dpToPx(200f, activity).toInt(),
                DensityUtils.dpToPx(80f, activity).toInt()
        )
        textView.layoutParams = textLp
        frameLayout.addView(textView)

        //place text view next to the image view
        textView.y = imageView.y + DensityUtils.dpToPx(15f, activity)
        // The offsets are read from the icon after its translation, so this step must follow it.
        // The caption lands at x = 25 + 100 = 125dp and y = 25 + 15 = 40dp, which leaves 20dp
        // after the icon's right edge at 105dp.
        textView.x = imageView.x + DensityUtils.dpToPx(100f, activity)

        //set onclick listeners
        frameLayout.setOnClickListener { v -> openPremiumPage(activity, v) }
    }

    private fun openPremiumPage(activity: Activity, v: View?) {
        PremiumNavigator.openPremiumPage(activity)
    }
}
