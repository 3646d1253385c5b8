/*
 * Converts between dp and pixels using the densityDpi / 160 ratio. At 320 dpi the factor is 2, so
 * 25dp becomes 50px, and pxToDp does the reverse.
 */
package app.battery

import android.content.Context
import android.util.DisplayMetrics

object DensityUtils {
    @JvmStatic
    fun dpToPx(dip: Float, context: Context): Float{
        return dip * (context.resources.displayMetrics.densityDpi.toFloat() /
                DisplayMetrics.DENSITY_DEFAULT);
    }

    @JvmStatic
    fun pxToDp(px: Float, context: Context): Float {
        return px / (context.resources.displayMetrics.densityDpi.toFloat() /
                DisplayMetrics.DENSITY_DEFAULT);
    }
}
