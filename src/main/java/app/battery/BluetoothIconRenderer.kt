/*
 * Replaces MPAndroidChart's Y-axis label drawing with two theme-dependent Bluetooth icons,
 * connected above and disabled below, at the left edge of the canvas. Both heights come from
 * ChartDimensions.getChartHeight(). The icons are loaded through BitmapLoader and rescaled to 25dp
 * on every render, and no numeric axis labels are drawn.
 */
package app.battery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.renderer.YAxisRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler
import tk.zalrivan.bluebatt.utils.ThemeManager

@Suppress("CanBeParameter")
/**
 * Class used to create a custom implementation of YAxisRenderer
 * that draws bluetooth icons
 */
class BluetoothIconRenderer(private val context: Context, private val themeManager: ThemeManager, viewPortHandler: ViewPortHandler, yAxis: YAxis, trans: Transformer) : YAxisRenderer(viewPortHandler, yAxis, trans) {
    /**
     * Icons are drawn at x = 0. With a chart height of 400, iconPosition is 100 (integer
     * division), so the connected icon sits at y = 100 and the disabled icon at y = 250. If the
     * canvas is null, nothing is drawn, but the bitmaps are still loaded and scaled.
     */
    override fun renderAxisLabels(c: Canvas?) {
        val paint = Paint()

        // vertical position of the bluetooth icons
        val iconPosition = ChartDimensions.getChartHeight() / 4

        //draw bluetooth "on" icon
        val connectedBitmap = BitmapLoader.loadBitmap(context, themeManager.getIconResource(ThemeManager.WidgetIcon.BLUETOOTH_CONNECTED))
        // Passing true as the last argument turns on bilinear filtering, so the downscaled icon
        // stays smooth.
        val connectedScaled = Bitmap.createScaledBitmap(connectedBitmap, DensityUtils.dpToPx(25f, context).toInt(), DensityUtils.dpToPx(25f, context).toInt(), true)
        c?.drawBitmap(connectedScaled, 0f, iconPosition.toFloat(), paint)

        //draw bluetooth "off" icon
        val disabledBitmap = BitmapLoader.loadBitmap(context, themeManager.getIconResource(ThemeManager.WidgetIcon.BLUETOOTH_DISABLED))
        val disabledScaled = Bitmap.createScaledBitmap(disabledBitmap, DensityUtils.dpToPx(25f, context).toInt(), DensityUtils.dpToPx(25f, context).toInt(), true)
        c?.drawBitmap(disabledScaled, 0f, 2.5f * iconPosition, paint)
    }
}
