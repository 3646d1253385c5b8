/*
 * Converts the 190 dp chart height to pixels with the system display density: at 480 dpi, 190 ×
 * 480 / 160 gives 570, and any fraction is dropped.
 */
package app.battery

import android.content.res.Resources
import android.util.DisplayMetrics

object ChartDimensions {
    /** Height in px of the 190 dp charts of DeviceActivity, by the same scale as DensityUtils.dpToPx. */
    @JvmStatic
    fun getChartHeight(): Int =
        (190f * Resources.getSystem().displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT).toInt()
}
